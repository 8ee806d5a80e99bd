/*
 * Holds auto-update data parsed from JSON, offers the new version in a dialog, and on Yes launches
 * either AutoUpdateActivity or a browser view of downloadUrl. setData must succeed before
 * showNewVersionDialog does anything. The first call that passes all checks keeps the prompt in
 * deferredDialogPrompt, and later calls reuse it with whatever Activity they pass. Except for a
 * parse error in setData, each refusal or failure calls reset before it reports a
 * NO_UPGRADE_REASON code to the listener. Download progress arrives through AutoUpdateActivity's
 * listener and is forwarded without a reset.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DebugUtils;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateObject {

    /**
     * Reason codes passed to AutoUpdateListener.onError; each one names the check or user choice
     * that stopped the update.
     */
    public static final int NO_UPGRADE_REASON_NO_ACTIVITY = 0;
    public static final int NO_UPGRADE_REASON_INTERNAL_ERROR = 1;
    public static final int NO_UPGRADE_REASON_USER_SELECTED_NO = 2;
    public static final int NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE = 3;
    public static final int NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS = 4;
    public static final int NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY = 5;
    public static final int NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION = 6;

    /**
     * Optional in the data; it is used only for the browser route, taken on SDK above 25 when
     * REQUEST_INSTALL_PACKAGES is not in the manifest.
     */
    private String downloadUrl;

    // auto-update data
    private String appName;
    private String newVersion;
    private String upgradeUrl;
    /**
     * Starts true, so showNewVersionDialog returns early until setData has read all three required
     * keys.
     */
    private boolean isDataMissing = true;

    private AlertDialog newVersionDialog;
    private final AutoUpdateListener listener;
    public interface AutoUpdateListener {
        public void onError(int reason);
        public void onCompleted();
        public void onDownloadStarted();
    }
    private ActivityConsumerAutoUpdatePrompt deferredDialogPrompt;

    public AutoUpdateObject(AutoUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * appName, newVersion and upgradeUrl are required, because getString throws if any is absent.
     * Keys assigned before the failing one keep their new values; for example, if only newVersion
     * is missing, appName is set and isDialogShouldBeVisible returns true.
     */
    public void setData(JSONObject data) {
        try {
            appName = data.getString("appName");
            newVersion = data.getString("newVersion");
            upgradeUrl = data.getString("upgradeUrl");
            downloadUrl = data.optString("downloadUrl");
            isDataMissing = false;
        } catch (JSONException e) {
            isDataMissing = true;
            Log.d(Config.TAG, "Fail to update, can parse data", e);
            this.listener.onError(NO_UPGRADE_REASON_INTERNAL_ERROR);
            return;
        }
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    /**
     * The checks run in this order: data present, Activity present, install permission or download
     * URL, and AutoUpdateActivity declared. The dialog appears only when all of them pass. A
     * suspend call runs the checks and keeps the prompt but shows nothing.
     */
    public void showNewVersionDialog(final Activity currentActivity, final boolean isSuspendCall) {
        // The prompt stays non-null only after every check below has passed, so the checks are not
        // repeated here.
        if (deferredDialogPrompt != null) {
            deferredDialogPrompt.promptDialog(currentActivity, isSuspendCall);
            return;
        }

        if (currentActivity != null) {
            // promptDialog uses the Activity it is given at call time, not the one it was created
            // with, so a reused prompt shows on the caller's current screen.
            deferredDialogPrompt = new ActivityConsumerAutoUpdatePrompt() {
                @Override
                public void promptDialog(final Activity currentActivity, final boolean isSuspendCall) {
                    if (isSuspendCall) {
                        // no dialog on a suspend call
                        return;
                    }
                    String message;
                    // The wording only warns about storage permission; it is not requested here.
                    if(!PermissionUtils.isStoragePermissionAvailable(currentActivity)){
                        message = "Would you like to download and install the new version? (Storage permission will be required)";
                    } else {
                        message = "Would you like to download and install the new version?";
                    }
                    newVersionDialog = DialogUtils.getDialogBuilder(currentActivity)
                            .setTitle("New version is available")
                            .setMessage(message)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_popup_sync)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // From SDK 26 (8.0), without REQUEST_INSTALL_PACKAGES in the manifest the download goes through the browser
                                    if (Build.VERSION.SDK_INT <= 25 || PackageUtils.isPermissionsListedInManifest(currentActivity, "android.permission.REQUEST_INSTALL_PACKAGES")) {
                                        startAutoUpdateActivity(currentActivity);
                                    } else {
                                        startAutoUpdateBrowserActivity(currentActivity);
                                    }

                                    // This runs after the launch because startAutoUpdateActivity
                                    // reads appName into the intent extras. Clearing it makes
                                    // isDialogShouldBeVisible false once the user has accepted.
                                    newVersionDialog = null;
                                    appName = null;
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // reset runs before onError, so the listener sees an object
                                    // with no update data.
                                    reset();
                                    AutoUpdateObject.this.listener.onError(NO_UPGRADE_REASON_USER_SELECTED_NO);
                                }
                            })
                            .create();

                    // For a finishing Activity, or when show throws, no dialog appears and the
                    // listener gets no call.
                    if (!currentActivity.isFinishing()) {
                        try {
                            newVersionDialog.show();
                        } catch (Exception ex) {
                            DebugUtils.log("AutoUpdateObject.showNewVersionDialog() threw exception while showing dialog", ex);
                        }
                    }
                }
            };
        }

        if (isDataMissing) {
            // Dropping the prompt means the next call after a successful setData rebuilds it and
            // runs every check again.
            deferredDialogPrompt = null;
            return;
        }

        if(currentActivity == null && !isSuspendCall){
            Log.d(Config.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            reset();
            this.listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
            return;
        }

        //checking for permissions
        if (Build.VERSION.SDK_INT > 25
                && !PackageUtils.isPermissionsListedInManifest(currentActivity, "android.permission.REQUEST_INSTALL_PACKAGES")
                && TextUtils.isEmpty(downloadUrl)) {
            Log.w(Config.TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. " +
                    "Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            reset();
            this.listener.onError(NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION);
            return;
        }

        // This is checked for both routes, even when Yes would open the browser.
        if(!PackageUtils.isActivityAvailable(currentActivity, AutoUpdateActivity.class)){
            Log.w(Config.TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. " +
                    "Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            reset();
            this.listener.onError(NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY);
            return;
        }

        // Null here only if no Activity was passed, which gets past the earlier check only on a
        // suspend call; nothing is shown then.
        if(deferredDialogPrompt != null){
            deferredDialogPrompt.promptDialog(currentActivity, isSuspendCall);
        }
    }

    /**
     * Only the dialog reference is cleared; the data and prompt stay, so a later
     * showNewVersionDialog can show the dialog again.
     */
    public void dismissNewVersionDialog() {
        if (newVersionDialog != null && newVersionDialog.isShowing()) {
            newVersionDialog.dismiss();
            newVersionDialog = null;
        }
    }

    /**
     * True once setData has assigned appName, until the user picks Yes or reset runs.
     */
    public boolean isDialogShouldBeVisible() {
        return appName != null;
    }

    /**
     * downloadUrl is left as it is; the next setData overwrites it.
     */
    private void reset() {
        newVersionDialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        isDataMissing = true;
        deferredDialogPrompt = null;
    }

    private void startAutoUpdateActivity(final Activity currentActivity) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            this.listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
            return;
        }
        // The launched activity reports its cancel and download events through this static
        // listener.
        AutoUpdateActivity.setListener(new AutoUpdateActivity.AutoUpdateActivityListener() {
            @Override
            public void updateCanceled() {
                reset();
                AutoUpdateObject.this.listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE);
            }

            @Override
            public void cancelUpdateBecauseOfPermissions() {
                reset();
                AutoUpdateObject.this.listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS);
            }

            @Override
            public void onDownloadStarted() {
                AutoUpdateObject.this.listener.onDownloadStarted();
            }

            @Override
            public void onDownloadCompleted() {
                AutoUpdateObject.this.listener.onCompleted();
            }
        });
        Intent intent = new Intent(currentActivity, AutoUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        // Updates started from this path are never marked as mandatory.
        intent.putExtra("isUpgradeMandatory", false);

        currentActivity.startActivity(intent);
    }

    private void startAutoUpdateBrowserActivity(final Activity currentActivity) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            this.listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
            return;
        }

        // showNewVersionDialog lets this route be chosen only when downloadUrl was non-empty.
        // Nothing is reported to the listener after the browser opens.
        Uri uri = Uri.parse(downloadUrl).buildUpon().build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        currentActivity.startActivity(intent);
    }

    /**
     * Lets the dialog be built once and shown later with whatever Activity the caller has at that
     * moment.
     */
    private interface ActivityConsumerAutoUpdatePrompt {
        public void promptDialog(Activity currentActivity, boolean isSuspendCall);
    }

}
