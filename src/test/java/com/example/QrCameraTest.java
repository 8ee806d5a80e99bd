/*
 * Drives a tab's QR stamp, QR coupon and coupon photo links under Robolectric. follow() has the
 * tab's WebView client take a link and records the activity started for a result. scan() builds
 * the scanner from that request, paints a generated QR code into a camera preview frame and hands
 * the scanner's result back to the tab. The tests then check the dialog, toast or loaded URL, and
 * the stub server's records. The fields main, tab and request carry state between these helpers,
 * so follow() must run before any receiveResult call that reads request.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;

import com.example.demoqrcode.BaseCameraActivity;
import com.example.demoqrcode.MainActivity;
import com.example.demoqrcode.SimpleScannerActivity;
import com.example.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** QR stamp, QR coupon and coupon photo; the test plays the camera and the camera app. */
public class QrCameraTest extends AppTest {
    /**
     * The app's main tab activity, started anew for each test by start().
     */
    private MainActivity main;
    /**
     * The tab whose WebView the links are followed in; it starts as the "home" child, and the
     * stamp test replaces it with the stamp tab.
     */
    private BaseCameraActivity tab;
    /**
     * The last activity the tab started for a result; its intent is passed back to receiveResult
     * so the result is matched to that request.
     */
    private IntentForResult request;

    /** A camera held by another app. */
    @Implements(Camera.class)
    public static class CameraInUse {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Runs before each test, so every test gets a freshly started app.
     */
    @Before
    public void start() {
        // The camera feature is declared before startApp, so the app starts on a device that
        // reports a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main = startApp();
        // The tabs' child activities are kept by the LocalActivityManager under ids; "home" is the
        // first tab's, and the cast gives access to mCurrentWeb and mUri.
        tab = (BaseCameraActivity) main.getLocalActivityManager().getActivity("home");
    }

    /** Follows a link of the tab's page; returns the scanner it opened, if any. */
    private Activity follow(String link) {
        // The client must return true, so the app takes the link itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(tab.mCurrentWeb).getWebViewClient().shouldOverrideUrlLoading(tab.mCurrentWeb, link));
        request = shadowOf(tab).getNextStartedActivityForResult();
        // An intent with no component, like the camera app's ACTION_IMAGE_CAPTURE, is left to the
        // caller and gives null; an explicit intent is taken to be the scanner, which setup()
        // creates, starts and resumes so its camera is open.
        return request.intent.getComponent() == null ? null
                : Robolectric.buildActivity(SimpleScannerActivity.class, request.intent).setup().get();
    }

    /** Shows the scanner's camera a frame holding the QR code, hands its result back; the dialog. */
    private AlertDialog scan(String link, String code) throws Exception {
        Activity scanner = follow(link);
        // The QR code becomes a 300 by 300 bit matrix, with a set bit for each dark module.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        // Sized as one 640 by 480 YUV 4:2:0 preview frame: 307200 luma bytes followed by 153600
        // chroma bytes, which stay zero.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Only the luma plane is filled: index i is pixel x = i % 640, y = i / 640, so i = 641 is
        // (1, 1). The bounds are checked before qr.get, so the code sits in the top-left 300 by
        // 300 corner and every other pixel is white.
        for (int i = 0; i < 640 * 480; i++)
            frame[i] = (byte) (i % 640 < 300 && i / 640 < 300 && qr.get(i % 640, i / 640) ? 0 : 255);
        // The scanner's private camera field is read by reflection, and the frame goes to its
        // preview callback as the camera would deliver it.
        shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).invokePreviewCallback(frame);
        // A decoded code must finish the scanner and leave a result for the tab.
        assertTrue(scanner.isFinishing());
        // The dialog shown before the scan is kept, so the wait below can tell when a new one
        // appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(tab).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The dialog comes only after the result has been worked through, so this waits until the
        // latest dialog is a different one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Looks a string resource up by name, so assertions compare with the app's own text.
     */
    private String text(String name) {
        return main.getString(Utils.getIDFromResource(main, name, "string"));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Clicks a dialog button and runs the main looper's queued work; the result is the URL the
     * tab's WebView loaded last.
     */
    private String click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        return shadowOf(tab.mCurrentWeb).getLastLoadedUrl();
    }

