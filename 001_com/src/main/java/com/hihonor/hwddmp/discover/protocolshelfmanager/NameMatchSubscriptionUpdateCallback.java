/*
 * Connects NameMatchSubscriptionsManager to DeviceDiscoveryByName: when the manager reports that
 * all its subscriptions were cleared, this callback stops the name-matching scan.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.NameMatchSubscriptionsManager;

class NameMatchSubscriptionUpdateCallback
    implements NameMatchSubscriptionsManager.ISubscriptionUpdateCallback {
    private final DeviceDiscoveryByName mDeviceDiscoveryByName;

    public NameMatchSubscriptionUpdateCallback(
        @NonNull DeviceDiscoveryByName deviceDiscoveryByName) {
        mDeviceDiscoveryByName = deviceDiscoveryByName;
    }

    @Override
    public void onSubscriptionsCleared() {
        mDeviceDiscoveryByName.stopScan();
    }
}
