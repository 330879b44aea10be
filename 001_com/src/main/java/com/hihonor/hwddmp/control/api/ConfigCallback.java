package com.hihonor.hwddmp.control.api;

/**
 * Results of a controller's discovery, verification, network configuration and deletion of a
 * device.
 */
public interface ConfigCallback {
    void onDiscoverSuccess();

    void onDiscoveryFail(int code, String reason);

    void onDeviceFound(DiscoverInfo discoverInfo);

    void onVerifySuccess();

    void onVerifyFail(int code, String reason);

    void onConfigSuccess();

    void onConfigFail(int code, String reason);

    void onDeleteSuccess();

    void onDeleteFail(int code, String reason);
}
