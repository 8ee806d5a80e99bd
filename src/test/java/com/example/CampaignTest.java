/*
 * Tests the Campaign tab's web page and the native campaign list that one of its links opens,
 * against the stub server. openCampaignTab selects tab 4 and returns the tab's activity, whose
 * WebView is the static CampaignActivity.wvCampaign. load() plays the engine's page events and
 * records history, which drives the back-button checks. openNativeList is the shared setup for the
 * two list tests, and campaignRequests counts the list's fetches on the server.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.demoqrcode.CampaignActivity;
import com.example.demoqrcode.CampaignNativeActivity;
import com.example.demoqrcode.MainActivity;
import com.example.utils.Utils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CampaignTest extends AppTest {
    /**
     * The campaign page URL; %s is the shop id.
     */
    private static final String CAMPAIGN = "http://127.0.0.1:18420/app/campaign/?shop_id=%s&user=" + DEVICE;

    private CampaignActivity openCampaignTab(MainActivity main) {
        // Tab index 4 is the Campaign tab; idle lets it create its activity before
        // main.campaignActivity is read.
        main.getTabHost().setCurrentTab(4);
        idle();
        return main.campaignActivity;
    }

    @Test
    public void campaignTabLoadsItsPageAndBackWalksHistoryThenCloses() {
        MainActivity main = startApp();
        CampaignActivity campaign = openCampaignTab(main);
        WebView wv = CampaignActivity.wvCampaign;
        String top = String.format(CAMPAIGN, "420");
        assertEquals(top, shadowOf(wv).getLastLoadedUrl());
        // the engine loads the page, then the page of a link the user follows
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String detail = "http://127.0.0.1:18420/app/campaign/detail/?campaign_id=4201";
        load(client, wv, top);
        // false keeps an ordinary http link inside the WebView instead of handing it to another
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(wv, detail));
        load(client, wv, detail);
        // With two history entries the first back steps back once and keeps the activity. That
        // leaves no history, so the second back finishes it.
        campaign.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(campaign.isFinishing());
        campaign.onBackPressed();
        assertTrue(campaign.isFinishing());
    }

    @Test
    public void portalBuildTakesTheOpenShopAndBackWithoutHistoryGoesToTabZero() {
        // With SHOP_ID empty the page must take its shop from sWebShopID, so 421 appears in the
        // URL.
        Utils.SHOP_ID = "";
        Utils.sWebShopID = "421";
        MainActivity main = startApp();
        CampaignActivity campaign = openCampaignTab(main);
        assertEquals(String.format(CAMPAIGN, "421"), shadowOf(CampaignActivity.wvCampaign).getLastLoadedUrl());
        // With no history, back selects tab 0 and keeps MainActivity running.
        campaign.onBackPressed();
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertFalse(main.isFinishing());
    }

    /** The user follows a page's link to the native list; it shows after its first fetch. */
    private CampaignNativeActivity openNativeList() {
        MainActivity main = startApp();
        CampaignActivity campaign = openCampaignTab(main);
        WebView wv = CampaignActivity.wvCampaign;
        // true means the app handles the custom-scheme link itself by starting an activity rather
        // than loading it.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "calneno://?other=calneno://campaign"));
        Intent link = shadowOf(campaign).getNextStartedActivity();
        // the system resolves the link through the manifest
        assertEquals(CampaignNativeActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        CampaignNativeActivity list = Robolectric.buildActivity(CampaignNativeActivity.class, link).setup().get();
        TextView title = list.findViewById(id(list, "tv_header_title"));
        // The header title is filled only after the first fetch returns, so waiting on it means
        // the list has data.
        await(() -> "Calneno Cafe".equals(title.getText().toString()));
        return list;
    }

    @Test
    public void pageLinkOpensNativeCampaignListOfTheShop() {
        CampaignNativeActivity list = openNativeList();
        // Exactly one list fetch, for shop 420 and this device.
        assertEquals(List.of("GET /api/campaign/?shop_id=420&user=" + DEVICE), campaignRequests());
        // the campaigns in their natural order: category, then end date
        ListView lv = list.findViewById(id(list, "lv_campaign_content"));
        shadowOf(lv).populateItems();
        // A null date expects a hidden date field and the second icon; rows with a date expect the
        // first icon.
        String[][] rows = {{"Summer 2020", "Iced drinks 100 yen off.", "2020/08/31"},
                {"Double stamps", "Two stamps for every visit on weekdays.", "2099/06/30"},
                {"Morning set", "Coffee and toast at half price before 10:00.", "2099/12/31"},
                {"New cake", "Try our new cheesecake.", null}};
        assertEquals(rows.length, lv.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = lv.getChildAt(i);
            assertEquals(rows[i][0], text(row, "tv_campaign_category_title"));
            assertEquals(rows[i][1], text(row, "tv_campaign_category_description"));
            TextView date = row.findViewById(id(list, "tv_campaign_category_date_time"));
            assertEquals(rows[i][2] == null ? View.INVISIBLE : View.VISIBLE, date.getVisibility());
            if (rows[i][2] != null) {
                assertEquals(rows[i][2], date.getText().toString());
            }
            ImageView icon = row.findViewById(id(list, "img_category"));
            String iconName = rows[i][2] == null ? "ic_campaign_category_02" : "ic_campaign_category_01";
            assertEquals(Utils.getIDFromResource(list, iconName, "drawable"), shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Only the last row's border line is hidden.
            assertEquals(i == rows.length - 1 ? View.INVISIBLE : View.VISIBLE, row.findViewById(id(list, "tv_border_line")).getVisibility());
        }
    }

    @Test
    public void rowShowsDetailBackReturnsAndReloadFetchesOnlyOnTheListOnceAtATime() {
        CampaignNativeActivity list = openNativeList();
        ListView lv = list.findViewById(id(list, "lv_campaign_content"));
        shadowOf(lv).populateItems();
        // a tapped row shows its campaign; reload is ignored there; back returns to the list
        View content = list.findViewById(id(list, "ll_campaign_content"));
        View detail = list.findViewById(id(list, "inc_campaign_detail_content"));
        // Row index 2 is the Morning set campaign, so the detail must show that row's title, body
        // and date.
        lv.getChildAt(2).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Morning set", text(detail, "tv_campaign_detail_title"));
        assertEquals("Coffee and toast at half price before 10:00.", text(detail, "tv_campaign_detail_body"));
        assertEquals("2099/12/31", text(detail, "tv_campaign_detail_date"));
        View reload = list.findViewById(id(list, "img_header_reload"));
        View progress = list.findViewById(id(list, "in_progress"));
        // Reload while the detail is showing is ignored, so the progress view stays GONE.
        reload.performClick();
        assertEquals(View.GONE, progress.getVisibility());
        list.onBackPressed();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, detail.getVisibility());
        assertFalse(list.isFinishing());
        // on the list reload fetches again, and a second tap while it runs is ignored
        reload.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        reload.performClick();
        await(() -> progress.getVisibility() == View.GONE);
        shadowOf(lv).populateItems();
        assertEquals(4, lv.getChildCount());
        assertEquals(2, campaignRequests().size());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    private List<String> campaignRequests() {
        List<String> requests = server.requests();
        // Keeps only the campaign API requests from the server's request log.
        requests.removeIf(r -> !r.startsWith("GET /api/campaign/"));
        return requests;
    }

    /**
     * Finds the child view by its resource name, using the parent view's context.
     */
    private static String text(View parent, String name) {
        return ((TextView) parent.findViewById(id(parent.getContext(), name))).getText().toString();
    }

    /**
     * Plays what the engine does for one page: start, a history entry, then finish. The history
     * entry is what lets back step through pages.
     */
    private static void load(WebViewClient client, WebView wv, String url) {
        client.onPageStarted(wv, url, null);
        shadowOf(wv).pushEntryToHistory(url);
        client.onPageFinished(wv, url);
    }

    /**
     * Looks up view ids by resource name at run time.
     */
    static int id(android.content.Context c, String name) {
        return Utils.getIDFromResource(c, name, "id");
    }
}
