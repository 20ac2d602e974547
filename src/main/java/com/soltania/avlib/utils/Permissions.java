/*
 * Checks a set of runtime permissions for the calling process.
 */
package com.soltania.avlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class Permissions {

    /**
     * True when every given permission is granted to this process.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted. With no permissions given, the loop
        // is skipped and the result is true.
        for (String p : permissions) {
            if (context.checkPermission(p, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
