/*
 * Stamp tab: builds its WebView in slot 2, kept statically and as the current web view.
 */
package com.example.demoqrcode;

import android.os.Bundle;
import android.webkit.WebView;

public class StampActivity extends BaseCameraActivity {
    public static WebView wvStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wvStamp = mCurrentWeb = initWebTab(2);
    }
}
