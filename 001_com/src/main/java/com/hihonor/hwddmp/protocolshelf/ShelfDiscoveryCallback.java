package com.hihonor.hwddmp.protocolshelf;

import com.hihonor.hwddmp.discover.DeviceInfo;

/**
 * Discovery callback of the protocol-shelf device managers (third-party SDKs, health devices,
 * printers, controlled devices).
 */
public interface ShelfDiscoveryCallback {
    /**
     * @param deviceInfo a found device
     */
    void onDeviceFound(DeviceInfo deviceInfo);

    /**
     * @param errorCode error code
     * @param message reason of the failure
     */
    void onDiscoverFailed(int errorCode, String message);

    /**
     * @param status status of the started discovery
     */
    void onDiscoverSuccess(int status);
}
