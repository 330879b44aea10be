/*
 * A singleton front end that queues protocol-shelf discovery starts on a thread pool and forwards
 * starts and stops to a single DiscoveryBusinessProcessor. startDiscovery only validates its
 * arguments and queues the start; the queued task later reports success or failure through the
 * callback. Each queued start is tracked by a "module:subscribeId" key in mPendingStarts, so a
 * stop that arrives before the task runs cancels the start instead of calling the processor. Every
 * start run and every stop call happens while holding that set's lock.
 */
package com.hihonor.hwddmp.discover;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.protocolshelfmanager.DiscoveryBusinessProcessor;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum ProtocolShelfDiscovery {
    INSTANCE;

    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = ProtocolShelfDiscovery.class.getSimpleName();

    private static final String LOG_TITLE
        = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    /**
     * The inner "%s: %s, ERRNO=%s" is passed as an argument so its placeholders survive the first
     * format; e.g. the argument check logs "[Discovery][ProtocolShelf][ProtocolShelfDiscovery]
     * startDiscovery: Illegal Argument, ERRNO=31900001".
     */
    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private final ExecutorService exec = Executors.newCachedThreadPool();

    /**
     * Starts queued but not yet run, keyed by module and subscribe id. Guarded by itself.
     */
    private final Set<String> mPendingStarts = new HashSet<>();

    private DiscoveryBusinessProcessor mDiscoveryBusinessProcessor;

    /**
     * Runs once when the enum constant is created, so all callers share the one processor
     * instance.
     */
    ProtocolShelfDiscovery() {
        init();
    }

    public static ProtocolShelfDiscovery getInstance() {
        return INSTANCE;
    }

    private void init() {
        mDiscoveryBusinessProcessor = new DiscoveryBusinessProcessor();
    }

    private void doStartDiscovery(String module, SubscribeInfo subscribeInfo,
        InnerDiscoveryCallback callback) {
        LogUtil.i(TAG, String.format("%s startDiscovery: start! module: %s, id: %s",
            LOG_TITLE, module, subscribeInfo.getSubscribeId()));
        try {
            int startResult = mDiscoveryBusinessProcessor
                .startDiscovery(module, subscribeInfo, callback);
            // A result of 2 ends the start without any callback, unlike 0, which reports success,
            // and any other value, which reports failure.
            if (startResult == 2) {
                return;
            }
            if (startResult != 0) {
                LogUtil.e(TAG, String.format(TEMPLATE, "startDiscovery", String.format("failed, module: %s, id: %s",
                    module, subscribeInfo.getSubscribeId()), startResult));
                callback.onDiscoverFailed(subscribeInfo.getSubscribeId(),
                    String.format("ERROR: %s", startResult));
                return;
            }
            LogUtil.i(TAG, String.format("%s, startDiscovery: success, module: %s, id: %s",
                LOG_TITLE, module, subscribeInfo.getSubscribeId()));
            callback.onDiscoverySuccess(subscribeInfo.getSubscribeId());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, String.format(TEMPLATE, "startDiscovery",
                "catch Illegal Argument Exception, reason: " + e.toString(),
                31900001));
            // Argument errors thrown by the processor are reported as a discovery failure carrying
            // the exception message instead of escaping on the executor thread.
            callback.onDiscoverFailed(subscribeInfo.getSubscribeId(), e.getMessage());
        }
    }

    private void startDiscoveryTask(@NonNull String module, @NonNull SubscribeInfo subscribeInfo,
        @NonNull InnerDiscoveryCallback callback) {
        // Starting the same module and id twice before the first task runs leaves one key in the
        // set; the first task removes it and runs, the second finds nothing and skips, so only one
        // start happens.
        String key = module + ":" + subscribeInfo.getSubscribeId();
        synchronized (mPendingStarts) {
            mPendingStarts.add(key);
        }
        exec.execute(() -> {
            // doStartDiscovery runs inside this lock, so queued starts execute one at a time, and
            // a stopDiscovery waits until any running start has finished.
            synchronized (mPendingStarts) {
                if (mPendingStarts.remove(key)) {
                    doStartDiscovery(module, subscribeInfo, callback);
                }
            }
        });
    }

    /**
     * 设备发现
     *
     * @param module 模块
     * @param subscribeInfo subscribeInfo
     * @param callback 回调
     * @return 是否启动成功
     */
    public int startDiscovery(
        String module,
        SubscribeInfo subscribeInfo,
        InnerDiscoveryCallback callback
    ) {
        if ((TextUtils.isEmpty(module) || subscribeInfo == null || callback == null)) {
            LogUtil.e(TAG, String.format(TEMPLATE,
                "startDiscovery", "Illegal Argument", 31900001));
            return 31900001;
        }
        LogUtil.i(TAG,
            String.format("%s startDiscovery: module: %s, id: %s",
                LOG_TITLE, module, subscribeInfo.getSubscribeId()));
        startDiscoveryTask(module, subscribeInfo, callback);
        // 0 only means the start was queued; the real outcome arrives later through
        // onDiscoverySuccess or onDiscoverFailed.
        return 0;
    }

    /**
     * 停止设备发现
     *
     * @param module 模块
     * @param subscribeId subscribeId
     * @return 是否停止成功
     */
    public int stopDiscovery(String module, int subscribeId) {
        if (TextUtils.isEmpty(module)) {
            LogUtil.e(TAG, String.format(TEMPLATE, "stopDiscovery", "Illegal Argument",
                31900001));
            return 31900001;
        }
        LogUtil.i(TAG, String.format("%s stopDiscovery: module: %s, id: %s",
            LOG_TITLE, module, subscribeId));
        try {
            synchronized (mPendingStarts) {
                // A key that is still pending means its task has not run; removing it turns that
                // task into a no-op, so the stop succeeds without the processor ever seeing the
                // start.
                if (mPendingStarts.remove(module + ":" + subscribeId)) {
                    return 0;
                }
                return mDiscoveryBusinessProcessor.stopDiscovery(module, subscribeId);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, String.format(TEMPLATE, "stopDiscovery", "catch Illegal Argument Exception",
                31900001));
            return 31900001;
        }
    }
}
