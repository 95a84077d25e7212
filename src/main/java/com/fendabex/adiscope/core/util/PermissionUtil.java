/*
 * Checks runtime permissions one by one against the app's own process, stopping at the first one
 * that is not granted.
 */
package com.fendabex.adiscope.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionUtil {

    /** True when every permission is granted (so true for an empty array). */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Passing this process's own pid and uid asks whether the app itself holds the
            // permission, not some caller reaching it over IPC.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
