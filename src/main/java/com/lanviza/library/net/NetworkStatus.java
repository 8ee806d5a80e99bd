/*
 * Caches whether Wi-Fi or mobile data is connected, asking ConnectivityManager at most once per
 * second for each network type. init must run first to store the managers; until then the queries
 * throw and both checks report false.
 */
package com.lanviza.library.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {
    private static final long WIFI_CHECK_INTERVAL = 1000;
    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;
    private static long lastWifiCheck = 0;
    private static boolean hasWifi;
    private static long lastNetworkCheck = 0;
    private static boolean hasMobileNetwork;

    public static void init(ConnectivityManager connectivityManager, WifiManager wifiManager){
        NetworkStatus.connectivityManager = connectivityManager;
        NetworkStatus.wifiManager = wifiManager;
    }

    public static boolean hasWifi(){
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // The timestamp is stored before querying, so if the query throws, calls within the
            // next second return the previously cached value instead of retrying.
            if(currentTimeMillis - lastWifiCheck >= WIFI_CHECK_INTERVAL){
                lastWifiCheck = currentTimeMillis;
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                hasWifi = info != null && info.isConnected();
            }
            return hasWifi;
        }catch (Throwable t){
            return false;
        }
    }

    public static boolean hasMobileNetwork(){
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // Uses the same one-second interval as the Wi-Fi check, but with its own timestamp.
            if(currentTimeMillis - lastNetworkCheck >= WIFI_CHECK_INTERVAL){
                lastNetworkCheck = currentTimeMillis;
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                hasMobileNetwork = info != null && info.isConnected();
            }
            return hasMobileNetwork;
        }catch (Throwable t){
            return false;
        }
    }

    public static WifiManager getWifiManager(){
        return wifiManager;
    }

    public static boolean hasInternetConnection() {
        // Mobile is checked first, and short-circuiting means the Wi-Fi cache is not refreshed
        // while mobile data is connected.
        return hasMobileNetwork() || hasWifi();
    }
}
