/*
 * Keeps a list of StatusCallback subscribers and delivers Bluetooth switch status changes to them
 * on one background thread. Adding and removing go through synchronized methods on this instance,
 * and a status change copies the list under that same lock before queuing one dispatch task on the
 * single-thread executor. That dispatch task then queues a separate task per callback, so each
 * callback's onBluetoothSwitchChanged runs later, on the executor thread, one delivery after
 * another.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.status;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.commom.bluetooth.status.constants.SwitchStatusConstants;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 状态回调管理类
 */
public class CallbackManager {
    private static final String TAG = "MagicLink";

    private static final String SUB_MODULE = "Utils";

    private static final String MODULE = "Discovery";

    private static final String CLASS = "CallbackManager";

    /**
     * Prefix for every log line here; it comes out as "[Discovery][Utils][CallbackManager]".
     */
    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    /**
     * Guarded by this instance's monitor: every read or write happens inside a synchronized
     * method. ArrayList allows duplicates, so a callback added twice is stored twice and gets each
     * status twice.
     */
    private final List<StatusCallback> mStatusCallbackList = new ArrayList();

    /**
     * Single-thread pool, so callbacks never run on the caller's thread and deliveries run one at
     * a time in the order they were queued.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();

    /**
     * 构造器
     */
    public CallbackManager() {
    }

    /**
     * Logs the callback's toString, then hands it the status; reached only from tasks queued by
     * reportBluetoothSwitchChanged.
     */
    private static void logAndReportSwitchChanged(StatusCallback statusCallback, SwitchStatusConstants switchStatus) {
        LogUtil.i(TAG, new String[]{String.format("%s reportBluetoothSwitchChanged: ", LOG_TITLE) + statusCallback});
        statusCallback.onBluetoothSwitchChanged(switchStatus);
    }

    /**
     * 添加回调
     *
     * @param statusCallback 状态回调
     * @return result
     */
    public synchronized boolean addStatusCallback(@NonNull StatusCallback statusCallback) {
        // The @NonNull annotation is not enforced at runtime, so a null argument still arrives
        // here and is refused with false instead of being stored.
        if (statusCallback == null) {
            LogUtil.e(TAG, String.format("%s addStatusCallback: statusCallback null", LOG_TITLE));
            return false;
        }
        // Always true for an ArrayList, even when the same callback is already registered.
        boolean result = mStatusCallbackList.add(statusCallback);
        LogUtil.i(TAG, new String[]{String.format("%s addStatusCallback: result %s", LOG_TITLE, result)});
        return result;
    }

    /**
     * 移除回调
     *
     * @param statusCallback 状态回调
     * @return result
     */
    public synchronized boolean removeStatusCallback(@NonNull StatusCallback statusCallback) {
        if (statusCallback == null) {
            LogUtil.e(TAG, String.format("%s removeStatusCallback: statusCallback null", LOG_TITLE));
            return false;
        }
        // Removes only the first entry equal to the argument, so a callback added twice needs two
        // calls; returns false when none matched.
        boolean result = mStatusCallbackList.remove(statusCallback);
        LogUtil.i(TAG, new String[]{String.format("%s removeStatusCallback: result %s", LOG_TITLE, result)});
        return result;
    }

    /**
     * 蓝牙状态变更回调
     *
     * @param switchStatus 状态
     */
    public void onBluetoothSwitchChanged(@NonNull SwitchStatusConstants switchStatus) {
        if (switchStatus == null) {
            LogUtil.e(TAG, String.format("%s onBluetoothSwitchChanged: switchStatus null", LOG_TITLE));
            return;
        }
        // Delivery is asynchronous: this returns once the dispatch task is queued, before any
        // callback has run.
        callbackBluetoothSwitchChanged(switchStatus);
    }

    private synchronized void callbackBluetoothSwitchChanged(@NonNull SwitchStatusConstants switchStatus) {
        if (switchStatus == null) {
            LogUtil.e(TAG, String.format("%s callbackBluetoothSwitchChanged: switchStatus null", LOG_TITLE));
            return;
        }
        LogUtil.i(TAG, new String[]{String.format("%s callbackBluetoothSwitchChanged: switchStatus %s", LOG_TITLE, switchStatus)});
        // Snapshot taken while holding the lock, so the background task walks its own copy; a
        // callback removed after this point still gets this status, and one added after it does
        // not.
        List<StatusCallback> callbacks = new ArrayList();
        callbacks.addAll(this.mStatusCallbackList);
        // With statuses A then B and callbacks 1 and 2, the queue goes [dispatch A, dispatch B],
        // then [dispatch B, A1, A2], then [A1, A2, B1, B2].
        this.exec.execute(() -> dispatchToCallbacks(callbacks, switchStatus));
    }

    private void reportBluetoothSwitchChanged(@NonNull StatusCallback statusCallback, @NonNull SwitchStatusConstants switchStatus) {
        this.exec.execute(() -> logAndReportSwitchChanged(statusCallback, switchStatus));
    }

    /**
     * Runs the per-callback queuing on the calling thread for a list the caller supplies, without
     * the copy and the lock that callbackBluetoothSwitchChanged uses.
     */
    public static void dispatchSwitchStatus(CallbackManager owner, List<StatusCallback> callbacks,
            SwitchStatusConstants switchStatus) {
        owner.dispatchToCallbacks(callbacks, switchStatus);
    }

    private void dispatchToCallbacks(List<StatusCallback> callbacks, SwitchStatusConstants switchStatus) {
        Iterator iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            StatusCallback callback = (StatusCallback) iterator.next();
            // Entries added through addStatusCallback are never null, but a list passed to
            // dispatchSwitchStatus may hold nulls, and those are skipped.
            if (callback == null) {
                continue;
            }
            LogUtil.i(TAG, new String[]{String.format("%s callbackBluetoothSwitchChanged: ", LOG_TITLE) + callback});
            // Each callback gets its own pool task, so a throwing callback does not hold up the
            // others. Tasks run in queue order, so successive status changes reach each callback
            // in order.
            this.reportBluetoothSwitchChanged(callback, switchStatus);
        }
    }
}
