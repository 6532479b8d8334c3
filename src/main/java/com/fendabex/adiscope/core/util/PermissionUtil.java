/*
 * Checks a list of runtime permissions, stopping at the first one that is not granted.
 */
package com.fendabex.adiscope.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    /** True when every permission is granted. */
    public static boolean hasPermissions(Context context, String... permissions) {
        // With no permissions passed the loop never runs and the answer is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
