package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.demoqrcode.MainActivity;
import com.example.utils.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: `mvn -B test -Dtest=StartApp` runs the app from its launcher against the stub shop
 * server, as its user would, and prints what the screen holds. Surefire's default includes leave
 * it out of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MainActivity main = startApp();
        // the push service registers this device, and the user comes back to the app
        Robolectric.buildService(GCMIntentService.class, new Intent(GCMIntentService.ACTION_REGISTRATION)
                .putExtra("registration_id", "registration-1")).create().startCommand(0, 1);
        int titleId = main.getResources().getIdentifier("title", "id", main.getPackageName());
        System.out.println("== " + main.getClass().getSimpleName());
        for (int i = 0; i < main.getTabWidget().getChildCount(); i++) {
            main.getTabHost().setCurrentTab(i);
            idle();
            TextView title = main.getTabWidget().getChildAt(i).findViewById(titleId);
            WebView page = main.getCurrentWebviewInTab();
            System.out.println("tab " + i + " " + title.getText() + ": " + shadowOf(page).getLastLoadedUrl());
        }
        main.getTabHost().setCurrentTab(0);
        controller.pause().resume();
        TextView badge = main.getTabWidget().getChildAt(4).findViewById(main.getResources().getIdentifier("tv_bag", "id", main.getPackageName()));
        await(() -> badge.getVisibility() == View.VISIBLE);
        System.out.println("campaign badge: " + badge.getText());
        System.out.println("requests to the shop server: " + server.requests());
    }
}
