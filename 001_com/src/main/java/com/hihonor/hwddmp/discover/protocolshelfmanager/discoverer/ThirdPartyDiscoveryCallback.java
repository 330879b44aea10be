/*
 * Connects a protocol-shelf discovery handler to third-party subscriptions. Found devices go to a
 * ThirdPartySdkDeviceMatcher built over the given subscriptions manager, while success and failure
 * statuses are forwarded unchanged to the single InnerDiscoveryCallback given at construction.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matcher.ThirdPartySdkDeviceMatcher;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.ThirdPartySubscriptionsManager;
import com.hihonor.hwddmp.protocolshelf.ShelfDiscoveryCallback;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * {@link ShelfDiscoveryCallback} implementation for third party discover handler
 */
class ThirdPartyDiscoveryCallback implements ShelfDiscoveryCallback {
    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";
    private static final String SUB_MODULE = "ProtocolShelf";
    private static final String CLASS = "ThreePartyDiscoveryCallback";

    /**
     * Built once at class load as "[Discovery][ProtocolShelf][ThreePartyDiscoveryCallback]";
     * TEMPLATE prefixes it to a pattern that still has three %s slots to fill.
     */
    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);
    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private final ThirdPartySdkDeviceMatcher mThirdPartySdkDeviceMatcher;

    private final InnerDiscoveryCallback mInnerDiscoveryCallback;

    /**
     * Constructor
     *
     * @param thirdPartySubscriptionsManager thirdPartySubscriptionsManager
     * @param callback callback
     */
    ThirdPartyDiscoveryCallback(
            @NonNull ThirdPartySubscriptionsManager thirdPartySubscriptionsManager,
            @NonNull InnerDiscoveryCallback callback) {
        LogUtil.i(TAG, LOG_TITLE + "create ThirdPartyDiscoveryCallback, InnerCallback: " + callback,
                ", self: " + this);
        mInnerDiscoveryCallback = callback;
        // Each instance builds its own matcher, but all of them read the subscriptions manager
        // they are given, so what the matcher reports depends on that manager's current
        // subscriptions.
        mThirdPartySdkDeviceMatcher = new ThirdPartySdkDeviceMatcher(thirdPartySubscriptionsManager);
    }

    @Override
    public void onDeviceFound(DeviceInfo device) {
        // Null devices are dropped; the matcher decides which subscriptions are told about a
        // device.
        if (device == null) {
            return;
        }
        mThirdPartySdkDeviceMatcher.matchDevice(device);
    }

    @Override
    public void onDiscoverFailed(int errorCode, String message) {
        LogUtil.i(TAG, String.format("%s onDiscoverFailed", LOG_TITLE));
        mInnerDiscoveryCallback.onDiscoverFailed(errorCode, message);
    }

    @Override
    public void onDiscoverSuccess(int status) {
        LogUtil.i(TAG, String.format("%s onDiscoverSuccess", LOG_TITLE));
        // The success status goes on unchanged to the inner callback's onDiscoverySuccess.
        mInnerDiscoveryCallback.onDiscoverySuccess(status);
    }
}
