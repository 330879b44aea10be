package com.hihonor.hwddmp.authmanager.bluetooth;

/**
 * Outcome of sending bytes over a Bluetooth auth connection.
 */
public interface SendListener {
    void onSuccess();

    void onFailure(int reason);
}
