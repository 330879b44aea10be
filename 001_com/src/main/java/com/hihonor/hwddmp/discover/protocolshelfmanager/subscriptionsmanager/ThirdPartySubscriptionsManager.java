/*
 * Keeps third-party subscriptions in a concurrent map keyed by subscription ID, with no expiry,
 * timer or mDNS listener state. Entries stay until removeSubscription drops them or a later add
 * with the same ID replaces them. getProductID always answers with an empty string, so hostname
 * and port matching yields nothing for this manager.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class ThirdPartySubscriptionsManager implements ISubscriptionsManager {

    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "ThreePartySubscriptionsManager";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE,
            SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE,
            "%s: %s, ERRNO=%s");


    private final ConcurrentHashMap<String, Subscription> mSubscriptionsMap = new ConcurrentHashMap<>();

    @Override
    public synchronized boolean addSubscription(@NonNull String subscriptionID, @NonNull SubscribeInfo subscribeInfo,
                                                @NonNull InnerDiscoveryCallback discoveryCallback)
            throws IllegalArgumentException {
        // All three arguments are checked at run time despite @NonNull, since the annotation does
        // not stop a caller from passing null; any failure throws rather than returning false.
        if (TextUtils.isEmpty(subscriptionID) || subscribeInfo == null || discoveryCallback == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "addSubscription",
                    "Illegal Parameters",
                    31900001));
            throw new IllegalArgumentException(CLASS + ": addSubscription: Illegal parameters exception");
        }
        long createTime = getCurrentTime();
        Subscription subscription = new Subscription(subscriptionID, subscribeInfo, discoveryCallback, createTime);
        // Replaces any entry with the same ID outright, with a new createTime.
        mSubscriptionsMap.put(subscriptionID, subscription);
        return true;
    }

    @Override
    public Collection<Subscription> getAllSubscriptions() {
        // Not synchronized; the concurrent map's live values view is returned directly and
        // reflects later changes.
        return mSubscriptionsMap.values();
    }

    @VisibleForTesting
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    @NonNull
    public String getProductID(@NonNull String hostname, int port) {
        // Ignores both arguments and never returns null.
        return "";
    }

    @Override
    public synchronized Subscription getSubscription(@NonNull String subscriptionID) {
        return mSubscriptionsMap.get(subscriptionID);
    }

    @Override
    public synchronized boolean removeSubscription(@NonNull String subscriptionID, int subscribeID) {
        if (TextUtils.isEmpty(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "removeSubscription",
                    "Illegal Parameters",
                    31900001));
            throw new IllegalArgumentException(CLASS + ": removeSubscription: Illegal parameters exception");
        }
        // Removing an unknown ID does nothing and still returns true.
        mSubscriptionsMap.remove(subscriptionID);
        return true;
    }
}
