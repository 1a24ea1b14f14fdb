/*
 * Robolectric tests that drive the app's launcher activity through its storage-permission check
 * and its search for a game-data marker file. Each test grants or withholds READ_EXTERNAL_STORAGE,
 * may create a marker file, and starts the activity. Some tests then feed it a permission answer.
 * Each ends by checking either that UnityPlayerActivity was started and the launcher is finishing,
 * or which message text is shown.
 */
package com.lorvobex.marbleknights;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MkStartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The class is looked up by name from the package's launch intent, not referenced directly.
     * setup() runs create, start and resume, so the activity's startup checks run before this
     * returns.
     */
    private Activity start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
    }

    private static void marker(File root, String path) throws Exception {
        File f = new File(root, path);
        // mkdirs() returns false when the folders already exist, so this assertion needs a parent
        // folder that no earlier step created.
        assertTrue(f.getParentFile().mkdirs() && f.createNewFile());
    }

    private void assertHandsOff(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next.getComponent() == null) { // Robolectric's record of the permission request
            next = shadowOf(a).getNextStartedActivity();
        }
        // resolveActivity turns the started intent into a concrete class name, so the check holds
        // whichever way the intent names its target.
        assertEquals(UnityPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(a.isFinishing());
    }

    private static String message(Activity a) {
        // This assumes the activity shows its message as a TextView that is the first child of the
        // content view.
        ViewGroup content = a.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private static void answer(Activity a, int result) {
        // Request code 1 has to match the code the activity used when it asked for the permission.
        a.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE}, new int[]{result});
    }

    @Test
    public void grantedWithSharedMarkerStartsUnity() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        marker(Environment.getExternalStorageDirectory(), MkStartActivity.MARKER);
        assertHandsOff(start());
    }

    @Test
    public void notGrantedAsksThenDenialShowsPermissionMessage() throws Exception {
        Activity a = start();
        assertEquals(READ_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answer(a, PackageManager.PERMISSION_DENIED);
        assertTrue(message(a).startsWith("Marble Knights needs"));
    }

    @Test
    public void grantedWithoutMarkerShowsNotFound() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        assertTrue(message(start()).startsWith("The game data was not found"));
    }

    @Test
    public void markerInAppFilesDirAllowedInAnswerStartsUnity() throws Exception {
        // The marker goes under the app's own external files folder, and the permission is granted
        // only after startup. This covers the path where the activity asks first and decides when
        // the answer comes.
        marker(app.getExternalFilesDir(null), "Raw/AssetBundles/ios/ios");
        Activity a = start();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertHandsOff(a);
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleGetsChineseTexts() throws Exception {
        Activity a = start();
        answer(a, PackageManager.PERMISSION_DENIED);
        assertTrue(message(a).startsWith("Marble Knights 需要"));
        // The same activity gets a second answer, so a later grant must replace the denial
        // message.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertTrue(message(a).startsWith("找不到"));
    }
}
