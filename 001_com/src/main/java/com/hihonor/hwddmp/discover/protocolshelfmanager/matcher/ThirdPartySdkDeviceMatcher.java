/*
 * Forwards DeviceInfo objects reported by third-party SDK discovery to the
 * ThirdPartySubscriptionsManager's subscriptions, matching on product id. Each device is processed
 * on a cached thread pool. A device without a product id is dropped. A subscription with an empty
 * product id receives every device, and any other subscription receives only an exact match.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.matcher;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.ThirdPartySubscriptionsManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 三方SDK匹配处理类
 *
 */
public class ThirdPartySdkDeviceMatcher {

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "ThirdPartySdkDeviceMatcher";

    private static final String TAG = "MagicLink";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]",
            MODULE, SUB_MODULE, CLASS);

    private final ThirdPartySubscriptionsManager mSubscriptionsManager;

    /**
     * The cached pool reuses idle threads and otherwise starts new ones, so different devices may
     * be processed and delivered to callbacks concurrently.
     */
    private final ExecutorService exec = Executors.newCachedThreadPool();

    public ThirdPartySdkDeviceMatcher(
        @NonNull final ThirdPartySubscriptionsManager matcher) {
        mSubscriptionsManager = matcher;
    }


    public void matchDevice(@NonNull final DeviceInfo deviceInfo) {
        exec.execute(() -> processDevice(deviceInfo));
    }

    private void processDevice(DeviceInfo deviceInfo) {
        final String deviceProductId = deviceInfo.getProductId();
        // A device with no product id could match only the catch-all subscriptions, but it is
        // dropped before any subscription is checked.
        if (TextUtils.isEmpty(deviceProductId)) {
            return;
        }
        final Iterator<Subscription> iterator = mSubscriptionsManager
            .getAllSubscriptions().iterator();
        // The subscription list is read anew for each device, and callbacks run in iteration order
        // on this pool thread.
        while (iterator.hasNext()) {
            final Subscription subscription = iterator.next();
            final String confProductId = subscription.getSubscribeInfo().getProductId();
            LogUtil.d(TAG, String.format("%s matchDevice: subscribe product id %s", LOG_TITLE, confProductId));
            LogUtil.d(TAG, String.format("%s matchDevice: device product id: %s", LOG_TITLE, deviceProductId));
            if (TextUtils.isEmpty(confProductId)) {
                LogUtil.d(TAG, String.format("%s matchDevice: product id null", LOG_TITLE));
                subscription.getCallback().onDeviceFound(deviceInfo);
            } else if (confProductId.equals(deviceProductId)) {
                subscription.getCallback().onDeviceFound(deviceInfo);
            }
        }
    }

}
