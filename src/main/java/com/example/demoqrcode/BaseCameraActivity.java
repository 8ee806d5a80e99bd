/*
 * Handles the results of the QR scan and coupon photo activities for a screen that shows its
 * content in the WebView held in mCurrentWeb, which must be set before any result arrives because
 * every callback uses it without a null check. A scan result is posted either as a stamp or as a
 * coupon check, depending on the static sIsCoupon and sCouponId. A dialog then lets the user open
 * the follow-up page, the top page or the portal page in that WebView. A photo result uploads the
 * file at mUri and loads a confirmation page built from the returned photo key. The WebView is
 * hidden while each request runs.
 */
package com.example.demoqrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.example.utils.DLog;
import com.example.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

import calneno.qr.APICallBack;
import calneno.qr.APIUtils;

public class BaseCameraActivity extends BaseActivity {
    /**
     * Scanned value from the last successful scan, read from the "resultOk" extra and sent as the
     * "key" field and the coupon key parameter.
     */
    private String mScannedKey;
    /**
     * Page the dialog's OK button loads. It is rebuilt on each successful scan from a base URL
     * plus the query string, so it always reflects the latest scan only.
     */
    private String urlAfterScannerQR = "";
    /**
     * Together with mUri, this marks a pending coupon photo: the upload runs only when it is
     * non-empty and mUri is set, and both are cleared after every photo result.
     */
    public String mCouponId = "";
    public Uri mUri = null;
    public WebView mCurrentWeb = null;

    /**
     * Read when a scan result arrives to choose between the coupon check and the stamp request.
     * onActivityResult resets both after reading them, so the next scan is a stamp unless they are
     * set again.
     */
    public static String sCouponId = "";
    public static boolean sIsCoupon = false;

