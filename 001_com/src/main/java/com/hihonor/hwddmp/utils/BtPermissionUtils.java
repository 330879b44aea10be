/*
 * Checks whether the app holds the runtime permissions needed for Bluetooth scanning and
 * connecting, using the context returned by SystemUtils.getMyContext. The two public checks choose
 * which permissions to require from the app's targetSdkVersion, not the device's running version.
 * For targets at S or above they require the newer Bluetooth permissions; below that they require
 * the legacy Bluetooth or location permissions. Every check logs and returns false when the
 * context is null or a permission is missing. The private helpers are reached only through
 * checkScanPermission.
 */
package com.hihonor.hwddmp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * bluetooth permission utils
 *
 */
public class BtPermissionUtils {
    private static final String TAG = "BtPermissionUtils";

    /**
     * check bluetooth permission
     *
     * @return boolean
     */
    private static boolean checkBtPermission() {
        // Requires both BLUETOOTH_SCAN and BLUETOOTH_CONNECT and stops at the first one missing,
        // so only that one is logged.
        Context context = SystemUtils.getMyContext();
        if (context == null) {
            LogUtil.e(TAG, "context null");
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
            != PackageManager.PERMISSION_GRANTED) {
            LogUtil.e(TAG, "don't have the bluetooth scan permission");
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            LogUtil.e(TAG, "don't have the bluetooth connect permission");
            return false;
        }
        LogUtil.d(TAG, "checkBtPermission pass");
        return true;
    }

    /**
     * check bluetooth connect permission
     *
     * @return boolean
     */
    public static boolean checkConnectPermission() {
        Context context = SystemUtils.getMyContext();
        if (context == null) {
            LogUtil.e(TAG, "context null");
            return false;
        }
        // The branch keys off the declared target SDK: a target of 31 (S) checks
        // BLUETOOTH_CONNECT, while a target of 30 checks only the legacy BLUETOOTH permission.
        int targetSdk = context.getApplicationInfo().targetSdkVersion;
        if (targetSdk >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                LogUtil.e(TAG, "don't have the bluetooth connect permission");
                return false;
            }
        } else {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
                LogUtil.e(TAG, "don't have the bluetooth permission");
                return false;
            }
        }
        LogUtil.d(TAG, "checkConnectPermission pass");
        return true;
    }

    /**
     * check location permission
     *
     * @return boolean
     */
    private static boolean checkLocationPermission() {
        Context context = SystemUtils.getMyContext();
        if (context == null) {
            LogUtil.e(TAG, "context null");
            return false;
        }
        // Fine and coarse location must both be granted; an app holding only coarse location fails
        // at this first check.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            LogUtil.e(TAG, "don't have the fine location permission");
            return false;
        }
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            LogUtil.e(TAG, "don't have the coarse location permission");
            return false;
        }
        LogUtil.d(TAG, "checkLocationPermission pass");
        return true;
    }

    /**
     * check scan permission
     *
     * @return boolean
     */
    public static boolean checkScanPermission() {
        Context myContext = SystemUtils.getMyContext();
        // Unlike the other checks, this one reads targetSdkVersion from the application context,
        // so either a null own context or a null application context returns false.
        Context context = myContext == null ? null : myContext.getApplicationContext();
        if (context == null) {
            LogUtil.e(TAG, "context null");
            return false;
        }
        int targetSdk = context.getApplicationInfo().targetSdkVersion;
        // A target of S or above needs both Bluetooth permissions, otherwise both location
        // permissions; each helper fetches the context again itself.
        if (targetSdk >= Build.VERSION_CODES.S) {
            return checkBtPermission();
        } else {
            return checkLocationPermission();
        }
    }
}
