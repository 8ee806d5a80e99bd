package com.example.demoqrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.example.utils.Utils;

/**
 * Shows a beacon's message while the app is in the background: OK on the near beacon posts a
 * beacon stamp, on the far one opens the beacon's page in MainActivity.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String shopId = getIntent().getStringExtra("shop_id");
        final String range = getIntent().getStringExtra("range");
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("message"))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (range.equals("near")) {
                            Utils.callAPIStamp(shopId, DialogActivity.this);
                        } else {
                            MainActivity.getMainActivity().isShow = false;
                            Intent intent = new Intent(DialogActivity.this, MainActivity.class);
                            intent.putExtra("url", String.format(Utils.URL_IBEACON_AD, shopId, Utils.mIMEI, range));
                            startActivity(intent);
                        }
                        finish();
                    }
                })
                .show();
    }
}
