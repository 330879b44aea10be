/*
 * Static gateway for looking up and updating device records through one registered
 * DeviceIdListener. initListener must be called first; until then every lookup logs an error and
 * returns null, and updateDeviceInfo returns -1. Each call is forwarded with its arguments
 * unchanged, so results depend entirely on the registered listener.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.util.Log;

import java.util.List;

public class DeviceIdInterface {
    /**
     * Identifier kinds a caller can pass as devIdType to getDeviceInfo(String, int); the value
     * reaches the listener as given.
     */
    public static final int DEVID_TYPE_NETID = 1;

    public static final int DEVID_TYPE_UUID = 2;

    public static final int DEVID_TYPE_UDID = 3;

    public static final int DEVID_TYPE_IP = 4;

    public static final int DEVID_TYPE_BRMAC = 5;

    public static final int DEVID_TYPE_CLOUD_DEV_ID = 6;

    public static final int DEVID_TYPE_MLINK_BLE = 7;

    /**
     * Shared by all the static methods and replaced by each non-null initListener call.
     */
    private static DeviceIdListener sListener;

    private static final String TAG = "DeviceIdInterface";

    private DeviceIdInterface() {
    }

    public static List<DeviceInfo> getAllDeviceInfo() {
        if (sListener != null) {
            return sListener.getAllDeviceInfo();
        } else {
            Log.e(TAG, "getUuidByNetworkId:sListener is null");
            return null;
        }
    }

    public static DeviceInfo getDeviceInfo(String deviceId) {
        if (sListener != null) {
            return sListener.getDeviceInfo(deviceId);
        } else {
            Log.e(TAG, "getDeviceInfo:getDeviceInfo:sListener is null");
            return null;
        }
    }

    public static DeviceInfo getDeviceInfo(String deviceId, int devIdType) {
        if (sListener != null) {
            return sListener.getDeviceInfo(deviceId, devIdType);
        } else {
            Log.e(TAG, "getUuidByNetworkId:sListener is null");
            return null;
        }
    }

    public static String getUdidByNetworkId(String netWorkId) {
        if (sListener != null) {
            return sListener.getUdidByNetworkId(netWorkId);
        } else {
            Log.e(TAG, "getUdidByNetworkId:sListener is null");
            return null;
        }
    }

    public static String getUuidByNetworkId(String netWorkId) {
        if (sListener != null) {
            return sListener.getUuidByNetworkId(netWorkId);
        } else {
            Log.e(TAG, "getUuidByNetworkId:sListener is null");
            return null;
        }
    }

    /**
     * A null listener is logged and ignored, so an earlier registration stays in place.
     */
    public static void initListener(DeviceIdListener deviceIdListener) {
        if (deviceIdListener == null) {
            Log.e(TAG, "initListener:listener is null");
        } else {
            sListener = deviceIdListener;
        }
    }

    /**
     * Returns 0 once the record is handed to the listener, whatever the listener does with it, and
     * -1 when no listener is registered.
     */
    public static int updateDeviceInfo(DeviceInfo deviceInfo) {
        if (sListener != null) {
            sListener.updateDeviceInfo(deviceInfo);
            return 0;
        } else {
            Log.e(TAG, "getUuidByNetworkId:sListener is null");
            return -1;
        }
    }

    /**
     * Implemented by whatever registers through initListener; each method backs the static method
     * of the same name.
     */
    public interface DeviceIdListener {
        List<DeviceInfo> getAllDeviceInfo();

        DeviceInfo getDeviceInfo(String deviceId);

        DeviceInfo getDeviceInfo(String deviceId, int devIdType);

        String getUdidByNetworkId(String networkId);

        String getUuidByNetworkId(String networkId);

        void updateDeviceInfo(DeviceInfo deviceInfo);
    }
}
