/*
 * Provides helpers for the BLE layer: finding the local Bluetooth address, and producing masked
 * forms of device addresses and ids for logs. getBtAddress tries the adapter first and then falls
 * back to secure settings read through SystemUtils. That fallback needs a Context stored earlier
 * with setContext.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.hihonor.hwddmp.utils.BtPermissionUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

class Utils {
  private static final String TAG = "bleconn";

  /**
   * Secure settings keys for the stored address and its validity flag; a zero or missing flag
   * means the stored address is ignored.
   */
  private static final String SECURE_SETTINGS_BLUETOOTH_ADDRESS = "bluetooth_address";
  private static final String SECURE_SETTINGS_BLUETOOTH_ADDR_VALID = "bluetooth_addr_valid";

  /**
   * Shared by all callers; null until setContext is called.
   */
  private static Context sContext;

  @SuppressLint("HardwareIds")
  static String getBtAddress(BluetoothAdapter bluetoothAdapter) {
    String address = null;

    // bluetoothAdapter.getAddress() returns "02:00:00:00:00:00" from api23
    if (BtPermissionUtils.checkConnectPermission()) {
      // permission granted
      // try get mac via bluetoothAdapter.getAddress first
      // may return 02:00:00:00:00:00 or null or exception
      if (bluetoothAdapter != null) {
        try {
          // requires BLUETOOTH_CONNECT permission on Android31
          address = bluetoothAdapter.getAddress();
        }
        // BluetoothAdapter getAddress may cause SecurityException
        catch (Exception e) {
          Log.e(TAG, "error in getAddress " + e.getLocalizedMessage());
        }
      } 
    }

    if (address != null && !address.isEmpty() && !address.equals("02:00:00:00:00:00")) {
      return address;
    }

    // fall back to the address stored in secure settings
    address = getBtAddressViaReflection();
    return address;
  }

  /**
   * Returns null when no Context was set or when the validity flag is 0, which is also the default
   * when the flag is unset; both reads are made for the current user.
   */
  private static String getBtAddressViaReflection() {
    Log.d(TAG, "Loading stored name and address");
    Context context = getContext();
    if (context == null) {
      Log.w(TAG, "cannot get context!");
      return null;
    }
    int validity =
        SystemUtils.getIntForUser(
            context.getContentResolver(),
            SECURE_SETTINGS_BLUETOOTH_ADDR_VALID,
            0 /*default value */,
            SystemUtils.getCurrentUser());
    if (validity != 0) {
      return SystemUtils.getStringForUser(
          getContext().getContentResolver(),
          SECURE_SETTINGS_BLUETOOTH_ADDRESS,
          SystemUtils.getCurrentUser());
    } else {
      Log.d(TAG, "invalid bluetooth name and address stored");
    }
    return null;
  }

  static Context getContext() {
    return sContext;
  }

  static void setContext(Context context) {
    sContext = context;
  }

  /**
   * A null device is masked as an empty address instead of failing.
   */
  static String toSecureString(BluetoothDevice btDevice) {
    String macAddress = "";
    if (btDevice != null) {
      macAddress = btDevice.getAddress();
    }
    return CommonUtils.toSecureStringMAC(macAddress);
  }

  static String toSecureStringDeviceID(String deviceID) {
    String secureStr = CommonUtils.toSecureStringDeviceID(deviceID);
    // keep the original string if it could not be masked
    if (!"unknow".equals(secureStr)) {
      return secureStr;
    } else {
      return deviceID;
    }
  }

  /**
   * Combines the masked address, the device id and the ref value into one bracketed log token; a
   * null device gives "null".
   */
  static String toSecureString(BleDevice device) {
    if (device == null) {
      return "null";
    }
    return "[" + toSecureString(device.getBluetoothDevice()) +
           " " + toSecureStringDeviceID(device.getPeerDeviceID()) +
           " ref=" + device.getRef() + "]";
  }
}
