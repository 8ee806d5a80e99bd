package com.example.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.RelativeLayout;

import com.example.demoqrcode.MainActivity;

/**
 * Colours of a design id: resources named design{id}_base, design{id}_text, design{id}_text_active
 * and design{id}_icon; an unknown id takes design 1's.
 */
public class ColorUtils {

    private static int getDesignColor(Activity activity, int designId, String name) {
        int id = Utils.getIDFromResource(activity, "design" + designId + "_" + name, "color");
        return id != 0 ? id : Utils.getIDFromResource(activity, "design1_" + name, "color");
    }

    public static void changeBaseColorFooter(Activity activity, int designId) {
        ColorDrawable base = new ColorDrawable(activity.getResources().getColor(getDesignColor(activity, designId, "base")));
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.changeBackgroundColorTabHost(base);
        mainActivity.changeBackgroundColorTabContainer(base);
    }

    public static void changeBaseColorHeader(Activity activity, int designId, RelativeLayout header) {
        header.setBackgroundColor(activity.getResources().getColor(getDesignColor(activity, designId, "base")));
    }

    /**
     * The colour of a tab's title: isNormal for a tab that is not selected.
     */
    public static int getTextColor(Activity activity, int designId, boolean isNormal) {
        return getDesignColor(activity, designId, isNormal ? "text" : "text_active");
    }

    public static int getIconColor(Activity activity, int designId) {
        return getDesignColor(activity, designId, "icon");
    }
}
