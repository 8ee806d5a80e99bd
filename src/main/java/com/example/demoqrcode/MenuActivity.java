/*
 * Menu tab: builds its WebView in slot 1, kept statically and as the current web view.
 */
package com.example.demoqrcode;

import android.os.Bundle;
import android.webkit.WebView;

public class MenuActivity extends BaseCameraActivity {
    public static WebView wvMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wvMenu = mCurrentWeb = initWebTab(1);
    }
}
