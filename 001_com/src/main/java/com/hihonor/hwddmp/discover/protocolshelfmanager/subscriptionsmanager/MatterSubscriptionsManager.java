/*
 * Tracks Matter discovery subscriptions by ID and lets each registered subscription carry one
 * NsdManager.DiscoveryListener for mDNS discovery. Two concurrent maps hold the state: one from ID
 * to Subscription, and one from Subscription object to listener. The three mDNS listener methods
 * first resolve the ID through the subscription map, so a listener can be attached, read or
 * removed only while its subscription is registered; removeMdnsCallback therefore has to run
 * before removeSubscription. Re-adding an existing ID swaps in a new Subscription and carries any
 * attached listener over to it.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager;

import android.net.nsd.NsdManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class MatterSubscriptionsManager implements ISubscriptionsManager {

    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "MatterSubscriptionsManager";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE,
            SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE,
            "%s: %s, ERRNO=%s");

    /**
     * Primary registry keyed by subscription ID; getProductID looks up the same keys using an mDNS
     * hostname.
     */
    private final ConcurrentHashMap<String, Subscription> mSubscriptionsMap = new ConcurrentHashMap<>();

    /**
     * Holds at most one listener per Subscription object; a later addMdnsCallback for the same
     * subscription replaces the earlier listener.
     */
    private final ConcurrentHashMap<Subscription, NsdManager.DiscoveryListener> mMdnsDiscoveryCallback = new ConcurrentHashMap<>();

    public boolean addMdnsCallback(String subscriptionID, NsdManager.DiscoveryListener callback) {
        if (TextUtils.isEmpty(subscriptionID) || callback == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "addMdnsCallback",
                    "Illegal Parameters",
                    31900001));
            return false;
        }

        // A missing ID is rejected here, so a listener can never be stored for a subscription that
        // is not registered.
        if (!mSubscriptionsMap.containsKey(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "addMdnsCallback",
                    "subscription may not added or already removed",
                    31901006));
            return false;
        }

        Subscription subscription = mSubscriptionsMap.get(subscriptionID);
        // Another thread may remove the ID between containsKey and get, so the lookup can still
        // come back null.
        if (subscription == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "addMdnsCallback",
                    "subscription is null",
                    31900002));
            return false;
        }

        mMdnsDiscoveryCallback.put(subscription, callback);

        return true;
    }

    @Override
    public boolean addSubscription(@NonNull String subscriptionID, @NonNull SubscribeInfo subscribeInfo,
                                   @NonNull InnerDiscoveryCallback discoveryCallback) {
        if (TextUtils.isEmpty(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "addSubscription",
                    "Illegal Parameters",
                    31900001));
            throw new IllegalArgumentException(CLASS + ": addSubscription: Illegal parameters exception");
        }
        long createTime = getCurrentTime();
        Subscription subscription = new Subscription(subscriptionID, subscribeInfo, discoveryCallback, createTime);
        // An existing ID is replaced with a new Subscription and a new createTime. A listener
        // attached to the old object is moved over to the new one.
        Subscription oldSubscription = mSubscriptionsMap.put(subscriptionID, subscription);
        if (oldSubscription != null) {
            // Removing the old key, rather than only copying its value, keeps the replaced
            // Subscription from staying in the listener map.
            NsdManager.DiscoveryListener oldListener = mMdnsDiscoveryCallback.remove(oldSubscription);
            if (oldListener != null) {
                mMdnsDiscoveryCallback.put(subscription, oldListener);
            }
        }
        return true;
    }

    @Override
    public Collection<Subscription> getAllSubscriptions() {
        // Returns the map's live values view, so later adds and removes show through to the
        // caller's collection.
        return mSubscriptionsMap.values();
    }

    @VisibleForTesting
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public NsdManager.DiscoveryListener getMdnsCallback(String subscriptionID) {

        if (TextUtils.isEmpty(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "getMdnsCallback",
                    "Illegal Parameters",
                    31900001));
            return null;
        }

        if (!mSubscriptionsMap.containsKey(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "getMdnsCallback",
                    "subscription may not added or already removed",
                    31901006));
            return null;
        }

        Subscription subscription = mSubscriptionsMap.get(subscriptionID);
        if (subscription == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "getMdnsCallback",
                    "subscription is null",
                    31900002));
            return null;
        }

        // Null when the subscription is registered but no listener was attached to it.
        return mMdnsDiscoveryCallback.get(subscription);
    }

    /**
     * Treats hostname as a subscription ID and returns that subscription's product ID only when
     * port equals its subscribe ID; every other case yields an empty string, never null. Example:
     * hostname "tv1" registered with subscribe ID 5 gives the product ID for port 5 and "" for
     * port 6.
     */
    @Override
    @NonNull
    public String getProductID(@NonNull String hostname, int port) {
        if (TextUtils.isEmpty(hostname)) {
            return "";
        }

        Subscription subscription = mSubscriptionsMap.get(hostname);
        if (subscription == null) {
            return "";
        }

        if (port != subscription.getSubscribeId()) {
            return "";
        }

        return subscription.getSubscribeInfo().getProductId();
    }

    @Override
    public Subscription getSubscription(@NonNull String subscriptionID) {
        return mSubscriptionsMap.get(subscriptionID);
    }

    public boolean removeMdnsCallback(String subscriptionID) {

        if (TextUtils.isEmpty(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "removeMdnsCallback",
                    "Illegal Parameters",
                    31900001));
            return false;
        }

        if (!mSubscriptionsMap.containsKey(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "removeMdnsCallback",
                    "subscription may not added or already removed",
                    31901006));
            return false;
        }

        Subscription subscription = mSubscriptionsMap.get(subscriptionID);
        if (subscription == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "removeMdnsCallback",
                    "subscription is null",
                    31900002));
            return false;
        }

        // Drops only the listener; the subscription itself stays registered.
        mMdnsDiscoveryCallback.remove(subscription);
        return true;
    }

    @Override
    public boolean removeSubscription(@NonNull String subscriptionID, int subscribeID) {
        if (TextUtils.isEmpty(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "removeSubscription",
                    "Illegal Parameters",
                    31900001));
            throw new IllegalArgumentException(CLASS + ": removeSubscription: Illegal parameters exception");
        }

        // Clears only the ID entry, after which the mDNS methods reject this ID, so any listener
        // must be removed with removeMdnsCallback beforehand. An unknown ID still returns true.
        mSubscriptionsMap.remove(subscriptionID);
        return true;
    }
}
