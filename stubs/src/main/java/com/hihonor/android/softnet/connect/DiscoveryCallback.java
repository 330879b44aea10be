/*
 * Stand-in for the vendor soft-network framework's DiscoveryCallback.
 */
package com.hihonor.android.softnet.connect;

public interface DiscoveryCallback {
    void onDeviceFound(DeviceDesc deviceDesc);

    void onDeviceLost(DeviceDesc deviceDesc);
}
