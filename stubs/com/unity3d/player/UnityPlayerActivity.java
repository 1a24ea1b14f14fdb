// Stand-in for the Unity engine's player activity, which the engine supplies in a real build.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty here, unlike the engine's class, which builds its player view on creation.
 */
public class UnityPlayerActivity extends Activity {
}
