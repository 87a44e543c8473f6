/*
 * Stand-in for com.hjq.permissions.XXPermissions, outside code that no package registry serves.
 * It holds only the check the app calls.
 */
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class XXPermissions {

    /** Defined only on some vendors' systems; elsewhere apps read the app list without it. */
    private static final String GET_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS";

    /**
     * Whether every given permission is granted to the app. GET_INSTALLED_APPS counts as granted
     * on a system that does not define it.
     */
    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (GET_INSTALLED_APPS.equals(permission) && !isDefined(context, permission)) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDefined(Context context, String permission) {
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
