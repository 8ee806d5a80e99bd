/*
 * Scales layout sizes, margins and text sizes given in pixels for a 640-pixel-wide screen to this
 * screen's width. The constructor sets one shared ratio that every static resize then uses.
 */
package com.example.utils;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales views laid out in pixels for a screen BASE_WIDTH pixels wide to the width of this one.
 */
public class MultipleScreen {
    private static final float BASE_WIDTH = 640f;
    /**
     * Static and 1 until a MultipleScreen is constructed, so resizing before that leaves sizes as
     * they are.
     */
    private static float ratio = 1f;

    public MultipleScreen(Activity activity) {
        // On a 1080-pixel-wide screen the ratio is 1.6875, so a 100 px width becomes 168 after
        // truncation.
        ratio = activity.getResources().getDisplayMetrics().widthPixels / BASE_WIDTH;
    }

    public static void reSizeViewPx(View view) {
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only positive sizes scale; MATCH_PARENT and WRAP_CONTENT are negative constants, and 0
        // stays 0.
        if (params.width > 0) {
            params.width = (int) (params.width * ratio);
        }
        if (params.height > 0) {
            params.height = (int) (params.height * ratio);
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.setMargins((int) (margins.leftMargin * ratio), (int) (margins.topMargin * ratio),
                    (int) (margins.rightMargin * ratio), (int) (margins.bottomMargin * ratio));
        }
        view.setLayoutParams(params);
    }

    public static void resizeViewAndFont(View view, int fontSize) {
        reSizeViewPx(view);
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * ratio);
        }
    }

    public void resizeAllView(Activity activity) {
        resizeAllView((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /**
     * Each pass multiplies again, so one view tree should be resized once.
     */
    public void resizeAllView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            reSizeViewPx(child);
            if (child instanceof ViewGroup) {
                resizeAllView((ViewGroup) child);
            }
        }
    }
}
