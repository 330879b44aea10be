package com.hihonor.hwddmp.servicebus.superbroadcast;

/**
 * Events of the BLE super broadcast: own broadcasts, the scan, and data other devices broadcast.
 */
public interface SuperBroadcastListener {
    void onBroadcastEnabled();

    void onBroadcastEnableFailed(int reason);

    void onBroadcastDisabled();

    void onBroadcastDisableFailed(int reason);

    void onBroadcastFinished();

    void onBroadcastScanEnabled();

    void onBroadcastScanEnableFailed(int reason);

    void onBroadcastScanDisabled();

    void onBroadcastScanDisableFailed(int reason);

    void onDataReceived(String identifyCode, byte seqNum, byte type, byte[] data);
}
