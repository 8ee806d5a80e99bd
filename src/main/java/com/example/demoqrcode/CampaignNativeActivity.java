/*
 * Lists campaigns natively: it fetches campaign JSON for the current shop, builds Campaign
 * objects, sorts them and shows them through CampaignNativeAdapter in a ListView. Only one request
 * runs at a time, guarded by isCallAPI, which callAPI sets and uiEnd clears. The reload image
 * starts a new fetch only while the list is showing. The list and a detail panel share the screen
 * with one visible at a time; setCampaignDetail switches to the detail panel, and back closes it
 * before leaving the activity.
 */
package com.example.demoqrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.utils.DLog;
import com.example.utils.MultipleScreen;
import com.example.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import calneno.qr.APICallBack;
import calneno.qr.APIUtils;
import calneno.qr.Campaign;
import calneno.qr.CampaignNativeAdapter;

public class CampaignNativeActivity extends BaseActivity {

    /**
     * Shop id and name from the latest response. They are static, so they keep their last values
     * across instances, and the name becomes the header title in uiEnd.
     */
    public static String SHOP_ID_JSON = "";
    public static String SHOP_NAME_JSON = "";

    private TextView tvHeaderTitle;
    private ImageView imgHeaderReload;

    private LinearLayout llContentMain;
    private ListView lvContent;
    private View incProgress, icContentDetail;

    /**
     * Filled in success and emptied in uiStart, so each fetch replaces the list rather than
     * appending to it.
     */
    private ArrayList<Campaign> campaigns = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getIDFromResource(this, "activity_campaign_native", "layout"));
        rlHeaderContent = (RelativeLayout) findViewById(Utils.getIDFromResource(this, "rl_header_content", "id"));
        MainActivity.getMainActivity().setHeaderColor(rlHeaderContent);

        incProgress = findViewById(Utils.getIDFromResource(this, "in_progress", "id"));

        int idHeaderTitle = Utils.getIDFromResource(this, "tv_header_title", "id");
        int idTabReload = Utils.getIDFromResource(this, "img_header_reload", "id");

        tvHeaderTitle = (TextView) findViewById(idHeaderTitle);
        tvHeaderTitle.setText("");
        imgHeaderReload = (ImageView) findViewById(idTabReload);
        // Reload is ignored while the detail panel is showing.
        imgHeaderReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                if (llContentMain.getVisibility() == View.VISIBLE)
                    callAPI();
            }
        });

        callAPI();

        lvContent = (ListView) findViewById(Utils.getIDFromResource(this, "lv_campaign_content", "id"));
        lvContent.setDivider(null);

        new MultipleScreen(this).resizeAllView(this);

        int idLLMain = Utils.getIDFromResource(this, "ll_campaign_content", "id");
        int idBackgroundShawdown = Utils.getIDFromResource(this, "shawdown_background", "drawable");

        llContentMain = (LinearLayout) findViewById(idLLMain);
        // The list container and the detail panel get the same shadow drawable.
        llContentMain.setBackgroundResource(idBackgroundShawdown);

        int idCampaignDetail = Utils.getIDFromResource(this, "inc_campaign_detail_content", "id");
        icContentDetail = findViewById(idCampaignDetail);
        icContentDetail.setBackgroundResource(idBackgroundShawdown);
    }

    /**
     * While the detail panel is showing, back returns to the list instead of finishing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (llContentMain.getVisibility() == View.VISIBLE)
            super.onBackPressed();
        else
            setHiddenShowDetail();
    }

    /**
     * Toggles between the list and the detail panel based on the list's current visibility, so
     * calling it twice restores the original state.
     */
    public void setHiddenShowDetail() {
        if (llContentMain.getVisibility() == View.VISIBLE) {
            llContentMain.setVisibility(View.GONE);
            icContentDetail.setVisibility(View.VISIBLE);
        } else {
            llContentMain.setVisibility(View.VISIBLE);
            icContentDetail.setVisibility(View.GONE);
        }
    }

    CampaignDetail campaignDetail;

    /**
     * Switches to the detail panel and binds the chosen campaign to it through a new
     * CampaignDetail. It expects the list to be showing, since the toggle would otherwise hide the
     * detail panel.
     */
    public void setCampaignDetail(Campaign campaign) {
        setHiddenShowDetail();
        campaignDetail = new CampaignDetail(this, icContentDetail, campaign);
    }

    /**
     * Returns at once while a request is in flight. The flag is set after LoadJSON is issued and
     * cleared only in uiEnd. A null parameter map is passed, so the request carries only what the
     * formatted URL holds.
     */
    public synchronized void callAPI() {
        if (isCallAPI)
            return;

        String sHostID = Utils.isPortalApp() ? Utils.sWebShopID : Utils.SHOP_ID;
        String url_campaign_native = String.format(Utils.URL_API_CAMPAIGN, sHostID, Utils.mIMEI);
        APIUtils.LoadJSON(this, null, url_campaign_native, apiCallBack);

        isCallAPI = true;

        DLog.e("callAPI", "url: " + url_campaign_native);
    }

    private boolean isCallAPI = false;

    APICallBack apiCallBack = new APICallBack() {

        @Override
        public void uiStart() {
            campaigns.clear();
            incProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public synchronized void uiEnd() {
            // Sorting uses Campaign's natural ordering, and a fresh adapter is set after every
            // fetch.
            Collections.sort(campaigns);
            CampaignNativeAdapter campaignNativeAdapter = new CampaignNativeAdapter(CampaignNativeActivity.this, campaigns);
            lvContent.setAdapter(campaignNativeAdapter);
            isCallAPI = false;
            incProgress.setVisibility(View.GONE);
            tvHeaderTitle.setText(SHOP_NAME_JSON);
        }

        @Override
        public void success(String result, int code) {
            // Parse errors are only logged. Campaigns added before the error are kept and still
            // shown by uiEnd.
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("campaign")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("campaign");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        Campaign campaign = new Campaign(obj);
                        campaigns.add(campaign);
                    }
                }

                if (jsonObject.has("shop")) {
                    JSONObject jsonShop = jsonObject.getJSONObject("shop");

                    // The shop fields are overwritten only when present in the response; otherwise
                    // the previous values stay.
                    if (jsonShop.has("shop_id"))
                        SHOP_ID_JSON = jsonShop.getString("shop_id");

                    if (jsonShop.has("name"))
                        SHOP_NAME_JSON = jsonShop.getString("name");
                }
            } catch (Exception e) {
                DLog.e("APICallBack", e.getMessage());
            }
        }

        @Override
        public void fail(String result) {
        }
    };
}
