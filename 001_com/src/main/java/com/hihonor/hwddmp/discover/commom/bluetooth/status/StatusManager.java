/*
 * Lets subscribers receive Bluetooth switch status changes: it owns one CallbackManager holding
 * the subscriptions and one SwitchObserver built around that same manager. Creating a
 * StatusManager starts the observer at once, subscribe and unsubscribe forward to the manager's
 * add and remove, and onDestroy stops the observer.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.status;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.commom.bluetooth.status.observer.SwitchObserver;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * 状态管理类
 */
public class StatusManager {
    private static final String TAG = "MagicLink";

    private static final String SUB_MODULE = "Utils";

    private static final String MODULE = "Discovery";

    private static final String CLASS = "StatusManager";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    /**
     * Declared before mSwitchObserver so it is already set when that field's initializer passes it
     * in; swapping the two declarations would hand the observer null.
     */
    private final CallbackManager mCallbackManager = new CallbackManager();

    private final SwitchObserver mSwitchObserver = new SwitchObserver(this.mCallbackManager);

    /**
     * 构造函数
     */
    public StatusManager() {
        // Observation begins inside the constructor, after both fields are initialized and before
        // any callback can have subscribed.
        this.mSwitchObserver.startObserve();
    }

    /**
     * 订阅状态信息
     *
     * @param statusCallback 状态回调
     * @return result
     */
    public synchronized boolean subscribeStatusInfo(@NonNull StatusCallback statusCallback) {
        if (statusCallback == null) {
            LogUtil.e(TAG, String.format("%s subscribeStatusInfo: statusCallback null", LOG_TITLE));
            return false;
        }
        // Returns whatever the manager reports; a duplicate subscribe still returns true and the
        // callback is stored again.
        boolean result = this.mCallbackManager.addStatusCallback(statusCallback);
        LogUtil.i(TAG, new String[]{String.format("%s subscribeStatusInfo: result %s, ", LOG_TITLE, result) + statusCallback});
        return result;
    }

    /**
     * 取消设置状态信息订阅
     *
     * @param statusCallback 状态回调
     * @return result
     */
    public synchronized boolean unsubscribeStatusInfo(@NonNull StatusCallback statusCallback) {
        if (statusCallback == null) {
            LogUtil.e(TAG, String.format("%s unsubscribeStatusInfo: statusCallback null", LOG_TITLE));
            return false;
        }
        boolean result = this.mCallbackManager.removeStatusCallback(statusCallback);
        LogUtil.i(TAG, new String[]{String.format("%s unsubscribeStatusInfo: result %s, ", LOG_TITLE, result) + statusCallback});
        return result;
    }

    /**
     * 销毁状态信息
     */
    public void onDestroy() {
        LogUtil.e(TAG, String.format("%s onDestroy", LOG_TITLE));
        // Only the observer is stopped; callbacks still subscribed stay in the manager's list.
        this.mSwitchObserver.stopObserve();
    }
}
