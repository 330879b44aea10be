/*
 * Holds name-match subscriptions that expire on their own, each living about 35 seconds from its
 * creation time. Adding a subscription starts a 200 ms repeating timer if none is running; each
 * tick drops expired entries and, once the map is empty, reports onSubscriptionsCleared to the
 * update callback and stops the timer. An update callback must be supplied, through the
 * constructor or once through setSubscriptionUpdateCallback, before add or remove is called, or
 * those throw IllegalStateException. The synchronized methods share the instance lock with the
 * tick's status check, so starting and stopping the timer do not interleave.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class NameMatchSubscriptionsManager implements ISubscriptionsManager {

    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "NameMatchSubscriptionsManager";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE,
            SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE,
            "%s: %s, ERRNO=%s");


    /**
     * Tick period of the expiry timer, used as both the initial delay and the repeat interval.
     */
    private static final int TIMER_MS = 200;

    /**
     * Lifetime of a subscription in milliseconds, measured from createTime; with 200 ms ticks an
     * entry is removed roughly 35.0 to 35.2 seconds after creation.
     */
    private static final int MAX_TIMEOUT_MS = 35 * 1000;

    private final ConcurrentHashMap<String, Subscription> mSubscriptionsMap = new ConcurrentHashMap<>();

    /**
     * mTimer and mTimerTask are created and cleared together, so both are null exactly when no
     * monitoring is running.
     */
    private Timer mTimer;

    private TimerTask mTimerTask;

    private ISubscriptionUpdateCallback mSubscriptionUpdateCallback;

    public NameMatchSubscriptionsManager(ISubscriptionUpdateCallback subscriptionUpdateCallback) {
        mSubscriptionUpdateCallback = subscriptionUpdateCallback;
    }

    public NameMatchSubscriptionsManager() {
    }

    /**
     * Runs on the timer thread after each sweep. Synchronized so that an addSubscription cannot
     * slip in between the empty check and the timer shutdown and be left with no timer. Removals
     * made through removeSubscription are reported here on the next tick, not at the moment of
     * removal.
     */
    private synchronized void checkAndReportSubscriptionStatus() {

        if (mSubscriptionsMap.size() == 0) {
            mSubscriptionUpdateCallback.onSubscriptionsCleared();

            turnOffMonitoringTimer();
        }
    }

    private TimerTask createMonitoringTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                long currentTime = getCurrentTime();
                // The entry-set iterator of ConcurrentHashMap tolerates concurrent adds and
                // removes and supports iter.remove, so the sweep needs no lock.
                Iterator<Map.Entry<String, Subscription>> iter = mSubscriptionsMap.entrySet().iterator();
                Map.Entry<String, Subscription> entry;
                while (iter.hasNext()) {
                    entry = iter.next();
                    // Strictly greater: with createTime 1000, an entry survives at 36000
                    // (difference 35000) and is removed at 36001.
                    if (currentTime - entry.getValue().getCreateTime() > MAX_TIMEOUT_MS) {
                        iter.remove();
                    }
                }
                checkAndReportSubscriptionStatus();
            }
        };
    }

    private void turnOffMonitoringTimer() {
        // Reached from inside the task's own run via checkAndReportSubscriptionStatus;
        // Timer.cancel allows this and lets the current run finish as the last one.
        mTimerTask.cancel();
        mTimerTask = null;
        mTimer.cancel();
        mTimer = null;
    }

    private void turnOnMonitoringTimer() {
        // Guarded so repeated adds while monitoring reuse the running timer instead of starting a
        // second one.
        if (mTimer == null && mTimerTask == null) {
            mTimer = new Timer();
            mTimerTask = createMonitoringTimerTask();
            mTimer.schedule(mTimerTask, TIMER_MS, TIMER_MS);
        }
    }

    @Override
    public synchronized boolean addSubscription(@NonNull String subscriptionID, @NonNull SubscribeInfo subscribeInfo,
                                                @NonNull InnerDiscoveryCallback discoveryCallback)
            throws IllegalStateException, IllegalArgumentException {
        // Checked first, so an uninitialised manager throws IllegalStateException even when the
        // arguments are valid.
        if (mSubscriptionUpdateCallback == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "addSubscription",
                    "Illegal Parameters",
                    -1));
            throw new IllegalStateException(CLASS + ": The object has not been initialized");
        }
        if (TextUtils.isEmpty(subscriptionID) || subscribeInfo == null || discoveryCallback == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "addSubscription",
                    "Illegal Parameters",
                    31900001));
            throw new IllegalArgumentException(CLASS + ": addSubscription: Illegal parameters exception");
        }
        long createTime = getCurrentTime();
        Subscription subscription = new Subscription(subscriptionID, subscribeInfo, discoveryCallback, createTime);
        // A re-added ID replaces the old entry and restarts its 35 second lifetime with the new
        // createTime.
        mSubscriptionsMap.put(subscriptionID, subscription);
        turnOnMonitoringTimer();
        return true;
    }

    @Override
    public synchronized Collection<Subscription> getAllSubscriptions() {
        // The lock covers only fetching the view; the returned live collection keeps changing as
        // the timer expires entries.
        return mSubscriptionsMap.values();
    }

    @VisibleForTesting
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Looks up hostname as a subscription ID and returns the product ID only when port equals that
     * subscription's subscribe ID, otherwise an empty string.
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
    public synchronized Subscription getSubscription(@NonNull String subscriptionID) {
        return mSubscriptionsMap.get(subscriptionID);
    }

    @Override
    public synchronized boolean removeSubscription(@NonNull String subscriptionID, int subscribeID)
            throws IllegalStateException, IllegalArgumentException {
        if (mSubscriptionUpdateCallback == null) {
            throw new IllegalStateException("The object has not been initialized");
        }
        if (TextUtils.isEmpty(subscriptionID)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "removeSubscription",
                    "Illegal Parameters",
                    31900001));
            throw new IllegalArgumentException(CLASS + ": removeSubscription: Illegal parameters exception");
        }
        // Does not stop the timer; if this empties the map, the next tick reports the clear and
        // shuts the timer down.
        mSubscriptionsMap.remove(subscriptionID);
        return true;
    }

    public void setSubscriptionUpdateCallback(ISubscriptionUpdateCallback subscriptionUpdateCallback) throws IllegalStateException {
        // The callback can be set only once; a manager built with the one-argument constructor
        // already has one and rejects this call.
        if (mSubscriptionUpdateCallback != null) {
            throw new IllegalStateException(CLASS + ": The object has been initialized");
        }
        mSubscriptionUpdateCallback = subscriptionUpdateCallback;
    }

    /**
     * Notified each time a sweep finds the map empty, right before the timer is stopped.
     */
    public interface ISubscriptionUpdateCallback {
        void onSubscriptionsCleared();
    }
}
