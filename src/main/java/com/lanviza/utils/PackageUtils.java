/*
 * Answers two questions through the app's PackageManager: whether the manifest requests a given
 * permission, and whether an activity class resolves to a declared component.
 */
package com.lanviza.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Both checks answer false on any failure, a null context included.
 */
public class PackageUtils {

    public static boolean isPermissionsListedInManifest(Context context, String permission) {
        try {
            // GET_PERMISSIONS is the flag that fills requestedPermissions; without it the array
            // stays null.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // The array is null when the manifest requests no permissions.
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    // The match is exact, so the full name such as android.permission.CAMERA must
                    // be passed.
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // not listed
        }
        return false;
    }

    public static boolean isActivityAvailable(Context context, Class<?> activityClass) {
        try {
            // An explicit intent for the class resolves to null when the manifest does not declare
            // that activity.
            return context.getPackageManager().resolveActivity(new Intent(context, activityClass), 0) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
