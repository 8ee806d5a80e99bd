/*
 * Tests the beacon flow end to end. start() turns on BLE, launches the app and waits until it has
 * read the shop list. range() then hands the app one beacon and reads back the latest dialog, and
 * ok() presses that dialog's positive button. The assertions check the message shown, the stamp
 * the stub server records, and the ad page loaded in the current tab. main is set by start() and
 * used by every helper.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.example.demoqrcode.DialogActivity;
import com.example.demoqrcode.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Beacons: the device's beacons are played by handing Beacons to the app's range notifier. */
@Config(instrumentedPackages = "com.example.demoqrcode") // the app's clock is the test's
public class BeaconTest extends AppTest {
    /**
     * Beacon UUIDs that the tests expect the app to show shop 420's near and middle messages for.
     */
    static final String NEAR = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", FAR = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    static final String NEAR_MSG = "Welcome to Calneno Cafe! Get your stamp.", MIDDLE_MSG = "Calneno Cafe is right here. Come in!";
    /**
     * The page that OK on the middle message must load in the current tab.
     */
    static final String AD_PAGE = "http://127.0.0.1:18420/app/ibeacon_ad/?shop_id=420&user=" + DEVICE + "&range=far";
    MainActivity main;

    /** The app on a device with BLE, once it has read the shop list and set up ranging. */
    private void start() {
        // BLE is turned on before startApp so the app sees the feature when it starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        main = startApp();
        // Waits for the shop list request to reach the server; settle then waits until the app has
        // handled the reply.
        await(() -> server.requests().contains("GET /api/shop/"));
        settle();
        // With txPower -59 the ratio is rssi/-59. Below 1 the distance is ratio^10, so -40 gives
        // 0.68^10, about 0.02 m. Otherwise it is 0.42093·ratio^6.9476+0.54992, so -80 gives ratio
        // 1.36 and about 4 m.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    /** Waits for the app's requests to end and their UI work to run. */
    private void settle() {
        // Polls, with await's 5 s limit, until no thread has an APIUtils frame on its stack,
        // meaning no app request is still running. idle then runs the UI work those requests
        // posted.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("APIUtils")));
        idle();
    }

    /** The device ranges a beacon (rssi -40: 0.02 m, -60: 1 m, -80: 4 m); returns the message shown, if any. */
    private String range(String uuid, String id, int rssi) {
        // id2 and id3 share one value; txPower and rssi are the inputs for the distances in the
        // comment above.
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(id).setId3(id).setTxPower(-59).setRssi(rssi).build();
        // Does what the beacon library does after a scan: every registered ranging notifier gets
        // the beacon, with a null region.
        main.beaconManager.getRangingNotifiers().forEach(n -> n.didRangeBeaconsInRegion(Collections.singleton(beacon), null));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog counts as none, so a message already confirmed with OK reads
        // as null.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The host starts the DialogActivity that the app asked for. */
    private DialogActivity dialogActivity(String message) {
        // In the background the app starts DialogActivity rather than showing the dialog on main.
        // The test builds DialogActivity from the intent main started, checks its message and
        // presses OK.
        DialogActivity shown = Robolectric.buildActivity(DialogActivity.class, shadowOf((Activity) main).getNextStartedActivity()).setup().get();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        return shown;
    }

    @Test
    public void shopBeaconsShowTheirMessagesAndOkStampsOrOpensTheAd() {
        start();
        // Advances the shared main-looper clock a minute before checking that both regions of shop
        // 420 are being ranged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(main.beaconManager.getRangedRegions().containsAll(Arrays.asList(new Region("420_near", null, null, null), new Region("420_far", null, null, null))));
        // At -40, about 0.02 m, the near beacon shows the near message; OK then sends the stamp,
        // which settle lets finish.
        assertEquals(NEAR_MSG, range(NEAR, "1", -40));
        ok();
        settle();
        assertEquals(1, server.stampCount("420", DEVICE));
        // At -80, about 4 m, the far beacon shows the middle message, and OK loads AD_PAGE.
        assertEquals(MIDDLE_MSG, range(FAR, "2", -80));
        ok();
        assertEquals(AD_PAGE, shadowOf(main.getCurrentWebviewInTab()).getLastLoadedUrl());
    }

    @Test
    public void aDialogWaitsForItsBeaconsIntervalAndOtherShopsBeaconsShowNothing() {
        start();
        // A UUID outside shop 420's regions shows nothing, even at 0.02 m.
        assertNull(range("5a4bcfce-174e-4bac-a814-092e77f6b7e5", "3", -40));
        assertEquals(MIDDLE_MSG, range(FAR, "2", -80));
        ok();
        // 6 hours later the same beacon, now at -60 (about 1 m), still shows nothing; after 13
        // hours in all it shows the message again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        assertNull(range(FAR, "2", -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
        assertEquals(MIDDLE_MSG, range(FAR, "2", -80));
    }

    @Test
    public void inTheBackgroundDialogActivityShowsTheMessageAndItsOkActs() {
        start();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        // A cached process importance makes the app see itself as in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        range(NEAR, "1", -40);
        dialogActivity(NEAR_MSG);
        settle();
        assertEquals(1, server.stampCount("420", DEVICE));
        range(FAR, "2", -80);
        // OK in the second DialogActivity starts an activity; its intent is delivered to the
        // running MainActivity, the controller follow() set, which loads the ad page.
        controller.newIntent(shadowOf(dialogActivity(MIDDLE_MSG)).getNextStartedActivity());
        assertEquals(AD_PAGE, shadowOf(main.getCurrentWebviewInTab()).getLastLoadedUrl());
    }
}
