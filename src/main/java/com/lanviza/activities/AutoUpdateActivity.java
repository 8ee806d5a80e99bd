/*
 * Runs a self-update on the UI thread and one background thread. onCreate obtains the storage
 * permission, startDownload shows a progress dialog and downloads on a worker thread, and
 * onDownloaded hands the file to the installer. The static listener, set through setListener
 * before the activity starts, is told about each stage. The canceled flag, set by the Cancel
 * button, keeps a download that finishes later from reaching the installer. Refusal, cancel and
 * completion each call finish(); a failed download only changes the dialog's message.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.HttpResponse;
import com.lanviza.utils.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started by AutoUpdateObject with the extras appName, newVersion, upgradeUrl and
 * isUpgradeMandatory. Asks for the storage permission when it is missing, downloads upgradeUrl
 * into the Downloads directory and hands the file to the package installer.
 */
public class AutoUpdateActivity extends Activity {

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Static, so every instance shares it and it must be set before the activity starts; each call
     * site checks it for null.
     */
    private static AutoUpdateActivityListener listener;

    public interface AutoUpdateActivityListener {
        public void updateCanceled();
        public void cancelUpdateBecauseOfPermissions();
        public void onDownloadStarted();
        public void onDownloadCompleted();
    }

    private ProgressDialog progressDialog;
    /**
     * Set by the Cancel button and read by onDownloaded and the failure callback, both posted to
     * the UI thread, so work that ends after a cancel does nothing.
     */
    private volatile boolean canceled;

    public static void setListener(AutoUpdateActivityListener l) {
        listener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionUtils.isStoragePermissionAvailable(this)) {
            startDownload();
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        } else {
            onPermissionRefused();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // An empty result array, which the platform delivers when the request is interrupted,
        // counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        } else {
            onPermissionRefused();
        }
    }

    private void onPermissionRefused() {
        if (listener != null) {
            listener.cancelUpdateBecauseOfPermissions();
        }
        finish();
    }

    private void startDownload() {
        final String upgradeUrl = getIntent().getStringExtra("upgradeUrl");
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getIntent().getStringExtra("appName") + " " + getIntent().getStringExtra("newVersion"));
        progressDialog.setMessage("Downloading...");
        progressDialog.setIndeterminate(true);
        // Back and outside touches can't close the dialog, so the Cancel button added below for
        // optional upgrades is the user's only exit.
        progressDialog.setCancelable(false);
        if (!getIntent().getBooleanExtra("isUpgradeMandatory", false)) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    canceled = true;
                    if (listener != null) {
                        listener.updateCanceled();
                    }
                    finish();
                }
            });
        }
        progressDialog.show();

        if (listener != null) {
            listener.onDownloadStarted();
        }
        // The network and file work runs off the UI thread; both outcomes are posted back with
        // runOnUiThread because the dialog and startActivity must be used from it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = download(upgradeUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDownloaded(file);
                        }
                    });
                } catch (final Exception e) {
                    Log.e(Config.TAG, "Fail to download the update from " + upgradeUrl, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the Cancel button is left, so the caller hears updateCanceled.
                            if (!canceled && progressDialog.isShowing()) {
                                progressDialog.setMessage("Download failed");
                            }
                        }
                    });
                }
            }
        }, "lanviza-auto-update").start();
    }

    private File download(String upgradeUrl) throws IOException {
        HttpResponse response = HttpResponse.create((HttpURLConnection) new URL(upgradeUrl).openConnection());
        // Any status but 200 becomes an IOException, which reaches the catch in startDownload.
        if (response.code() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + response.code());
        }
        // getLastPathSegment ignores the query, so a path ending /files/app-2.1.apk saves as
        // app-2.1.apk, while a path ending /get falls back to update.apk.
        String name = Uri.parse(upgradeUrl).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, name != null && name.endsWith(".apk") ? name : "update.apk");
        // A file of the same name is overwritten; the whole body goes in one write, and finally
        // closes the stream even if the write throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(response.bytes());
        } finally {
            out.close();
        }
        return file;
    }

    private void onDownloaded(File file) {
        // A download that completes after the user pressed Cancel is dropped here.
        if (canceled) {
            return;
        }
        if (listener != null) {
            listener.onDownloadCompleted();
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // The file Uri is typed as an APK so the installer accepts it.
        intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity takes the intent, the error is only logged and the activity still
        // finishes, with onDownloadCompleted already sent.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(Config.TAG, "Fail to start the package installer", e);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity when it finishes
        // with the dialog up.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
