/*
 * Wraps creation of an AlertDialog.Builder on an activity, with nothing preset.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {

    public static AlertDialog.Builder getDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }
}
