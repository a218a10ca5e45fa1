/*
 * Checks runtime permissions for recording and for external storage, requesting whichever is
 * missing. The activity forwards its permission result here; a tip dialog appears only when the
 * record request was refused.
 */
package com.lordavia.soundchanger.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.widget.DefaultDialog;

public class PermissionHelper {
    /**
     * Request codes link an answer back to its request, so the activity must pass the result
     * callback's code through unchanged.
     */
    private static final int REQUEST_RECORD = 10;
    private static final int REQUEST_STORAGE = 11;

    /**
     * True when recording is allowed; otherwise asks for it and gives false.
     */
    public static boolean hasRecordPermission(Activity activity) {
        return hasPermission(activity, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD);
    }

    /**
     * True when writing to external storage is allowed; otherwise it starts the request and
     * returns false, and the caller must wait for the answer before writing.
     */
    public static boolean hasStoragePermission(Activity activity) {
        return hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }

    private static boolean hasPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: false only means the system dialog was started, and the
        // answer arrives later in the activity's result callback.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static void showRecordPermissionTip(Activity activity) {
        DefaultDialog dialog = new DefaultDialog(activity);
        dialog.setTitle(R.string.record_permission_tip);
        dialog.setOkButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * A refused record permission shows the tip.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode == REQUEST_RECORD && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showRecordPermissionTip(activity);
        }
    }
}
