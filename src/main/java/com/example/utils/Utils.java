/*
 * Holds the app's shared static state, such as the device, shop and push ids and the endpoint
 * templates, with helpers that read it. The URL fields are null until reLoadURL runs, so it must
 * come before any page load or request; the templates are then filled with String.format. Stamp
 * posts send mIMEI and REGISTRATION_ID as they stand at call time. setTabByURL works with
 * MainActivity's tab host and web view list, whose slot order matches the template order it
 * checks.
 */
package com.example.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.demoqrcode.BaseCameraActivity;
import com.example.demoqrcode.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import calneno.qr.APICallBack;
import calneno.qr.APIUtils;

public class Utils {

    /**
     * Last activity to build a tab page, set by BaseActivity.initWebTab.
     */
    public static Context context;
    public static String PACKET_NAME = "";

    // Shop and design of this build; sWebShopID is the shop whose pages are open
    public static String SHOP_ID = "";
    /**
     * A number as text; while empty, updateHeaderFooter leaves the header and footer colours
     * unchanged.
     */
    public static String DESIGN_ID = "";
    public static String sWebShopID = "";

    // Device id and the push registration id
    public static String mIMEI = "";
    public static String REGISTRATION_ID = "";

    // Set before a tab is selected from code, so the tab change does not reload the tab
    public static boolean isManualSetTab = false;

    public enum BeaconDistance {
        NEAR, MIDDLE, FAR, UNKNOWN
    }

    public static String HOST = "";
    public static String URL_HOME_PORTAL;
    public static String URL_HOME;
    public static String URL_NEWS;
    public static String URL_MENU_SHOP_ONLY;
    public static String URL_MAP;
    public static String URL_CAMPAIGN;
    public static String URL_STAM_POST;
    public static String URL_GET_STAMP;
    public static String URL_COUPON_CHECK;
    public static String URL_API_UPLOAD_IMAGE;
    public static String URL_PHOTO_CONFIRM;
    public static String URL_IBEACON_AD;
    public static String URL_BAGDE;
    public static String URL_API_SHOP;
    public static String URL_API_CAMPAIGN;

    /**
     * Builds every endpoint from the server's address.
     */
    public static void reLoadURL(String host) {
        HOST = host;
        URL_HOME_PORTAL = HOST + "/portal/";
        // Templates are filled in order by String.format; with host h, shop 12 and user u,
        // URL_HOME becomes h/app/home/?shop_id=12&user=u.
        URL_HOME = HOST + "/app/home/?shop_id=%s&user=%s";
        URL_NEWS = HOST + "/app/news/?shop_id=%s&user=%s";
        URL_MENU_SHOP_ONLY = HOST + "/app/stamp/?shop_id=%s";
        URL_MAP = HOST + "/app/map/?shop_id=%s&user=%s";
        URL_CAMPAIGN = HOST + "/app/campaign/?shop_id=%s&user=%s";
        // These end in "?" so a query string can be appended.
        URL_STAM_POST = HOST + "/app/stamp/post/?";
        URL_GET_STAMP = HOST + "/api/stamp/";
        URL_COUPON_CHECK = HOST + "/api/coupon_check/?";
        URL_API_UPLOAD_IMAGE = HOST + "/api/upload_image/";
        URL_PHOTO_CONFIRM = HOST + "/app/photo_confirm/?shop_id=%s&coupon_id=%s&user=%s&device_id=%s&photo_key=%s";
        URL_IBEACON_AD = HOST + "/app/ibeacon_ad/?shop_id=%s&user=%s&range=%s";
        URL_BAGDE = HOST + "/api/badge/?shop_id=%s&user=%s&device_id=%s";
        URL_API_SHOP = HOST + "/api/shop/";
        URL_API_CAMPAIGN = HOST + "/api/campaign/?shop_id=%s&user=%s";
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type; ColorUtils falls back on
     * that.
     */
    public static int getIDFromResource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * A build without a shop of its own serves every shop from the portal.
     */
    public static boolean isPortalApp() {
        return SHOP_ID.equals("");
    }

    public static boolean isHomePagePortal() {
        return isPortalApp();
    }

    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // True when the first process named like this package runs below foreground
                // importance; false when none matches or the list is null.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isApplicationBroughtToBackground(Context context) {
        return isApplicationSentToBackground(context);
    }

