/*
 * Starts the app through the inherited startApp and checks its main screen: five tabs titled Home,
 * Menu, Stamp, Map and Campaign in that order, and the home WebView loading shop 420's home page
 * for this device from the local server.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabWidget;
import android.widget.TextView;

import com.example.demoqrcode.HomeActivity;
import com.example.demoqrcode.MainActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherWithPermissionsAllowedReachesMainActivityWithFiveTabs() {
        MainActivity main = startApp();
        TabWidget tabs = main.getTabWidget();
        assertEquals(5, tabs.getChildCount());
        String[] titles = {"Home", "Menu", "Stamp", "Map", "Campaign"};
        for (int i = 0; i < 5; i++) {
            // Each tab's title view is found by the id named "title" in the app's resources.
            TextView title = tabs.getChildAt(i).findViewById(main.getResources().getIdentifier("title", "id", main.getPackageName()));
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals("http://127.0.0.1:18420/app/home/?shop_id=420&user=" + DEVICE, shadowOf(HomeActivity.wvHome).getLastLoadedUrl());
    }
}
