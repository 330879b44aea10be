/*
 * Immutable record of one module's subscription, holding its module name, subscribe request,
 * discovery callback and creation time. getSubscribeId reads through to SubscribeInfo, so it
 * throws NullPointerException when the record was built with a null SubscribeInfo.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager;

import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;

/**
 * One module's discovery subscription: what it looks for, where found devices go, and when it was
 * made (subscriptions expire).
 */
public class Subscription {
    private final String mModuleName;

    private final SubscribeInfo mSubscribeInfo;

    private final InnerDiscoveryCallback mCallback;

    /**
     * Creation time exactly as the caller supplied it. This class does no expiry check itself; the
     * unit and timeout are whatever the code comparing against it uses.
     */
    private final long mCreateTime;

    public Subscription(String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback,
        long createTime) {
        mModuleName = moduleName;
        mSubscribeInfo = subscribeInfo;
        mCallback = callback;
        mCreateTime = createTime;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public SubscribeInfo getSubscribeInfo() {
        return mSubscribeInfo;
    }

    public int getSubscribeId() {
        return mSubscribeInfo.getSubscribeId();
    }

    public InnerDiscoveryCallback getCallback() {
        return mCallback;
    }

    public long getCreateTime() {
        return mCreateTime;
    }
}
