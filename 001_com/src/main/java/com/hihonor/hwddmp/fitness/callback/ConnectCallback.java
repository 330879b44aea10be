package com.hihonor.hwddmp.fitness.callback;

/**
 * Connection state changes of a fitness device.
 */
public interface ConnectCallback {
    void onStatusChanged(int status);
}
