package com.hihonor.hwddmp.blenet;

/**
 * Takes the BLE net messages of one type from a device.
 */
interface IBleDataCallback {
    void onDataUpdate(BleNetDevice device, byte[] data);
}
