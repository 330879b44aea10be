package com.hihonor.hwddmp.discover;

/**
 * In-process discovery callback of the discovery managers; DiscoverService relays it to the
 * caller's IDiscoveryCallback.
 */
public interface InnerDiscoveryCallback {
    /**
     * A device was found.
     *
     * @param deviceInfo the device
     */
    void onDeviceFound(DeviceInfo deviceInfo);

    /**
     * The discovery could not start or broke off.
     *
     * @param subscribeId id of the subscription
     * @param failReason error code or reason
     */
    void onDiscoverFailed(int subscribeId, String failReason);

    /**
     * The discovery started.
     *
     * @param subscribeId id of the subscription
     */
    void onDiscoverySuccess(int subscribeId);
}
