package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

/**
 * What networking the local device and a peer support.
 */
public final class DeviceConfig {
    /** Capability bit of a peer that is reachable over BLE. */
    private static final int CAPABILITY_BLE = 0;

    private DeviceConfig() {
    }

    /**
     * True when this device has Bluetooth LE.
     */
    public static boolean deviceSupportBleNetworking() {
        return hasFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * True when the peer announced BLE in its capabilities.
     */
    public static boolean deviceSupportBleNetworking(DeviceInfo info) {
        return info != null && info.getCapability(CAPABILITY_BLE);
    }

    /**
     * True when this device has Wi-Fi.
     */
    public static boolean deviceSupportWifiNetworking() {
        return hasFeature(PackageManager.FEATURE_WIFI);
    }

    /**
     * True for a device that is always on, such as a TV, whose monitoring does not follow the
     * screen.
     */
    public static boolean isActiveDevice() {
        return hasFeature(PackageManager.FEATURE_LEANBACK);
    }

    private static boolean hasFeature(String feature) {
        Context context = SystemUtils.getMyContext();
        return context != null && context.getPackageManager().hasSystemFeature(feature);
    }
}
