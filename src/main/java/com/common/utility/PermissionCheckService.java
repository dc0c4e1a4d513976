/*
 * Wraps a runtime-permission request for a fixed set of permissions on one activity. The activity
 * must forward its onRequestPermissionsResult here. afterAllowAction runs only when that result
 * shows every permission granted, not when checkIfAlreadyhavePermissions finds them already held.
 */
package com.common.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionCheckService {
    /**
     * Tags this helper's request, so results belonging to other requests are rejected.
     */
    private static final int REQUEST_CODE = 101;
    private final Activity activity;
    private final String[] permissions;
    public Runnable afterAllowAction;

    public PermissionCheckService(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public boolean checkIfAlreadyhavePermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as not granted.
        if (requestCode != REQUEST_CODE || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (afterAllowAction != null) {
            afterAllowAction.run();
        }
        return true;
    }
}
