/*
 * Tells whether a Bluetooth device, given by its address, is bonded, and removes the bond through
 * BluetoothUtils when it is.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.bluetooth.BluetoothUtils;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Pairing state of a Bluetooth device given by its address.
 */
public final class BtDeviceUtils {
    private static final String TAG = "BtDeviceUtils";

    private BtDeviceUtils() {
    }

    private static BluetoothDevice getDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns null when there is no adapter, the address is empty, or checkBluetoothAddress
        // rejects it, so callers never reach getRemoteDevice with a bad address.
        if (adapter == null || TextUtils.isEmpty(mac) || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        return adapter.getRemoteDevice(mac);
    }

    public static boolean isPaired(String mac) {
        BluetoothDevice device = getDevice(mac);
        try {
            return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (SecurityException e) {
            LogUtil.e(TAG, "isPaired: " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes the pairing when there is one.
     *
     * @return whether the device is unpaired now
     */
    public static boolean unpair(String mac) {
        // With no bond to remove, this reports success without calling removeBond.
        if (!isPaired(mac)) {
            return true;
        }
        return BluetoothUtils.removeBond(getDevice(mac));
    }
}
