package com.hihonor.hwddmp.authmanager.bluetooth;

/**
 * Receives the bytes of one module that come in over Bluetooth auth connections.
 */
public interface DataListener {
    void onDataReceived(long seq, byte[] data, String deviceId);
}