    /**
     * Tab 2 is the stamp tab, and the scan must go through its activity. The code's key 420
     * matches the shop, so the stamp is counted once on the server.
     */
    @Test
    public void qrStampOnTheStampTabStampsAndOkOpensStampPost() throws Exception {
        main.getTabHost().setCurrentTab(2);
        idle();
        tab = main.stampActivity;
        AlertDialog dialog = scan("http://readqr/stamp", "QR-STAMP-420");
        assertEquals(text("dlg_success_stamp"), message(dialog));
        assertEquals(1, server.stampCount("420", DEVICE));
        assertEquals(View.VISIBLE, tab.mCurrentWeb.getVisibility());
        assertEquals(Utils.HOST + "/app/stamp/post/?shop_id=420&user=" + DEVICE + "&version=5", click(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Key 421 is not shop 420's, so no stamp is counted.
     */
    @Test
    public void otherKeyGivesStampFailTextAndTheOtherButtonsOpenTopAndPortal() throws Exception {
        AlertDialog dialog = scan("http://readqr/stamp", "QR-STAMP-421");
        assertEquals(text("dlg_fail_stamp"), message(dialog));
        assertEquals(0, server.stampCount("420", DEVICE));
        assertEquals(Utils.HOST + "/app/home/?shop_id=420&user=" + DEVICE, click(dialog, AlertDialog.BUTTON_NEUTRAL));
        // Clicking a button closes the dialog, so the negative button is tried on a second dialog
        // from a fresh scan.
        assertEquals("https://www.stamp-portal.example/portal/?user=" + DEVICE + "&device_id=" + DEVICE + "&pl=true",
                click(scan("http://readqr/stamp", "QR-STAMP-421"), AlertDialog.BUTTON_NEGATIVE));
    }

    /**
     * With Camera.open throwing, the scanner finishes during setup without any frame, and the tab
     * reports the failure in a toast.
     */
    @Test
    @Config(shadows = CameraInUse.class)
    public void cameraThatCannotBeOpenedIsToldInAToast() {
        Activity scanner = follow("http://readqr/stamp");
        assertTrue(scanner.isFinishing());
        shadowOf(tab).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("カメラを起動できません。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A coupon code for shop 420 and coupon 1 must pass the server's coupon check.
     */
    @Test
    public void qrCouponIsChecked() throws Exception {
        assertEquals(text("dlg_success_coupon"), message(scan("http://readqr/coupon?coupon_id=1", "COUPON-420-1")));
        assertTrue(server.requests().contains("POST /api/coupon_check/"));
    }

    /**
     * The default stub rejects this code and its own message is shown as it is.
     */
    @Test
    public void failedCouponCheckShowsTheServersMessageOrTheFailTextForAOneCharacterMessage() throws Exception {
        assertEquals("This QR code is not the key of coupon 1.", message(scan("http://readqr/coupon?coupon_id=1", "COUPON-420-2")));
        // A second server on a free local port answers every request with result "0" and a message
        // one character long.
        HttpServer oneChar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        oneChar.createContext("/", ex -> {
            // Length 0 sends the body chunked; close() ends it.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"result\":\"0\",\"message\":\"0\"}".getBytes());
            ex.close();
        });
        oneChar.start();
        // The app's coupon check URL is pointed at that server, so this scan gets the
        // one-character reply, and the app shows its own fail text instead.
        Utils.URL_COUPON_CHECK = "http://127.0.0.1:" + oneChar.getAddress().getPort() + "/api/coupon_check/?";
        try {
            assertEquals(text("dlg_fail_coupon"), message(scan("http://readqr/coupon?coupon_id=2", "COUPON-420-1")));
        } finally {
            // Stops the server at once, whether the assertion passed or not.
            oneChar.stop(0);
        }
    }

    /** Follows the photo link to the camera app; the output file it is asked to write, kept in mUri. */
    private File takePicture() {
        // The photo link starts the camera app for a result, so follow() returns no scanner.
        follow("http://takepict/?coupon_id=1");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The tab must receive the camera app's result under this request code.
        assertEquals(2818, request.requestCode);
        // The camera app is told to write into mUri, where the tab later reads the photo.
        assertEquals(tab.mUri, request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        return new File(tab.mUri.getPath());
    }

    @Test
    public void couponPhotoIsUploadedAndItsConfirmPageLoaded() throws Exception {
        // The test plays the camera app: it writes the photo to the requested file before
        // returning RESULT_OK.
        File file = takePicture();
        byte[] photo = "a jpeg from the camera app".getBytes();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo);
        shadowOf(tab).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // The expected key is the photo's SHA-1 as 40 hex digits, zero-padded by %040x over the
        // positive BigInteger, of which the first 16 are kept.
        String key = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(photo))).substring(0, 16);
        // The confirm page is expected with shop 420, coupon 1, the device id in two places, and
        // the key.
        String confirm = String.format(Utils.URL_PHOTO_CONFIRM, "420", "1", DEVICE, DEVICE, key);
        // The upload runs asynchronously, so this waits for the confirm page to be loaded.
        await(() -> confirm.equals(shadowOf(tab.mCurrentWeb).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, tab.mCurrentWeb.getVisibility());
    }

    @Test
    public void failedUploadShowsTheWebViewAgain() {
        String page = shadowOf(tab.mCurrentWeb).getLastLoadedUrl();
        takePicture();
        // The WebView is hidden at once while the result is handled. With no photo file the upload
        // fails, and the same page is shown again without a new load.
        shadowOf(tab).receiveResult(request.intent, Activity.RESULT_CANCELED, null); // no file written
        assertEquals(View.GONE, tab.mCurrentWeb.getVisibility());
        await(() -> tab.mCurrentWeb.getVisibility() == View.VISIBLE);
        assertEquals(page, shadowOf(tab.mCurrentWeb).getLastLoadedUrl());
    }
}
