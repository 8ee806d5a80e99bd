/*
 * Reports whether external storage write access is granted to this process or its caller;
 * AutoUpdateActivity checks it before downloading.
 */
package com.lanviza.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean isStoragePermissionAvailable(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
