/*
 * Sets up process-wide state when the app starts. Crash reporting is initialised first, then
 * static fields on DLog and Utils are filled from the debuggable flag, the build's shop ID and the
 * manifest's "URL" meta-data, so later code reading those statics sees them configured. Beacon
 * power saving is enabled last, only on API 18 and up.
 */
package com.example.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import net.beltevo.BuildConfig;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

@ReportsCrashes(formKey = "", mailTo = "crashreports@mail.example")
public class CalnenoApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		DLog.isDebuggable = ((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0);
		Utils.PACKET_NAME = getApplicationContext().getPackageName();
	    
	    
		//**********Shop and design configuration **********.
		try {
	    	String projectID = BuildConfig.ID_SHOP;
	    	// A build shop ID of "0" means no shop and is stored as an empty string; any other
	    	// value is copied as is.
	    	if(projectID.equals("0")){
	    		Utils.SHOP_ID = "";
	    	}else{
	    		Utils.SHOP_ID = BuildConfig.ID_SHOP;
	    	}
	    	Utils.DESIGN_ID = "1";
	    	Utils.sWebShopID = Utils.SHOP_ID;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
		
	    try {
			Bundle applicationData = getPackageManager().getApplicationInfo(Utils.PACKET_NAME, PackageManager.GET_META_DATA).metaData;
			// Without "URL" meta-data the host stays empty, and that empty host is still passed to
			// Utils.reLoadURL.
			String host = "";
			if(applicationData.containsKey("URL")){
				host = applicationData.getString("URL");
			}
			DLog.e("CalnenoApplication", "HOST: "+host);
			Utils.reLoadURL(host);
			
		}
		catch (PackageManager.NameNotFoundException nnfe) {
		    nnfe.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= 18) {
    		// Constructing a BackgroundPowerSaver enables automatic battery saving for beacon scanning
			new BackgroundPowerSaver(this);
    	}
	}
}
