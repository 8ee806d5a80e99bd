package com.example.demoqrcode;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.utils.CalnenoWebViewClient;
import com.example.utils.ColorUtils;
import com.example.utils.Utils;

/**
 * A screen with the app's header; the tabs' pages show in a WebView under it.
 */
public class BaseActivity extends Activity {
    public RelativeLayout rlHeaderContent;
    public ImageView imgHeaderReload;

    /**
     * Recolours the header and the footer in the current design.
     */
    public void updateHeaderFooter() {
        if (!Utils.DESIGN_ID.equals("")) {
            int designId = Integer.parseInt(Utils.DESIGN_ID);
            ColorUtils.changeBaseColorHeader(this, designId, rlHeaderContent);
            ColorUtils.changeBaseColorFooter(MainActivity.getMainActivity(), designId);
        }
    }

    /**
     * Shows a tab's page: the header, its reload image and the WebView in the tab's slot of
     * MainActivity.listWebview, driven by a CalnenoWebViewClient.
     */
    protected WebView initWebTab(int slot) {
        Utils.context = this;
        setContentView(Utils.getIDFromResource(this, "activity_web_tab", "layout"));
        WebView webView = (WebView) findViewById(Utils.getIDFromResource(this, "webview_tab", "id"));
        MainActivity.listWebview.set(slot, webView);

        rlHeaderContent = (RelativeLayout) findViewById(Utils.getIDFromResource(this, "rl_header_content", "id"));
        MainActivity.getMainActivity().setHeaderColor(rlHeaderContent);
        imgHeaderReload = (ImageView) findViewById(Utils.getIDFromResource(this, "img_header_reload", "id"));

        webView.getSettings().setJavaScriptEnabled(true);
        CalnenoWebViewClient webViewClient = new CalnenoWebViewClient(this, webView);
        webViewClient.setHeaderTitle((TextView) findViewById(Utils.getIDFromResource(this, "tv_header_title", "id")));
        webViewClient.setHeader(rlHeaderContent);
        webViewClient.setImgReload(imgHeaderReload);
        webView.setWebViewClient(webViewClient);
        return webView;
    }
}
