package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.HealthDiscoverInfo;

/**
 * Devices a measure kit finds, and the end of its discovery.
 */
public interface HealthDiscoveryCallback {
    void onDeviceFound(HealthDiscoverInfo healthDiscoverInfo);

    void onDiscoverResult(int result, String info);
}
