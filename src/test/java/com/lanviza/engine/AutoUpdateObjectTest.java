/*
 * Runs the update dialog of AutoUpdateObject against a local shop server and records each listener
 * callback in events, in order. setData() gives the update its JSON, yes() answers the dialog with
 * Yes and builds the AutoUpdateActivity it started, and waitForDownload() lets the download run.
 * The tests check the callbacks and error reasons of each path: a download handed to the
 * installer, a refused permission, a failed download cancelled, a No answer, data without an
 * upgrade URL, and a missing update activity.
 */
package com.lanviza.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stub.ShopStubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateObjectTest {
    /**
     * The APK file served under /download/; its bytes come from stubs/stub/files.
     */
    private static final String APK = "calneno-update.apk";
    /**
     * Listener callbacks as short strings, so a whole sequence is checked with one equals.
     */
    private final List<String> events = new ArrayList<>();
    private final AutoUpdateObject update = new AutoUpdateObject(new AutoUpdateObject.AutoUpdateListener() {
        public void onError(int reason) { events.add("error " + reason); }
        public void onCompleted() { events.add("completed"); }
        public void onDownloadStarted() { events.add("started"); }
    });
    private ShopStubServer server;
    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets its own server; port() gives the port to build URLs with.
        server = ShopStubServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setData(String file) throws Exception {
        JSONObject data = new JSONObject().put("appName", "Calneno").put("newVersion", "6.2.0");
        // With a null file the upgradeUrl key is left out.
        update.setData(file == null ? data : data.put("upgradeUrl", "http://127.0.0.1:" + server.port() + "/download/" + file));
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click's work is posted to the main looper, so it is run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers Yes and starts the AutoUpdateActivity the dialog asked for. */
    private AutoUpdateActivity yes(String file) throws Exception {
        setData(file);
        update.showNewVersionDialog(activity, false);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Yes must start AutoUpdateActivity, which is then built from that very intent.
        assertEquals(AutoUpdateActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AutoUpdateActivity.class, started).setup().get();
    }

    private void waitForDownload() throws Exception {
        // Polls at most 100 times, 20 ms apart, so about two seconds, running the main looper each
        // time for callbacks posted from the download. It stops early at "completed" and does not
        // fail by itself; a failed download simply waits the full time.
        for (int i = 0; i < 100 && !events.contains("completed"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void yesDownloadsTheUpgradeAndHandsItToTheInstaller() throws Exception {
        // With the permission granted first, the updater doesn't ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AutoUpdateActivity updater = yes(APK);
        waitForDownload();

        assertEquals(List.of("started", "completed"), events);
        Intent install = shadowOf(updater).getNextStartedActivity();
        // The installer is started with the APK MIME type, on the downloaded file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The path is relative to the working directory the tests run in.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/stub/files", APK)), Files.readAllBytes(apk.toPath()));
        assertTrue(updater.isFinishing());
    }

    @Test
    public void refusedPermissionAndCancelReportTheirReasons() throws Exception {
        AutoUpdateActivity updater = yes(APK);
        String[] asked = shadowOf(updater).getLastRequestedPermission().requestedPermissions;
        // The updater asks for the storage permission alone.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // A refusal is reported as reason 4 and ends the updater.
        updater.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("error 4"), events);
        assertTrue(updater.isFinishing());

        // a failed download leaves only Cancel
        events.clear();
        shadowOf(activity).clearNextStartedActivities();
        // The permission is granted this time, so the download starts and fails on a file the
        // server doesn't have.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        updater = yes("missing.apk");
        waitForDownload();
        // The failure dialog offers Cancel, which gives reason 3 and closes without starting the
        // installer.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("started", "error 3"), events);
        assertTrue(updater.isFinishing());
        assertNull(shadowOf(updater).getNextStartedActivity());
    }

    @Test
    public void noBadDataAndMissingActivityReportTheirReasons() throws Exception {
        setData(APK);
        update.showNewVersionDialog(activity, false);
        // No gives reason 2.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("error 2"), events);
        AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();

        setData(null);
        // Without an upgrade URL, reason 1 is reported and no dialog is shown.
        update.showNewVersionDialog(activity, false);

        // With AutoUpdateActivity removed from the package manager, reason 5 is reported.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, AutoUpdateActivity.class));
        setData(APK);
        update.showNewVersionDialog(activity, false);
        assertEquals(List.of("error 2", "error 1", "error 5"), events);
        // The dialog from the No answer is still the latest, so neither of the later calls showed
        // one.
        assertSame(no, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
