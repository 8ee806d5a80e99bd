package com.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.demoqrcode.MainActivity;
import com.example.demoqrcode.MenuActivity;
import com.example.utils.GCMIntentService;
import com.example.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.ShopStubServer;

/** Badge and push: the push service is played by delivering its intents to GCMIntentService. */
public class PushBadgeTest extends AppTest {

    private void push(Intent intent) {
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private void register() {
        push(new Intent(GCMIntentService.ACTION_REGISTRATION).putExtra("registration_id", "registration-1"));
        await(() -> Utils.REGISTRATION_ID.equals("registration-1"));
    }

    /** The user leaves the app and comes back, until the Campaign tab's badge shows text (null: hidden). */
    private void resume(MainActivity main, String text) {
        controller.pause().resume();
        TextView badge = main.getTabWidget().getChildAt(4).findViewById(main.getResources().getIdentifier("tv_bag", "id", main.getPackageName()));
        await(() -> text == null ? badge.getVisibility() == View.GONE : badge.getVisibility() == View.VISIBLE && text.equals(badge.getText().toString()));
    }

    /** The stub server again, its shop 420 running the given number of campaigns. */
    private void serve(int running) throws Exception {
        String data = Files.readString(Path.of("stubs/stub/shop-data.json")).replaceFirst("(?s)\"campaigns\": \\[.*?]",
                "\"campaigns\": [" + "{\"end_date\": \"2099-12-31 23:59:59\"},".repeat(running) + "]").replace(",]", "]");
        server.stop();
        server = ShopStubServer.start(18420, Files.writeString(Files.createTempFile("shop", ".json"), data).toString());
    }

    @Test
    public void onceRegisteredTheCampaignTabShowsTheBadge() throws Exception {
        MainActivity main = startApp();
        register();
        resume(main, "3");
        // the resume without a registration id asked nothing
        assertEquals("[GET /api/badge/?shop_id=420&user=" + DEVICE + "&device_id=registration-1]",
                server.requests().stream().filter(r -> r.contains("/api/badge/")).toList().toString());
        // at most 99 is shown, none at 0
        serve(120);
        resume(main, "99");
        serve(0);
        resume(main, null);
    }

    @Test
    public void aPushMessageRefreshesTheTabsAndItsNotificationOpensItsUrl() {
        MainActivity main = startApp();
        main.getTabHost().setCurrentTab(1);
        idle();
        String page = Utils.HOST + "/app/campaign/?shop_id=420&user=" + DEVICE + "&campaign_id=4201";
        push(new Intent(GCMIntentService.ACTION_RECEIVE).putExtra("message", "Morning set").putExtra("url", page));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Morning set", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the user opens the notification: the host brings MainActivity with its intent
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(page, shadowOf(MenuActivity.wvMenu).getLastLoadedUrl());
        // the next visit of the Menu tab reloads it
        main.getTabHost().setCurrentTab(0);
        main.getTabHost().setCurrentTab(1);
        idle();
        assertEquals(Utils.HOST + "/app/news/?shop_id=420&user=" + DEVICE, shadowOf(MenuActivity.wvMenu).getLastLoadedUrl());
    }

    @Test
    public void aNotificationOpenedAfterTheProcessEndedLoadsTheTabsWithTheDeviceId() {
        push(new Intent(GCMIntentService.ACTION_RECEIVE).putExtra("message", "Morning set").putExtra("url", Utils.HOST + "/app/home/?shop_id=420"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).size() == 1);
        // a new process: the notification's intent starts MainActivity itself, and no splash runs
        Utils.mIMEI = "";
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        main.getTabHost().setCurrentTab(1);
        idle();
        assertEquals(Utils.HOST + "/app/news/?shop_id=420&user=" + DEVICE, shadowOf(MenuActivity.wvMenu).getLastLoadedUrl());
    }
}
