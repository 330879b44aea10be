package com.hihonor.hwddmp.blenet;

import android.os.Bundle;

/**
 * Told when a BLE net device comes and goes, with its MAC and information.
 */
public interface IBleDeviceListener {
    void onDeviceConnected(String peerMac, Bundle peerInfo);

    void onDeviceDisconnected(String peerMac, Bundle peerInfo);
}
