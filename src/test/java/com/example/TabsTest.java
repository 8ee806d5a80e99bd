/*
 * Covers the app from its first screen onward: the permission results of the first splash screen,
 * the shop request and crash mail at start, tab switching with its page loads, icons and
 * ten-minute reload, the url and stamp_flag extras, the home page's footer and design colours, and
 * how home page links are handled. open() taps a link on the home WebView and describes the intent
 * it started. tab() switches tabs and returns the shown WebView. The look() pair compares a tab's
 * drawn icon and title colour with resources named by the test.
 */
package com.example;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.*;
import android.widget.*;

import com.example.demoqrcode.*;
import com.example.utils.*;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** From the start: start, tabs, home / portal / design, in-page links. */
public class TabsTest extends AppTest {
    /**
     * HOST is the local shop server, U the user parameter for this device, and NEWS the menu tab's
     * page.
     */
    static final String HOST = "http://127.0.0.1:18420", U = "&user=" + DEVICE, NEWS = HOST + "/app/news/?shop_id=420" + U;

    @Test
    public void deniedPermissionsShowTheirToastAndAllowedOnesGoOn() {
        // The activity's name is spelled as in the app.
        Activity first = Robolectric.buildActivity(FisrtSplashAcivity.class).setup().get();
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);
        // Minus one is PERMISSION_DENIED; all five requested permissions are refused.
        int[] no = {-1, -1, -1, -1, -1};
        first.onRequestPermissionsResult(0, asked, no);
        // With no rationale to show, the refused camera permission counts as never-ask.
        assertEquals("showNeverAskForCamera", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        first.onRequestPermissionsResult(0, asked, no);
        assertEquals("showDeniedForCamera", ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
        // A new int[5] is all zeros, that is PERMISSION_GRANTED, and only then does the splash
        // screen go on.
        first.onRequestPermissionsResult(0, asked, new int[5]);
        assertEquals(SplashActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startReachesTheManifestsServerAndMailsACrashReport() {
        startApp();
        assertTrue(server.requests().contains("GET /api/shop/"));
        // A handled exception must lead to a crash report mail.
        ACRA.getErrorReporter().handleException(new RuntimeException("boom"));
        // A one-element array lets the waiting lambda keep the started intent.
        Intent[] mail = new Intent[1];
        await(() -> (mail[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("crashreports@mail.example", mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void tabsLoadTheirPagesAndReloadAfterTenMinutes() {
        MainActivity main = startApp();
        String[] tabs = {"home", "menu", "stamp", "map", "campaign"};
        String[] pages = {"", NEWS, HOST + "/app/stamp/?shop_id=420", HOST + "/app/map/?shop_id=420" + U, HOST + "/app/campaign/?shop_id=420" + U};
        // The home tab, index 0, is skipped because its page is not checked here; each other tab
        // loads its page, shows its active icon and colour, and leaves home inactive.
        for (int i = 1; i < 5; i++) {
            WebView page = tab(main, i);
            assertEquals(pages[i], shadowOf(page).getLastLoadedUrl());
            assertEquals(look("icon_" + tabs[i] + "_active", "design1_text_active"), look(main, i));
            assertEquals(look("icon_home", "design1_text"), look(main, 0));
            // Finishing the load marks the tab's page as shown.
            shadowOf(page).getWebViewClient().onPageFinished(page, pages[i]);
        }
        assertEquals(View.VISIBLE, tab(main, 1).getVisibility()); // within 10 minutes: kept
        long now = System.currentTimeMillis();
        // 601000 ms is just over ten minutes (600000 ms), so switching to the stamp tab reloads
        // its page and hides the WebView meanwhile.
        SharePreferenceUltils.saveTimeTabChanged(main, now - 601000);
        WebView stamp = tab(main, 2);
        assertEquals(View.GONE, stamp.getVisibility()); // reloading
        shadowOf(stamp).getWebViewClient().onPageFinished(stamp, pages[2]);
        SharePreferenceUltils.saveTimeTabChanged(main, now + 3600000); // the clock went back
        // With the saved time an hour in the future, the menu tab is kept and the stamp tab is
        // hidden again.
        assertEquals(View.VISIBLE, tab(main, 1).getVisibility());
        assertEquals(View.GONE, tab(main, 2).getVisibility());
        // The header's reload button must reload the stamp page once.
        main.stampActivity.imgHeaderReload.performClick();
        assertEquals(1, shadowOf(stamp).getReloadInvocations());
    }

    @Test
    public void urlExtraOpensInTheCurrentTabAndStampFlagZeroDisablesStamp() {
        MainActivity main = startApp();
        tab(main, 3);
        String ad = HOST + "/app/ibeacon_ad/?range=far";
        // The map tab is current, so the url extra is loaded there.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("url", ad));
        assertEquals(ad, shadowOf(MapActivity.wvMap).getLastLoadedUrl());
        controller.pause().stop().destroy();
        // A fresh MainActivity, after the old one is destroyed, starts with stamp_flag 0 and opens
        // the url extra in the home tab.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("stamp_flag", 0).putExtra("url", NEWS)).setup().get();
        assertEquals(NEWS, shadowOf(HomeActivity.wvHome).getLastLoadedUrl());
        // The stamp tab is disabled and drawn with its disabled icon and gray text.
        assertFalse(main.getTabWidget().getChildAt(2).isEnabled());
        assertEquals(look("icon_stamp_disable", "gray_disable"), look(main, 2));
    }

    @Test
    public void homeHidesTheFooterOnThePortalAndShowsAndRecoloursItOnAShopPage() {
        MainActivity main = startApp();
        tab(main, 1);
        WebView home = tab(main, 0);
        WebViewClient client = shadowOf(home).getWebViewClient();
        View footer = main.findViewById(android.R.id.tabs);
        // A portal page hides the tab bar.
        client.onPageStarted(home, HOST + "/portal/?area=1", null);
        assertEquals(View.GONE, footer.getVisibility());
        // A shop page with design_id 2 brings the tab bar back, and the header and tab background
        // take that design's base colour.
        client.onPageStarted(home, HOST + "/app/home/?shop_id=420" + U + "&design_id=2", null);
        assertEquals(View.VISIBLE, footer.getVisibility());
        for (View bar : new View[] {main.homeActivity.rlHeaderContent, main.findViewById(res("img_tabs_bg", "id"))})
            assertEquals(color("design2_base"), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(NEWS, shadowOf(tab(main, 1)).getLastLoadedUrl()); // the portal blanked it: reloaded
    }

    @Test
    public void linksSwitchTabsMailDialOpenOtherPagesAndClearTheBadge() {
        MainActivity main = startApp();
        String map = HOST + "/app/map/?spot=2";
        // An app map link starts no activity; it switches to tab 3 and loads there.
        assertNull(open(map));
        assertEquals(3, main.getTabHost().getCurrentTab());
        assertEquals(map, shadowOf(MapActivity.wvMap).getLastLoadedUrl());
        // The map tab is now current, so the url extra goes to it.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("url", NEWS)); // a tab first opened by a link
        assertEquals(NEWS, shadowOf(MapActivity.wvMap).getLastLoadedUrl());
        assertEquals(Intent.ACTION_SENDTO + " null mailto:a@calneno.example", open("mailto:a@calneno.example"));
        assertEquals(Intent.ACTION_DIAL + " null tel:0312345678", open("tel:0312345678"));
        // A link with an other parameter opens that URL in a viewer.
        assertEquals(Intent.ACTION_VIEW + " null https://calneno.example/x", open("calneno://?other=https://calneno.example/x"));
        // Registering the device for push lets the campaign badge appear after the app is resumed.
        Robolectric.buildService(GCMIntentService.class, new Intent(GCMIntentService.ACTION_REGISTRATION)
                .putExtra("registration_id", "registration-1")).create().startCommand(0, 1);
        await(() -> !Utils.REGISTRATION_ID.isEmpty());
        controller.pause().resume();
        TextView badge = main.getTabWidget().getChildAt(4).findViewById(res("tv_bag", "id"));
        await(() -> badge.getVisibility() == View.VISIBLE);
        WebView campaign = tab(main, 4);
        // The campaign push page is loaded in the WebView, not taken over, and opening it clears
        // the badge.
        assertFalse(shadowOf(campaign).getWebViewClient().shouldOverrideUrlLoading(campaign, HOST + "/app/my_page/push/"));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void instagramAndLineLinksOpenTheirAppOrSayItIsMissing() {
        startApp();
        String insta = "instagram://http%3A%2F%2Finstagram.com%2Fcalneno", line = "http://line.me/R/msg/text/?hi";
        // Without the apps installed, an instagram or LINE link starts nothing and says so in a
        // toast; a web Instagram link asks in a dialog.
        assertNull(open(insta));
        assertEquals("Instagram アプリがインストールされていません。", ShadowToast.getTextOfLatestToast());
        assertNull(open(line));
        assertEquals("LINE アプリがインストールされていません。", ShadowToast.getTextOfLatestToast());
        assertNull(open("http://instagram.com/calneno"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        for (String name : new String[] {"com.instagram.android", "jp.naver.line.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info); // the other apps
        }
        // Once installed, both Instagram link forms open the decoded web URL in the Instagram app.
        assertEquals(Intent.ACTION_VIEW + " com.instagram.android http://instagram.com/calneno", open(insta));
        assertEquals(Intent.ACTION_VIEW + " com.instagram.android http://instagram.com/calneno", open("http://instagram.com/calneno"));
        // The LINE web link is turned into the line scheme with no package set.
        assertEquals(Intent.ACTION_VIEW + " null line://msg/text/?hi", open(line));
    }

    /** A link tapped on the home page: what the app started for it. */
    private String open(String url) {
        // Every link passed here must be taken over by the home WebView's client.
        assertTrue(shadowOf(HomeActivity.wvHome).getWebViewClient().shouldOverrideUrlLoading(HomeActivity.wvHome, url));
        Intent i = shadowOf(app).getNextStartedActivity();
        // Action, package and data joined by spaces, with "null" for a missing part; null when
        // nothing was started.
        return i == null ? null : i.getAction() + " " + i.getPackage() + " " + i.getDataString();
    }

    /**
     * Switches tabs and runs the main looper, so the tab's activity has set up its WebView before
     * it is returned.
     */
    private static WebView tab(MainActivity main, int i) {
        main.getTabHost().setCurrentTab(i);
        idle();
        return main.getCurrentWebviewInTab();
    }

    /**
     * Looks a resource id up by name and type in the app's package.
     */
    private int res(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private int color(String name) {
        return app.getResources().getColor(res(name, "color"));
    }

    /** A tab's icon and title colour. */
    private String look(MainActivity main, int i) {
        View tab = main.getTabWidget().getChildAt(i);
        // getCreatedFromResId gives the drawable's resource id, so the icon can be compared with a
        // resource named by the test.
        return shadowOf(((ImageView) tab.findViewById(res("icon", "id"))).getDrawable()).getCreatedFromResId() + " "
                + ((TextView) tab.findViewById(res("title", "id"))).getCurrentTextColor();
    }

    /**
     * The same id and colour text as the other look(), built from resource names.
     */
    private String look(String icon, String color) {
        return res(icon, "drawable") + " " + color(color);
    }
}
