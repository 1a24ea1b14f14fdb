/*
 * On launch, asks for read access to external storage if it is missing, and then, whether granted
 * at once or after the prompt, looks for a marker file in shared storage or the app's external
 * files directory. If the marker is found, it starts the Unity player activity and closes itself.
 * Otherwise it shows a centered message, in Chinese when the locale language is "zh", asking the
 * user either to grant the permission or to copy the data folder.
 */
package com.lorvobex.marbleknights;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Locale;

// Checks whether the game's data is on this phone and hands off to Unity,
// or shows a clear, actionable message if the data isn't there yet.
public class MkStartActivity extends Activity {

    /**
     * Path relative to the shared storage root; the app-private check in hasData uses the same
     * path without the leading "MarbleKnights/" folder.
     */
    static final String MARKER = "MarbleKnights/Raw/AssetBundles/ios/ios";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            proceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs for any request code or result; proceed rechecks the permission itself, so a denial
        // still reaches the permission message unless the app-private marker exists.
        proceed();
    }

    /** True if the marker file sits on the shared storage root or in the app's external files dir. */
    private boolean hasData() {
        // Marker on the shared storage root.
        File shared = new File(Environment.getExternalStorageDirectory(), MARKER);
        // App-private fallback.
        File ext = getExternalFilesDir(null);
        return shared.exists()
                || (ext != null && new File(ext, "Raw/AssetBundles/ios/ios").exists());
    }

    private void proceed() {
        if (hasData()) {
            startActivity(new Intent(this, UnityPlayerActivity.class));
            // Finishing removes this screen from the back stack, so leaving Unity does not return
            // here.
            finish();
            return;
        }

        // No data: tell the user what to provide.
        boolean zh = Locale.getDefault().getLanguage().equals("zh");
        // Checked again because proceed is also reached after a denied request; the message
        // depends only on this result.
        boolean granted = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        String msg;
        if (!granted) {
            msg = zh
                    ? "Marble Knights 需要「檔案和媒體」權限，才能讀取放在手機裡的遊戲資料。\n\n"
                    + "請到 設定 → 應用程式 → Marble Knights → 權限 允許後，再開一次。"
                    : "Marble Knights needs the Files and media permission to read the game data "
                    + "on this phone.\n\n"
                    + "Allow it in Settings → Apps → Marble Knights → Permissions, "
                    + "then open the game again.";
        } else {
            msg = zh
                    ? "找不到遊戲資料。\n\n"
                    + "請把啟動器做出來的「MarbleKnights」資料夾整個複製到手機內部儲存空間"
                    + "的最上層（跟 Download、DCIM 同一層），再開一次。"
                    : "The game data was not found.\n\n"
                    + "Copy the whole \"MarbleKnights\" folder that the launcher made to "
                    + "the top of this phone's internal storage (next to Download and DCIM), "
                    + "then open the game again.";
        }

        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setGravity(Gravity.CENTER);
        // Converts 32 dp to pixels; at density 2.0 this gives 64, and the cast drops any fraction.
        int pad = (int) (32 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        setContentView(tv);
    }
}