    /**
     * A link to another tab's page selects that tab and opens the link there.
     */
    public static boolean setTabByURL(Activity activity, WebView view, String url, ImageView btnReload) {
        // Index i is both a tab index and a MainActivity.listWebview slot, so this order must
        // match the tabs.
        String[] tabPages = {URL_HOME, URL_NEWS, URL_MENU_SHOP_ONLY, URL_MAP, URL_CAMPAIGN};
        int currentTab = MainActivity.mMyTabHost.getCurrentTab();
        for (int i = 0; i < tabPages.length; i++) {
            // Each template's part before "?" is its prefix, for example h/app/map/ for tab 3, and
            // h/app/stamp/post/ also starts with tab 2's prefix. A link into the current tab is
            // left to load normally.
            if (i != currentTab && url.startsWith(tabPages[i].substring(0, tabPages[i].indexOf('?')))) {
                // A tab that was never opened takes its first load, which lets MainActivity know the tab
                isManualSetTab = MainActivity.listWebview.get(i) != null;
                MainActivity.mMyTabHost.setCurrentTab(i);
                // Relies on the tab's activity having filled its slot through initWebTab by the
                // time setCurrentTab returns.
                MainActivity.listWebview.get(i).loadUrl(url);
                return true;
            }
        }
        return false;
    }

    public static void openComposeEmail(Activity activity, String url) {
        // With a mailto: url this opens a compose screen.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    public static void openCall(Activity activity, String url) {
        // ACTION_DIAL only fills in the number; it places no call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    /**
     * Opens the camera app with an output file kept in the activity's mUri.
     */
    public static void startCamera(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The time in the name keeps each shot's file apart; the directory is app-specific
        // external storage.
        File file = new File(dir, "coupon_" + System.currentTimeMillis() + ".jpg");
        Uri uri = Uri.fromFile(file);
        // The camera writes to EXTRA_OUTPUT and returns no image itself, so the uri is kept on the
        // activity for its result handler.
        if (activity instanceof BaseCameraActivity) {
            ((BaseCameraActivity) activity).mUri = uri;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The result arrives in the activity's onActivityResult with this request code, which the
        // handler must check.
        activity.startActivityForResult(intent, 2818);
    }

    /**
     * True when the app is installed; otherwise the user is told that it is missing.
     */
    public static boolean checkInstallApp(Activity activity, String packageName, String appName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(activity, appName + " アプリがインストールされていません。", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static void makeInstagramIntent(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage limits the view intent to the Instagram app.
        intent.setPackage("com.instagram.android");
        activity.startActivity(intent);
    }

    /**
     * "2026-12-31 23:59:59" -> "2026/12/31"; a date that does not parse is shown as it is.
     */
    public static String getDateFormat1(String date) {
        try {
            // New formatters are made per call, so calls from different threads share none; a null
            // date also lands in the catch and comes back null.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            return new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(in.parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Posts a beacon stamp for the shop and tells the user the result.
     */
    public static void callAPIStamp(String shop_id, final Activity activity) {
        // Sent as a form POST, where user is the device id and device_id is the push registration
        // id.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("shop_id", shop_id);
        hashMap.put("user", mIMEI);
        hashMap.put("device_id", REGISTRATION_ID);
        hashMap.put("key", "ibeacon");
        APIUtils.LoadJSON(activity, hashMap, URL_GET_STAMP, new APICallBack() {
            @Override
            public void uiStart() {
            }

            @Override
            public void success(String result, int code) {
                // Stays empty when the body is not JSON, which then counts as a failed stamp.
                String stamped = "";
                try {
                    stamped = new JSONObject(result).optString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only "1" counts as stamped; any other value, or no result key, shows the failure
                // text.
                final String name = stamped.equals("1") ? "dlg_success_stamp" : "dlg_fail_stamp";
                // success runs on the request thread, so the toast is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, getIDFromResource(activity, name, "string"), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void fail(String result) {
            }

            @Override
            public void uiEnd() {
                // Runs after both success and fail, clearing MainActivity's isShow once the
                // request ends.
                MainActivity.mainActivity.isShow = false;
            }
        });
    }
}
