package com.hihonor.hwddmp.discover;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the devices that UniBrApi's classic Bluetooth (BR) discovery finds.
 */
public interface IUniBrScanCallback {
    /**
     * @param device a device found by the BR inquiry
     */
    void onDeviceFound(BluetoothDevice device);
}
