package com.example.utils;

import android.util.Log;

public class DLog {
    // Set from the application's debuggable flag: logs only in a debug build
    public static boolean isDebuggable = false;

    public static void e(String tag, String message) {
        if (isDebuggable) {
            Log.e(tag, message);
        }
    }
}
