/*
 * Static helpers that read the current Wi-Fi state through the system WifiManager: whether the
 * radio is on, whether a network is joined, the BSSID and SSID of that network, and the text form
 * of an int IPv4 address. Each method that takes a Context fetches WifiManager anew and falls back
 * to null, an empty string or false when the service is missing or Wi-Fi is off. The SSID getter
 * passes its result through removeDoubleQuotes, so callers get the bare name, or "" when nothing
 * is connected.
 */
package com.hihonor.print.service.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiUtil {

    private static final String TAG = "WifiUtil";

    private WifiUtil() {
    }

    /**
     * 获取BSSID
     *
     * @param context
     * @return 返回BSSID
     */
    @Nullable
    public static String getCurrentWifiBssid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String bssid = null;
        // A disabled radio gives null even if stale connection info exists; null is also returned
        // when there is no connection info or no BSSID.
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null && connectionInfo.getBSSID() != null) {
            bssid = connectionInfo.getBSSID();
        }
        return bssid;
    }

    /**
     * 获取当前WiFi的SSID（去掉引号），未连接时返回空字符串
     * @param context
     * @return
     */
    public static String getCurrentWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = null;
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // The SSID is read only when a BSSID is present, so an unconnected state leaves ssid
            // null and removeDoubleQuotes turns it into "".
            if (connectionInfo != null && connectionInfo.getBSSID() != null) {
                ssid = connectionInfo.getSSID();
            }
        }
        return removeDoubleQuotes(ssid);
    }

    /**
     * ip 格式化
     * big endian
     * @param ipInt
     * @return
     */
    public static String intToIpV4(int ipInt) {
        // little endian
        ipInt = Integer.reverseBytes(ipInt);
        byte[] intByte = {
                (byte) ((ipInt >> 24) & 0xFF),
                (byte) ((ipInt >> 16) & 0xFF),
                (byte) ((ipInt >> 8) & 0xFF),
                (byte) (ipInt & 0xFF)
        };
        try {
            return InetAddress.getByAddress(intByte).getHostAddress();
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array of illegal length, and this array always holds
            // four bytes, so this branch is not reached.
            throw new AssertionError();
        }
    }

    public static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return false;
        }
        int wifiIpAddress = wifiInfo.getIpAddress();
        // Connected here means the radio is on and an IP address has been assigned; an address of
        // 0 means none yet.
        if (wifiManager.isWifiEnabled() && wifiIpAddress != 0) {
            return true;
        }
        return false;
    }

    public static boolean isWifiContectedReady(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }

        if (!wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return false;
        }

        // Readiness rests on a BSSID alone, so this can be true while isWifiConnected is still
        // false because no IP address is set.
        return wifiInfo.getBSSID() != null;
    }

    /**
     * The saved password of a Wi-Fi network, to prefill the printer's Wi-Fi set-up. Saved
     * passwords are readable by the system alone: an app gets an empty string and the user types
     * the password.
     *
     * @param ssid network name
     * @return the password, empty when it cannot be read
     */
    public static String getCurrentWpaPassword(String ssid) {
        return "";
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }

        return wifiManager.isWifiEnabled();
    }

    /**
     * remove quotes
     * @param string
     * @return
     */
    public static String removeDoubleQuotes(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        int length = string.length();
        // Only one enclosing pair is stripped, and only when both ends are quotes: "\"Home\""
        // becomes "Home", while a lone "\"" or an unquoted name is returned unchanged.
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {

            string = string.substring(1, length - 1);
        }
        return string;
    }
}