    /**
     * Any request code other than 2818 is treated as a scan: an OK result carries the key in
     * "resultOk", and a cancelled result with data may carry a message in "resultFail" that is
     * shown as a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the coupon photo capture: upload the taken image
        if (requestCode == 2818) {
            if (!mCouponId.equals("") && mUri != null) {
                uploadCouponImage();
            }

            // Cleared even when no upload ran, so a later photo result needs a fresh coupon id and
            // URI before it uploads anything.
            mCouponId = "";
            mUri = null;
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            mScannedKey = data.getStringExtra("resultOk");

            // Default stamp query string, e.g. "shop_id=S&user=U&version=5". A coupon replaces it
            // with one that carries coupon_id and the scanned key instead of version.
            String params = String.format("shop_id=%s&user=%s&version=5", Utils.sWebShopID, Utils.mIMEI);
            if (sIsCoupon)
                params = String.format("shop_id=%s&user=%s&coupon_id=%s&key=%s", Utils.sWebShopID, Utils.mIMEI, sCouponId, mScannedKey);

            // Stamp scans go under URL_STAM_POST. For a coupon this is overwritten below with
            // URL_COUPON_CHECK plus the same params.
            urlAfterScannerQR = Utils.URL_STAM_POST + params;
            DLog.e("-----", "wvMenu PA: " + params);
            DLog.e("-----", "urlAfterScannerQR : " + urlAfterScannerQR);

            String url_api = Utils.URL_GET_STAMP;
            // The POST fields differ from the query string: a stamp adds device_id, a coupon adds
            // coupon_id and switches the endpoint, and both send the scanned key.
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("shop_id", Utils.sWebShopID);
            hashMap.put("user", Utils.mIMEI);

            if (sIsCoupon) {
                hashMap.put("coupon_id", sCouponId);
                url_api = Utils.URL_COUPON_CHECK;
                urlAfterScannerQR = Utils.URL_COUPON_CHECK + params;
            } else {
                hashMap.put("device_id", Utils.REGISTRATION_ID);
            }

            hashMap.put("key", mScannedKey);

            DLog.e("-----", "wvMenu hashMap: " + hashMap.toString());

            // Captured before the statics are reset, because the callback runs later and must
            // still know which kind of scan produced the response.
            final boolean isCurrentCoupon = sIsCoupon;

            sCouponId = "";
            sIsCoupon = false;

            // uiStart hides the WebView and uiEnd shows it again. success picks the dialog text,
            // and fail does nothing for this request.
            APIUtils.LoadJSON(BaseCameraActivity.this, hashMap, url_api, new APICallBack() {
                @Override
                public void uiStart() {
                    mCurrentWeb.setVisibility(View.GONE);
                }

                @Override
                public void success(String result, int code) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        DLog.e("---------JSON ", jsonObject.toString(5));

                        // Stays on the dlg_success_top text when the response has no "result"
                        // field.
                        int idDialog = Utils.getIDFromResource(BaseCameraActivity.this, "dlg_success_top", "string");
                        String msgDlg = "";

                        // A result of "1" picks the coupon or stamp success text. Any other value
                        // picks the matching fail text, and a coupon failure may show the server's
                        // message instead.
                        if (jsonObject.has("result")) {
                            if (jsonObject.getString("result").equals("1")) {
                                idDialog = isCurrentCoupon ?
                                        Utils.getIDFromResource(BaseCameraActivity.this, "dlg_success_coupon", "string") :
                                        Utils.getIDFromResource(BaseCameraActivity.this, "dlg_success_stamp", "string");
                            } else {
                                if (isCurrentCoupon) {
                                    if (jsonObject.has("message")) {
                                        msgDlg = jsonObject.getString("message");
                                        // A message of zero or one character is dropped, so a
                                        // message such as "0" falls back to the dlg_fail_coupon
                                        // resource text.
                                        msgDlg = msgDlg.length() > 1 ? msgDlg : "";
                                    }
                                    idDialog = Utils.getIDFromResource(BaseCameraActivity.this, "dlg_fail_coupon", "string");
                                } else {
                                    idDialog = Utils.getIDFromResource(BaseCameraActivity.this, "dlg_fail_stamp", "string");
                                }
                            }
                        }

                        // Only an empty msgDlg is replaced by the resource text, so a server
                        // message from a coupon failure takes precedence.
                        msgDlg = msgDlg.equals("") ? getResources().getString(idDialog) : msgDlg;
                        final String finalMsgDlg = msgDlg;

                        // Posted with runOnUiThread so the dialog, and the WebView loads started
                        // from its buttons, happen on the UI thread whichever thread delivers
                        // success.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int mIdTitletop = Utils.getIDFromResource(BaseCameraActivity.this, "dlg_success_top", "string");
                                String mTitletop = getResources().getString(mIdTitletop);

                                int mIdTitleportal = Utils.getIDFromResource(BaseCameraActivity.this, "dlg_success_portal", "string");
                                String mTitleportal = getResources().getString(mIdTitleportal);

                                AlertDialog.Builder dialog = new AlertDialog.Builder(BaseCameraActivity.this);
                                dialog.setMessage(finalMsgDlg);
                                // Not cancelable, so the user must pick a button: OK loads
                                // urlAfterScannerQR, the neutral button opens the top page and the
                                // negative button opens the portal page.
                                dialog.setCancelable(false);
                                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DLog.e("-----", "wvMenu FULL:" + urlAfterScannerQR);
                                        mCurrentWeb.loadUrl(urlAfterScannerQR);
                                    }
                                });
                                dialog.setNeutralButton(mTitletop, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GotoTopPage();
                                    }
                                });
                                dialog.setNegativeButton(mTitleportal, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GotoPortalPage();
                                    }
                                });
                                dialog.create().show();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        fail(result);
                    }
                }

                @Override
                public void uiEnd() {
                    mCurrentWeb.setVisibility(View.VISIBLE);
                }

                @Override
                public void fail(String response) {
                }
            });

        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String result = data.getStringExtra("resultFail");
            if (!TextUtils.isEmpty(result)) {
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the file at mUri's path with the shop, user, device and mCouponId fields. On result
     * 1 it loads URL_PHOTO_CONFIRM, filled with the shop id, the coupon id, the user id twice and
     * the returned photo_key. The WebView hidden in uiStart is made visible again in uiEnd.
     */
    private void uploadCouponImage() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("shop_id", Utils.sWebShopID);
        hashMap.put("user", Utils.mIMEI);
        hashMap.put("device_id", Utils.REGISTRATION_ID);
        hashMap.put("coupon_id", mCouponId);

