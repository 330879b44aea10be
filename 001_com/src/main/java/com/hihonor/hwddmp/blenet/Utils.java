/*
 * Helpers for the BLE layer. They find the local Bluetooth address, format devices and connections
 * as masked "[mac id]" strings for logs, and hold the Context that BleNetManager sets in its
 * constructor, which the address fallback needs.
 */
package com.hihonor.hwddmp.blenet;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

class Utils {
    private static final String SECURE_SETTINGS_BLUETOOTH_ADDRESS = "bluetooth_address";
    private static final String SECURE_SETTINGS_BLUETOOTH_ADDR_VALID = "bluetooth_addr_valid";
    private static final String TAG = "blenet";
    private static Context sContext;

    @SuppressLint({"HardwareIds"})
    static String getBtAddress(BluetoothAdapter bluetoothAdapter) {
        String bleMac = null;
        if (bluetoothAdapter != null) {
            bleMac = bluetoothAdapter.getAddress();
        }
        if (bleMac == null || bleMac.isEmpty() || bleMac.equals("02:00:00:00:00:00")) {
            return getBtAddressViaReflection();
        }
        return bleMac;
    }

    /**
     * Reads per-user settings for the current user through SystemUtils. Returns null when no
     * context has been set or when the valid flag reads 0, which is also the default used when the
     * flag is unset; otherwise it returns the stored address string.
     */
    private static String getBtAddressViaReflection() {
        Log.d(TAG, "Loading stored name and address");
        if (sContext == null) {
            Log.w(TAG, "cannot get context!");
            return null;
        } else if (SystemUtils.getIntForUser(sContext.getContentResolver(), SECURE_SETTINGS_BLUETOOTH_ADDR_VALID, 0, SystemUtils.getCurrentUser()) == 0) {
            Log.d(TAG, "invalid bluetooth name and address stored");
            return null;
        } else {
            return SystemUtils.getStringForUser(sContext.getContentResolver(), SECURE_SETTINGS_BLUETOOTH_ADDRESS, SystemUtils.getCurrentUser());
        }
    }

    static String toSecureString(BleNetDevice device) {
        if (device == null) {
            return "null";
        }
        return "[" + CommonUtils.toSecureStringMAC(device.getBleMac()) + " " + toSecureStringDeviceID(device.getDeviceId()) + "]";
    }

    static String toSecureString(ConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            return "null";
        }
        return "[" + CommonUtils.toSecureStringMAC(connectionInfo.getPeerMac()) + " " + toSecureStringDeviceID(connectionInfo.getPeerDeviceID()) + "]";
    }

    static String toSecureString(IConnection connection) {
        if (connection == null) {
            return "null";
        }
        return "[" + CommonUtils.toSecureStringMAC(connection.getPeerMac()) + " " + toSecureStringDeviceID(connection.getPeerDeviceID()) + "]";
    }

    /**
     * Masks the id through CommonUtils. When the masked form is the literal "unknow", the id
     * passed in is returned unchanged.
     */
    private static String toSecureStringDeviceID(String deviceId) {
        String secureId = CommonUtils.toSecureStringDeviceID(deviceId);
        if (!"unknow".equals(secureId)) {
            return secureId;
        }
        return deviceId;
    }

    /**
     * Static and shared by all callers; BleNetManager sets it each time it constructs an instance.
     */
    static void setContext(Context context) {
        sContext = context;
    }

    static Context getContext() {
        return sContext;
    }
}
