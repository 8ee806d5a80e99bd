/*
 * Drives a hosted WebView's loading cycle. onPageStarted hides the WebView and disables the reload
 * button, and onPageFinished restores both, so setImgReload must be called before the first load,
 * while the header and title views are optional and null-checked. shouldOverrideUrlLoading catches
 * special URLs and turns them into app actions: QR scanning, camera capture, mail, calls and
 * external apps. Footer, header and design changes go to the shared MainActivity.mainActivity
 * instance and the static Utils fields.
 */
package com.example.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.demoqrcode.BaseActivity;
import com.example.demoqrcode.BaseCameraActivity;
import com.example.demoqrcode.CampaignActivity;
import com.example.demoqrcode.HomeActivity;
import com.example.demoqrcode.MainActivity;
import com.example.demoqrcode.SimpleScannerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CalnenoWebViewClient extends WebViewClient {
	private TextView tvHeaderTitle;
	private ImageView headerPortal;
	/**
	 * Cleared only by onPageFinished when Utils.isPortalApp() is true. Until then onPageStarted
	 * never hides the portal header.
	 */
	private boolean isFirst = true;
	private ImageView btnReload;
	/**
	 * Set in onPageStarted when the original URL is about:blank, and consumed by the next
	 * onPageFinished, which then clears the back history.
	 */
	private boolean isClearHistory = false;

	private BaseActivity currentActivity;

	public CalnenoWebViewClient(BaseActivity activity, WebView webview) {
		currentActivity = activity;
	}

	@Override
	public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
		DLog.e("-----onPageStarted:", url);
		//homepage portal
		if(currentActivity instanceof HomeActivity){
			// The portal home hides the footer. The shop home, built by formatting URL_HOME with
			// the shop ID and mIMEI, shows it unless the home page is the portal.
			if(url.startsWith(Utils.URL_HOME_PORTAL)){
				MainActivity.mainActivity.hideShowFooter(false, url);
			}else if(!Utils.isHomePagePortal() && url.startsWith(String.format(Utils.URL_HOME, Utils.SHOP_ID, Utils.mIMEI))){
				MainActivity.mainActivity.hideShowFooter(true, url);
			}
			// A design_id query parameter switches the static design; an empty value falls back to
			// "1", e.g. "?design_id=" gives "1". The header and footer are then redrawn.
			Uri uri = Uri.parse(url);
			if(uri.getQueryParameter("design_id")!=null){
				Utils.DESIGN_ID = uri.getQueryParameter("design_id");
				if(Utils.DESIGN_ID.equals("")){
					Utils.DESIGN_ID = "1";
				}
				currentActivity.updateHeaderFooter();
			}
			
		}
		
		if(headerPortal!=null){
			if(url.contains(Utils.HOST+"/portal")){
				headerPortal.setVisibility(View.VISIBLE);
			}else if (!isFirst){
				headerPortal.setVisibility(View.GONE);
			}
		}
		// Stays hidden until onPageFinished shows it again; the reload button is disabled for the
		// same span.
		view.setVisibility(View.GONE);
		btnReload.setEnabled(false);
		if(view.getOriginalUrl()!=null&&view.getOriginalUrl().equals("about:blank")){
			isClearHistory = true;
		}
		super.onPageStarted(view, url, favicon);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		DLog.e("Calneno", "shouldOverrideUrlLoading : " + url);
		// Checks run in order and the first match consumes the URL; returning true stops the
		// WebView from loading it.
		if (Utils.setTabByURL(currentActivity, view, url, btnReload)) {
			return true;
		} else if (url.contains("mailto:")) {
			Utils.openComposeEmail(currentActivity, url);
			return true;
		} else if (url.contains("tel:")) {
			Utils.openCall(currentActivity, url);
			return true;
		} else if (url.equals("http://readqr/stamp")) {
			// A stamp scan clears any coupon context left from an earlier coupon scan.
			BaseCameraActivity.sCouponId = "";
			BaseCameraActivity.sIsCoupon = false;
			if (isCameraAvailable()) {
				launchQRScanner();
			}
			return true;

		} else if (url.contains("http://readqr/coupon?coupon_id=")) {
			BaseCameraActivity.sCouponId = url
					.replace("http://readqr/coupon?coupon_id=", "");
			BaseCameraActivity.sIsCoupon = true;
			if (isCameraAvailable()) {
				launchQRScanner();
			}
			return true;

		} else if (url.contains("http://takepict/?coupon_id=")) {
			String mCouponId = url.replace("http://takepict/?coupon_id=", "");
			// The coupon ID is stored only when the host is a camera activity; the camera starts
			// either way.
			if (currentActivity instanceof BaseCameraActivity) {
				((BaseCameraActivity) currentActivity).mCouponId = mCouponId;
			}
			Utils.startCamera(currentActivity);
			return true;

		} else if (url.startsWith("instagram://")) {
			String packageName = "com.instagram.android";
			String appName = "Instagram";
			if(Utils.checkInstallApp(currentActivity, packageName, appName)){
				try {
					// The text after the scheme is percent-decoded before use, e.g. "a%2Fb"
					// becomes "a/b".
					String encodedUrl = url.replaceFirst("instagram://", "");
					String decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8");
					Utils.makeInstagramIntent(currentActivity, decodedUrl);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return true;
			
		} else if (url.contains("http://instagram.com/")) {
			 
			String packageName = "com.instagram.android";
			String appName = "Instagram";
			if(Utils.checkInstallApp(currentActivity, packageName, appName)){
				Uri uri = Uri.parse(url);
				Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
				likeIng.setPackage(packageName);
				 
				// The target app is tried first; if starting it throws, the same URL opens with
				// any matching handler.
				try {
					currentActivity.startActivity(likeIng);
			 
				} catch (Exception e) {
					currentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(url)));
				}
			
			}else{
				// Display message if the app is not installed
				new AlertDialog.Builder(currentActivity)
				.setTitle("Instagram")
				.setMessage("Instagram アプリがインストールされていません。")
				.setNegativeButton("OK", null).show();
			}
			return true;
			
		} else if (url.contains("http://line.me/R/msg/")) {
			
			String packageName = "jp.naver.line.android";
			String appName = "LINE";
			if(Utils.checkInstallApp(currentActivity, packageName, appName)){
				// The web message link is rewritten to the app's own scheme. When the app is not
				// installed, the URL is still consumed and no intent is started here.
				url = url.replace("http://line.me/R/msg/", "line://msg/");
				Intent line = new Intent();
				line.setAction(Intent.ACTION_VIEW);
				line.setData(Uri.parse(url));
				currentActivity.startActivity(line);
			
			}
			return true;
			
		} else if (url.contains("calneno://?other=")) {
			
			// The target is everything after the prefix. BROWSABLE restricts handlers to those
			// that accept browser links, and a missing handler is only logged.
			String other = url.replace("calneno://?other=", "");
			DLog.e("url: calneno://?other= ]:", other);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(other));
			try {
				currentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			
			return true;
		} else if (currentActivity instanceof CampaignActivity && url.contains("my_page/push")) {
			// This branch only clears the badge and returns nothing, so the URL still goes through
			// the checks below and the default handling.
			MainActivity.mainActivity.clearBadge();
			
		}
		// When the app is installed, the profile opens through its own scheme; otherwise the store
		// page opens. If starting either fails, the URL falls through to the default handling.
		if(url.contains("intent://ti/p/%40sampleshop#Intent;scheme=line;action=android.intent.action.VIEW;category=android.intent.category.BROWSABLE;package=jp.naver.line.android;end")){
			String packageName = "jp.naver.line.android";
			String appName = "LINE";

			boolean isAppInstalled = Utils.checkInstallApp(currentActivity, packageName, appName);

			try {
			    if(isAppInstalled) {    
				currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://ti/p/%40sampleshop")));
			    } else {    
				currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android")));
			    }
			    return true;
			} catch (Exception e) {

			}
		}
		// Handled the same way as the intent link above.
		if(url.contains("market://details?id=jp.naver.line.android")){
		    String packageName = "jp.naver.line.android";
		    String appName = "LINE";

		    boolean isAppInstalled = Utils.checkInstallApp(currentActivity, packageName, appName);

		    try{
		        if(isAppInstalled) {    
		        	currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://ti/p/%40sampleshop")));
		        } else {    
		        	currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android")));
		        }
		        return true;
		    } catch(Exception e){

		    }
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		view.setVisibility(View.VISIBLE);
		btnReload.setEnabled(true);
		DLog.e("-----title:", view.getTitle()+"");
		DLog.e("-----onPageFinished:", url);
		// Portal pages hide the footer. Every other page except about:blank shows it and redraws
		// the header and footer.
		if(url.contains("/portal/?")){
			MainActivity.mainActivity.hideShowFooter(false, url);
		} else if(!url.equals("about:blank")) {
			MainActivity.mainActivity.hideShowFooter(true, url);
			currentActivity.updateHeaderFooter();
		}
		if(isClearHistory){
			isClearHistory = false;
			view.clearHistory();
		}
		super.onPageFinished(view, url);
		// On the first finished page of a portal app, the title is left unchanged and the
		// about:blank cleanup below is skipped.
		if(isFirst && Utils.isPortalApp()){
			isFirst = false;
			return;
		} else {
			if(tvHeaderTitle!=null)
				tvHeaderTitle.setText(view.getTitle());
		}
		// A blank page also drops its history and cache, disk files included.
		if(url.equals("about:blank")) {
			view.clearHistory();
			view.clearCache(true);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	public void setHeaderTitle(TextView tvHeaderTitle) {
		this.tvHeaderTitle = tvHeaderTitle;
	}
	
	public void setHeader(RelativeLayout header){
		// The header image ID is looked up by resource name at runtime.
		headerPortal = (ImageView) header.findViewById(Utils.getIDFromResource(currentActivity, "img_header_portal", "id"));
	}
	
	public void setImgReload(ImageView btnReload){
		this.btnReload = btnReload;
	}
	
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean isCameraAvailable() {
		  PackageManager pm = currentActivity.getPackageManager();
		  // A device with only a front camera also counts as available.
		  return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
		    || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}
	
	public void launchQRScanner() {
		if (isCameraAvailable()) {
			Intent i = new Intent(currentActivity, SimpleScannerActivity.class);
			// The result returns to the activity's onActivityResult with request code 0.
			currentActivity.startActivityForResult(i, 0);
		} else {
			Toast.makeText(currentActivity, "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
		}
	}  
	
	private void createInstagramIntent(String link, String packageName){	
	}
}
