/*
 * Handles push intents on IntentService's worker thread, one at a time. A registration intent
 * carrying registration_id stores it in Utils.REGISTRATION_ID, which stamp posts send as
 * device_id. A received message raises every tab's refresh flag and posts a notification whose tap
 * opens MainActivity with the message's url.
 */
package com.example.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.example.demoqrcode.MainActivity;

/**
 * Receives the push service's intents: a registration gives this device's registration id, a
 * message marks every tab to reload on its next visit and is shown as a notification that opens
 * the message's url in MainActivity.
 */
public class GCMIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String CHANNEL_ID = "push";

    /**
     * Raised together by each pushed message so every tab knows to reload; this class only sets
     * them.
     */
    public static boolean isHomeRefesh = false;
    public static boolean isMenuRefesh = false;
    public static boolean isStampRefesh = false;
    public static boolean isMapRefesh = false;
    public static boolean isCampaignRefesh = false;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A registration without a registration_id extra is ignored.
        if (ACTION_REGISTRATION.equals(intent.getAction()) && intent.hasExtra("registration_id")) {
            Utils.REGISTRATION_ID = intent.getStringExtra("registration_id");
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            isHomeRefesh = isMenuRefesh = isStampRefesh = isMapRefesh = isCampaignRefesh = true;
            notify(intent.getStringExtra("message"), intent.getStringExtra("url"));
        }
    }

    private void notify(String message, String url) {
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("url", url);
        // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking
        // another.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent,
        // whose url extra is replaced by the latest message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating it again with the same id on each
        // message does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(getApplicationInfo().labelRes))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Id 0 for every message, so each new notification replaces the one before.
        manager.notify(0, builder.build());
    }
}
