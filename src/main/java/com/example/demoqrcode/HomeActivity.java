/*
 * Home tab: builds the tab's WebView in slot 0, keeps it statically and as the current web view,
 * and loads the home page for this device.
 */
package com.example.demoqrcode;

import android.os.Bundle;
import android.webkit.WebView;

import com.example.utils.Utils;

public class HomeActivity extends BaseCameraActivity {
    public static WebView wvHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wvHome = mCurrentWeb = initWebTab(0);
        String shopId = Utils.isHomePagePortal() ? "" : Utils.SHOP_ID;
        wvHome.loadUrl(String.format(Utils.URL_HOME, shopId, Utils.mIMEI));
    }
}
