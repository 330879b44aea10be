/*
 * Delivers each discovered device to the callbacks of matching third-party subscriptions without
 * blocking the caller. matchDevice queues the work on a cached thread pool. The worker reads the
 * device's product id and walks every subscription held by the shared subscriptions manager,
 * notifying those whose subscribed product id is empty or equal to the device's. Callbacks
 * therefore run on pool threads, and matches for different devices can run at the same time.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.ThirdPartySubscriptionsManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThirdPartySdkDeviceMatcher {
    private static final String MODULE = "Discovery";
    private static final String SUB_MODULE = "ProtocolShelf";
    private static final String CLASS = "ThirdPartySdkDeviceMatcher";
    private static final String LOG_TITLE = String.format(
        "[%s][%s][%s]",
        MODULE,
        SUB_MODULE,
        CLASS
    );
    private static final String TAG = "MagicLink";

    private final ThirdPartySubscriptionsManager mSubscriptionsManager;

    /**
     * A cached pool reuses an idle thread or starts a new one for each matchDevice call, so calls
     * never queue behind each other and the order of callbacks across devices is not fixed.
     */
    private final ExecutorService exec = Executors.newCachedThreadPool();

    ThirdPartySdkDeviceMatcher(@NonNull ThirdPartySubscriptionsManager subscriptionsManager) {
        this.mSubscriptionsManager = subscriptionsManager;
    }

    private void matchDeviceOnWorker(DeviceInfo deviceInfo) {
        String deviceProductId = deviceInfo.getProductId();
        // A device with no product id reaches no subscription, not even the wildcard ones below.
        if (TextUtils.isEmpty(deviceProductId)) {
            return;
        }
        for (Subscription subscription : mSubscriptionsManager.getAllSubscriptions()) {
            String subscribedProductId = subscription.getSubscribeInfo().getProductId();
            LogUtil.d(TAG, String.format("%s matchDevice: subscribe product id %s", LOG_TITLE, subscribedProductId));
            LogUtil.d(TAG, String.format("%s matchDevice: device product id: %s", LOG_TITLE, deviceProductId));
            // An empty subscribed product id acts as a wildcard and receives every device that has
            // a product id. Otherwise the comparison is exact and case-sensitive.
            if (TextUtils.isEmpty(subscribedProductId)) {
                LogUtil.d(TAG, String.format("%s matchDevice: product id null", LOG_TITLE));
                subscription.getCallback().onDeviceFound(deviceInfo);
            } else if (subscribedProductId.equals(deviceProductId)) {
                subscription.getCallback().onDeviceFound(deviceInfo);
            }
        }
    }

    public void matchDevice(@NonNull DeviceInfo deviceInfo) {
        exec.execute(() -> matchDeviceOnWorker(deviceInfo));
    }

}
