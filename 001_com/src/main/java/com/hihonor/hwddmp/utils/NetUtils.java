/*
 * Reports whether the active network is both connected and validated by the platform, logging each
 * of the two checks.
 */
package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import unnamed.CommonHelpers;

public class NetUtils {
    private static final String TAG = "NetUtils";

    /**
     * is Network available
     *
     * @param mContext context
     * @return isNetworkAvailable
     */
    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            LogUtil.e(TAG, "isNetworkAvailable connectivityManager null");
            return false;
        }
        // A null NetworkInfo, meaning there is no active network, gives isConnected false, yet the
        // capability check below still runs and logs.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        LogUtil.i(TAG, new String[]{CommonHelpers.concatBoolean("isConnected:", isConnected)});

        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (networkCapabilities == null) {
            LogUtil.e(TAG, "isNetworkValidate networkCapabilities null");
            return false;
        }
        // NET_CAPABILITY_VALIDATED marks a network on which the platform has confirmed internet
        // access; the method returns true only when both flags are true.
        boolean isValidate = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LogUtil.i(TAG, new String[]{CommonHelpers.concatBoolean("isValidate:", isValidate)});

        return isConnected && isValidate;
    }
}
