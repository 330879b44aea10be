/*
 * Receives protocol shelf discovery events for third-party subscriptions. Found devices go to a
 * ThirdPartySdkDeviceMatcher built over the subscriptions manager, which decides who receives
 * them. Start success and failure are logged and forwarded to InnerDiscoveryCallback, with success
 * mapped to onDiscoverySuccess.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.ThirdPartySubscriptionsManager;
import com.hihonor.hwddmp.protocolshelf.ShelfDiscoveryCallback;
import com.hihonor.hwddmp.utils.LogUtil;

class ThirdPartyDiscoveryCallback implements ShelfDiscoveryCallback {
    private static final String CLASS = "ThreePartyDiscoveryCallback";

    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    /**
     * Formats to "[Discovery][ProtocolShelf][ThreePartyDiscoveryCallback]" and prefixes every log
     * line from this class.
     */
    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE,
        CLASS);

    /**
     * Leaves three %s placeholders for a later String.format call.
     */
    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private final InnerDiscoveryCallback mInnerDiscoveryCallback;

    private final ThirdPartySdkDeviceMatcher mThirdPartySdkDeviceMatcher;

    ThirdPartyDiscoveryCallback(@NonNull ThirdPartySubscriptionsManager subscriptionsManager,
        @NonNull InnerDiscoveryCallback innerDiscoveryCallback) {
        LogUtil.i(TAG,
            LOG_TITLE + "create ThirdPartyDiscoveryCallback, InnerCallback: "
                + innerDiscoveryCallback, ", self: " + this);
        mInnerDiscoveryCallback = innerDiscoveryCallback;
        // Each callback instance gets its own matcher, but it reads the shared subscriptions
        // manager.
        mThirdPartySdkDeviceMatcher = new ThirdPartySdkDeviceMatcher(subscriptionsManager);
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        // Null devices are dropped before matching.
        if (deviceInfo == null) {
            return;
        }
        mThirdPartySdkDeviceMatcher.matchDevice(deviceInfo);
    }

    @Override
    public void onDiscoverFailed(int subscribeId, String detail) {
        LogUtil.i(TAG, String.format("%s onDiscoverFailed", LOG_TITLE));
        // Failures pass through unchanged with the same subscribe id and detail text.
        mInnerDiscoveryCallback.onDiscoverFailed(subscribeId, detail);
    }

    @Override
    public void onDiscoverSuccess(int subscribeId) {
        LogUtil.i(TAG, String.format("%s onDiscoverSuccess", LOG_TITLE));
        mInnerDiscoveryCallback.onDiscoverySuccess(subscribeId);
    }
}
