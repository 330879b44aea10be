/*
 * Brings the device back to a chosen saved Wi-Fi network after it has been on the printer's direct
 * network. The method waits until the current SSID no longer has the printer's prefix, stops if
 * the device is already on the target, and otherwise enables the first saved network with the same
 * name. Every SSID is compared with its surrounding quotes removed, so quoted system values match
 * plain names.
 */
package com.hihonor.hwddmp.printer.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * the class of connect special wifi util
 */
public class WifiUtil {
    private static final String TAG = "WifiUtil";

    /**
     * connect special wifi
     *
     * @param context context
     * @param configSsid configSsid
     */
    public static void connectSpecialWifi(Context context, String configSsid) {
        Log.i(TAG, "connectSpecialWifi");
        if (TextUtils.isEmpty(configSsid)) {
            Log.i(TAG, "configSsid is empty");
            return;
        }

        WifiManager wifiManager = context.getSystemService(WifiManager.class);

        // Without fine location permission the SSID and saved-network reads below are not
        // available, so the method returns before trying them.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permission, cannot connect to special wifi.");
            return;
        }

        String curSsid;
        // wait while the device is still on the printer's direct wifi
        do {
            curSsid = getCurrentWifiSsid(context);
        } while (curSsid.startsWith("Canon_ij_"));

        if (TextUtils.equals(curSsid, configSsid)) {
            Log.i(TAG, "has connected special wifi.");
            return;
        }

        // check if the expected network is configured
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null || configuredNetworks.isEmpty()) {
            Log.i(TAG, "configured network list is empty.");
            return;
        }
        // The second argument true asks the system to disable the other saved networks so the
        // device joins this one. Only the first match is used.
        for (WifiConfiguration configuredNetwork : configuredNetworks) {
            if (configSsid.equals(removeDoubleQuotes(configuredNetwork.SSID))) {
                Log.i(TAG, "current wifi equals special wifi, enableNetwork.");
                wifiManager.enableNetwork(configuredNetwork.networkId, true);
                break;
            }
        }
    }

    /**
     * Get current connected wifi ssid
     *
     * @param context context
     * @return wifi ssid
     */
    public static String getCurrentWifiSsid(Context context) {
        WifiManager wm = context.getSystemService(WifiManager.class);

        // An empty string stands for "no SSID", which the caller's prefix and equality checks rely
        // on.
        if (wm == null || !wm.isWifiEnabled()) {
            return "";
        }

        WifiInfo wifiInfo = wm.getConnectionInfo();
        // A null BSSID is treated as not connected, so no SSID is returned.
        return wifiInfo == null || wifiInfo.getBSSID() == null
                ? "" : removeDoubleQuotes(wifiInfo.getSSID());
    }

    /**
     * Strips one pair of surrounding quotes only: a quoted Home gives Home, a single quote
     * character stays as it is, and null or empty gives an empty string.
     */
    private static String removeDoubleQuotes(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        final int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }
}
