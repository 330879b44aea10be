package com.hihonor.hwddmp.blenet;

import android.os.Bundle;

/**
 * Told how a BLE net connect to a device ended.
 */
public interface IBleConnectCallback {
    void onConnected(String bleMac, Bundle peerInfo);

    void onConnectFailed(String bleMac, int reason);
}