        APIUtils.uploadImage(BaseCameraActivity.this, hashMap, Utils.URL_API_UPLOAD_IMAGE, mUri.getPath(), new APICallBack() {
            @Override
            public void uiStart() {
                mCurrentWeb.setVisibility(View.GONE);
            }

            @Override
            public void success(String response, int code) {
                DLog.e("Tento", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws if "result" is missing or not numeric, which leads to the
                    // catch block. Any result other than 1 loads no page.
                    int result = jsonObject.getInt("result");

                    if (result == 1) {
                        final String key = jsonObject.getString("photo_key");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCurrentWeb.loadUrl(String.format(Utils.URL_PHOTO_CONFIRM, Utils.sWebShopID, hashMap.get("coupon_id"), Utils.mIMEI, Utils.mIMEI, key));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentWeb.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void uiEnd() {
                mCurrentWeb.setVisibility(View.VISIBLE);
            }

            @Override
            public void fail(String response) {
                DLog.e("Tento", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentWeb.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Steps the WebView back through its history to the shop page named by MainActivity. It
     * returns early when no shop URL is set, or when the current page already is the shop page,
     * with or without "&stamp_flag=1".
     */
    private void BackWebToTop() {
        String mShopUrl = MainActivity.mainActivity.mShopUrl;

        DLog.e("Calneno", "mShopUrl : " + mShopUrl);

        if (mShopUrl.equals(""))
            return;

        if (mCurrentWeb.getOriginalUrl().equals(mShopUrl) || mCurrentWeb.getUrl().equals(mShopUrl))
            return;

        if (mCurrentWeb.getUrl().equals(mShopUrl + "&stamp_flag=1"))
            return;

        WebBackForwardList mWebBackForwardList = mCurrentWeb.copyBackForwardList();
        // Walks the history from the newest entry toward the oldest, counting one step per entry.
        // For example, with history [A, shop, B, C], entries C and B count 1 and 2, the shop entry
        // counts 3, and an original-URL match takes one step back off, so goBackOrForward(-2)
        // lands on the shop page.
        int currentIndex = mWebBackForwardList.getSize() - 1;
        int backSteps = 0;

        while (currentIndex >= 0) {
            ++backSteps;

            WebHistoryItem currentItem = mWebBackForwardList.getItemAtIndex(currentIndex);
            DLog.e("Calneno", "currentItem : " + currentItem.getOriginalUrl());
            DLog.e("Calneno", "currentItem url : " + currentItem.getUrl());

            if (currentItem.getOriginalUrl().equals(mShopUrl)) {
                --backSteps;
                break;
            }

            // A match on the final URL removes two steps instead of one, and a third when
            // sIsCoupon is set. In the example above that gives 1, or 0 for a coupon.
            if (currentItem.getUrl().equals(mShopUrl) || currentItem.getUrl().equals(mShopUrl + "&stamp_flag=1")) {
                --backSteps;
                --backSteps;

                if (sIsCoupon)
                    --backSteps;

                break;
            }

            --currentIndex;
        }

        // A count of zero falls back to a single goBack. If no entry matches, backSteps ends equal
        // to the history size.
        if (backSteps == 0) {
            mCurrentWeb.goBack();
        } else {
            mCurrentWeb.goBackOrForward(-backSteps);
            mCurrentWeb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The top page is built from SHOP_ID, while the scan requests use sWebShopID.
     */
    private void GotoTopPage() {
        String url = String.format(Utils.URL_HOME, Utils.SHOP_ID, Utils.mIMEI);
        mCurrentWeb.loadUrl(url);
    }

    /**
     * Passes mIMEI as both the user and the device_id parameter.
     */
    private void GotoPortalPage() {
        mCurrentWeb.loadUrl(String.format("https://www.stamp-portal.example/portal/?user=" + Utils.mIMEI + "&device_id=" + Utils.mIMEI + "&pl=true"));
    }
}
