package com.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.example.demoqrcode.BaseCameraActivity;
import com.example.demoqrcode.FisrtSplashAcivity;
import com.example.demoqrcode.MainActivity;
import com.example.utils.GCMIntentService;
import com.example.utils.Utils;

import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.ShopStubServer;

/**
 * Runs the app as its user does, against the stub shop server on the port of the manifest's URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String DEVICE = "device-1";
    protected ShopStubServer server;
    protected Application app;
    /** The controller of the activity that follow() started last. */
    protected ActivityController<? extends Activity> controller;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = ShopStubServer.start(Uri.parse(Utils.HOST).getPort());
        // static state of the app and the beacon library outlives a test
        MainActivity.listWebview.clear();
        Utils.REGISTRATION_ID = "";
        Utils.isManualSetTab = false;
        BaseCameraActivity.sIsCoupon = false;
        BaseCameraActivity.sCouponId = "";
        GCMIntentService.isHomeRefesh = GCMIntentService.isMenuRefesh = GCMIntentService.isStampRefesh = GCMIntentService.isMapRefesh = GCMIntentService.isCampaignRefesh = false;
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        server.stop();
        // ACRA.init ignores every call after the first: let the next test's application start it
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
    }

    /** The launcher with its permissions allowed, followed to MainActivity. */
    protected MainActivity startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity splash = follow(Robolectric.buildActivity(FisrtSplashAcivity.class).setup().get());
        MainActivity main = (MainActivity) follow(splash);
        idle();
        return main;
    }

    /** Starts the activity that the given one started last. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(type, next).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background requests end and their UI work run, until done. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
