/*
 * Entry screen that requests phone state, camera, call, storage and fine location permissions
 * through PermissionsDispatcher before opening SplashActivity. The
 * FisrtSplashAcivityPermissionsDispatcher class performs the check and routes the system's answer
 * back to the annotated methods. Only when every permission is granted does showCamera start the
 * splash screen and close this one.
 */
package com.example.demoqrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.example.utils.Utils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class FisrtSplashAcivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getIDFromResource(this, "activity_empty", "layout"));
        // Calls showCamera directly when everything is already granted; otherwise it asks the
        // system for the permissions.
        FisrtSplashAcivityPermissionsDispatcher.showCameraWithPermissionCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        FisrtSplashAcivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission({Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION})
    void showCamera() {
        // Finishing here removes this screen from the back stack, so pressing back on the splash
        // screen does not return to it.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    @OnShowRationale({Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION})
    void showRationaleForCamera(final PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION})
    void showDeniedForCamera() {
        Toast.makeText(this, "showDeniedForCamera", Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION})
    void showNeverAskForCamera() {
        Toast.makeText(this, "showNeverAskForCamera", Toast.LENGTH_SHORT).show();
    }
}
