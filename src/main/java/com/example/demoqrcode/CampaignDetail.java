/*
 * Fills the campaign detail view from a Campaign: title, body, the end date reformatted by
 * Utils.getDateFormat1, and a category icon, each view and drawable found by its resource name.
 */
package com.example.demoqrcode;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.utils.Utils;

import calneno.qr.Campaign;

/**
 * Binds a campaign into the detail panel of the campaign list.
 */
public class CampaignDetail {

    public CampaignDetail(Activity activity, View view, Campaign campaign) {
        ((TextView) view.findViewById(Utils.getIDFromResource(activity, "tv_campaign_detail_title", "id"))).setText(campaign.getName());
        ((TextView) view.findViewById(Utils.getIDFromResource(activity, "tv_campaign_detail_body", "id"))).setText(campaign.getBody());
        ((TextView) view.findViewById(Utils.getIDFromResource(activity, "tv_campaign_detail_date", "id"))).setText(Utils.getDateFormat1(campaign.getCampaignEndDate()));
        // Only category 1 takes the first icon; every other value, including the 0 of a campaign
        // without a category, takes the second.
        String icon = campaign.getCategory() == 1 ? "ic_campaign_category_01" : "ic_campaign_category_02";
        ((ImageView) view.findViewById(Utils.getIDFromResource(activity, "img_campaign_detail_category", "id"))).setImageResource(Utils.getIDFromResource(activity, icon, "drawable"));
    }
}
