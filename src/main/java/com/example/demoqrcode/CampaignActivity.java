/*
 * Shows the campaign web page in a WebView, registers that WebView in MainActivity's shared list
 * and takes the header colour from MainActivity. The URL uses sWebShopID when Utils.isPortalApp()
 * is true and SHOP_ID otherwise. Back navigation goes through the WebView history first; once it
 * is empty, the portal app switches to tab 0 and any other app closes the activity.
 */
package com.example.demoqrcode;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.utils.DLog;
import com.example.utils.MultipleScreen;
import com.example.utils.CalnenoWebViewClient;
import com.example.utils.Utils;

public class CampaignActivity extends BaseActivity {
    public static WebView wvCampaign;
    public ImageView imgHeaderReload;
    private TextView tvHeaderTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.context = this;
        setContentView(Utils.getIDFromResource(this, "activity_campaign", "layout"));

        int idLayout = Utils.getIDFromResource(this, "webview_campaign", "id");

        int idHeaderContent = Utils.getIDFromResource(this, "rl_header_content", "id");
        int idHeaderTitle = Utils.getIDFromResource(this, "tv_header_title", "id");
        int idTabSetting = Utils.getIDFromResource(this, "imgview_header_open", "id");
        int idTabReload = Utils.getIDFromResource(this, "img_header_reload", "id");

        wvCampaign = (WebView) findViewById(idLayout);
        // Set in slot 4, the Campaign tab's, so the shared list must already hold five entries.
        MainActivity.listWebview.set(4, wvCampaign);

        rlHeaderContent = (RelativeLayout) findViewById(idHeaderContent);
        MainActivity.getMainActivity().setHeaderColor(rlHeaderContent);
        tvHeaderTitle = (TextView) findViewById(idHeaderTitle);
        tvHeaderTitle.setText("");
        findViewById(idTabSetting).setVisibility(View.GONE);
        imgHeaderReload = (ImageView) findViewById(idTabReload);

        wvCampaign.getSettings().setJavaScriptEnabled(true);
        wvCampaign.getSettings().setBuiltInZoomControls(true);
        // This plain client is replaced after loadUrl by a CalnenoWebViewClient that drives the
        // header title and the reload image.
        wvCampaign.setWebViewClient(new WebViewClient());

        // The portal app serves many shops, so it takes the currently selected sWebShopID; other
        // builds use the fixed SHOP_ID.
        String sHostID = Utils.isPortalApp() ? Utils.sWebShopID : Utils.SHOP_ID;
        String url_campaign = String.format(Utils.URL_CAMPAIGN, sHostID, Utils.mIMEI);
        DLog.e("---", "url Campaign: " + url_campaign);
        wvCampaign.loadUrl(url_campaign);

        CalnenoWebViewClient mWebViewClient = new CalnenoWebViewClient(this, wvCampaign);
        mWebViewClient.setHeaderTitle(tvHeaderTitle);
        mWebViewClient.setImgReload(imgHeaderReload);
        wvCampaign.setWebViewClient(mWebViewClient);

        MultipleScreen multipleScreen = new MultipleScreen(this);
        multipleScreen.reSizeViewPx(rlHeaderContent);
        multipleScreen.reSizeViewPx(imgHeaderReload);
        multipleScreen.resizeViewAndFont(tvHeaderTitle, 27);
        multipleScreen.reSizeViewPx(findViewById(Utils.getIDFromResource(this, "pb_loading", "id")));
    }

    /**
     * With no history left, the portal app goes back to tab 0 of the tab host instead of
     * finishing, so the activity stays alive inside its tab.
     */
    @Override
    public void onBackPressed() {
        if (wvCampaign.canGoBack()) {
            wvCampaign.goBack();
        } else {
            if (Utils.isPortalApp()) {
                MainActivity.mMyTabHost.setCurrentTab(0);
            } else {
                super.onBackPressed();
            }
        }
    }
}
