/*
 * Stores a single long, when a tab was last changed, in the private "calneno" preferences; reading
 * before any save gives 0.
 */
package com.example.utils;

import android.content.Context;

public class SharePreferenceUltils {
    private static final String PREFERENCE_NAME = "calneno";
    private static final String KEY_TIME_TAB_CHANGED = "time_tab_changed";

    public static void saveTimeTabChanged(Context context, long time) {
        // apply writes to disk in the background, and a save is read back at once from memory.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_TIME_TAB_CHANGED, time).apply();
    }

    public static long getTimeTabChanged(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getLong(KEY_TIME_TAB_CHANGED, 0);
    }
}
