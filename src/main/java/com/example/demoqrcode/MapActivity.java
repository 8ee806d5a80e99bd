/*
 * Map tab: builds its WebView in slot 3, kept statically and as the current web view.
 */
package com.example.demoqrcode;

import android.os.Bundle;
import android.webkit.WebView;

public class MapActivity extends BaseCameraActivity {
    public static WebView wvMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wvMap = mCurrentWeb = initWebTab(3);
    }
}
