/*
 * Starts and stops device discovery through the protocol shelf manager, choosing the shelf type
 * from config by the subscription's product id. A subscription is registered per module before the
 * shelf call and is rolled back if no shelf type is configured or the shelf start fails.
 * stopDiscovery reads the stored subscription before removing it, so its SubscribeInfo can still
 * be used to look up the same shelf type and stop that shelf. The subscriptions manager and shelf
 * manager are either created here or passed to the second constructor.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller.ThirdPartySdkCaller;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.ThirdPartySubscriptionsManager;
import com.hihonor.hwddmp.protocolshelf.ProtocolShelfManager;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

/**
 * Device discovery by three party
 */
public class DeviceDiscoveryByThirdParty {
    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "DeviceDiscoveryByThreeParty";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    /**
     * The three remaining %s slots are filled per call. For example, format(TEMPLATE,
     * "startDiscovery", "Illegal Parameters", 31900001) gives
     * "[Discovery][ProtocolShelf][DeviceDiscoveryByThreeParty] startDiscovery: Illegal Parameters,
     * ERRNO=31900001".
     */
    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private final ThirdPartySubscriptionsManager mSubscriptionsManager;

    private final ThirdPartySdkCaller mThirdPartySdkCaller;

    private final ProtocolShelfManager mProtocolShelfManager;

    public DeviceDiscoveryByThirdParty() {
        mSubscriptionsManager = new ThirdPartySubscriptionsManager();
        mThirdPartySdkCaller = new ThirdPartySdkCaller();
        // The shelf manager is the process-wide instance obtained with the app context.
        mProtocolShelfManager = ProtocolShelfManager.getInstance(SystemUtils.getMyContext());
    }

    /**
     * isDiscovering.
     *
     * @param module module
     * @param subscribeId subscribeId
     * @return boolean
     */
    public boolean isDiscovering(@NonNull String module, int subscribeId) {
        Subscription subscription = mSubscriptionsManager.getSubscription(module);
        if (subscription == null) {
            return false;
        }
        return subscription.getSubscribeId() == subscribeId;
    }

    /**
     * Start to discover device.
     *
     * @param module module.
     * @param subscribeInfo subscribeInfo
     * @param callback DiscoveryCallback
     * @return success or not
     */
    public int startDiscovery(String module, SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback) {
        // Bad arguments throw instead of returning an error code, unlike the failure paths below,
        // which return codes.
        if (TextUtils.isEmpty(module) || subscribeInfo == null || callback == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "startDiscovery", "Illegal Parameters",
                31900001));
            throw new IllegalArgumentException("DeviceDiscoveryByThreeParty: startDiscovery: Illegal parameters exception");
        }

        // The subscription is added before the config lookup, so it is removed again when -1 is
        // returned for a missing shelf type.
        if (!mSubscriptionsManager.addSubscription(module, subscribeInfo, callback)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "startDiscovery", "cannot add subscription",
                31901002));
            return 31901002;
        }

        // The config maps the subscribed product id to a shelf type. An empty or missing mapping
        // ends the call with -1.
        String protocolShelfType =
            ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                .getString(
                    ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, subscribeInfo.getProductId());
        if (TextUtils.isEmpty(protocolShelfType)) {
            removeAddedSubscription(module);
            return -1;
        }

        // The caller's callback is wrapped together with the subscriptions manager, so shelf
        // discovery events reach the caller through that wrapper.
        int startSuccess = mProtocolShelfManager.startDiscovery(protocolShelfType,
            subscribeInfo, new ThirdPartyDiscoveryCallback(mSubscriptionsManager, callback));
        if (startSuccess != 0) {
            LogUtil.e(TAG, String.format(TEMPLATE, "startDiscovery", "startDiscovery not success",
                -1));
            removeAddedSubscription(module);
            return -1;
        }
        LogUtil.i(TAG,
            String.format("%s startDiscovery: module: %s, id: %s, third party SDK discovery success",
                LOG_TITLE,
                module, subscribeInfo.getProductId()));
        // Success returns 2, not 0. Callers that check for 0 would treat a successful start here
        // as a failure.
        return 2;
    }

    /**
     * Stop discover device.
     *
     * @param module module.
     * @param subscribeId subscribeId.
     */
    public int stopDiscovery(String module, int subscribeId) {
        if (TextUtils.isEmpty(module)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "stopDiscovery", "Illegal Parameters",
                31900001));
            throw new IllegalArgumentException("DeviceDiscoveryByThreeParty: stopDiscovery: Illegal parameters exception");
        }
        Subscription subscription = mSubscriptionsManager.getSubscription(module);
        // A module with no subscription counts as already stopped and returns 0 without touching
        // the shelf.
        if (subscription == null) {
            return 0;
        }
        if (!mSubscriptionsManager.removeSubscription(module, subscribeId)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "stopDiscovery", "cannot remove subscription",
                31901003));
            return 31901003;
        }

        // The subscription object was fetched before removal, so its SubscribeInfo is still
        // available even though the manager no longer holds it.
        SubscribeInfo subscribeInfo = subscription.getSubscribeInfo();
        if (subscribeInfo == null) {
            // From here on, every -1 return comes after the subscription is already gone, so a
            // failed shelf stop cannot be retried through this method.
            return -1;
        }
        String protocolShelfType =
            ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                .getString(
                    ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, subscribeInfo.getProductId());
        if (TextUtils.isEmpty(protocolShelfType)) {
            return -1;
        }
        int ret = mProtocolShelfManager.stopDiscovery(protocolShelfType, subscribeInfo);
        if (ret != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Removes whatever subscription is registered for the module, using that subscription's own
     * id, so the caller does not need to know the id.
     */
    private void removeAddedSubscription(String module) {
        Subscription subscription = mSubscriptionsManager.getSubscription(module);
        if (subscription != null) {
            mSubscriptionsManager.removeSubscription(module, subscription.getSubscribeId());
        }
    }

    /**
     * Takes all three collaborators from the caller instead of creating them and fetching the
     * shared shelf manager.
     */
    public DeviceDiscoveryByThirdParty(@NonNull ThirdPartySubscriptionsManager subscriptionsManager,
        @NonNull ThirdPartySdkCaller thirdPartySdkCaller, @NonNull ProtocolShelfManager protocolShelfManager) {
        mSubscriptionsManager = subscriptionsManager;
        mThirdPartySdkCaller = thirdPartySdkCaller;
        mProtocolShelfManager = protocolShelfManager;
    }
}
