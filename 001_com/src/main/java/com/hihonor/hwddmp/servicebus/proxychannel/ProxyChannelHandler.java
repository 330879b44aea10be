/*
 * Runs all proxy channel work on one daemon thread, so posted tasks run one at a time in the order
 * they were queued, and delayed tasks run on that same thread. Both post methods report a null
 * task or a rejected submission through their return value instead of throwing.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one thread that proxy channel work runs on, in order.
 */
public final class ProxyChannelHandler {
    private static final String TAG = "ProxyChannelHandler";
    /**
     * A core size of one means every task, immediate or delayed, runs on the same thread. The
     * daemon flag keeps that thread from holding the process open.
     */
    private static final ScheduledExecutorService EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "ProxyChannelHandler");
        thread.setDaemon(true);
        return thread;
    });

    private ProxyChannelHandler() {
    }

    /**
     * @return 0 when queued, -1 otherwise
     */
    public static int postRunnable(Runnable runnable) {
        if (runnable == null) {
            return -1;
        }
        try {
            EXECUTOR.execute(runnable);
            return 0;
        } catch (RejectedExecutionException e) {
            LogUtil.e(TAG, "postRunnable: rejected");
            return -1;
        }
    }

    /**
     * Runs the runnable after timeout milliseconds; the future cancels it. Null when not queued.
     */
    public static Future<?> postTimeoutRunnable(Runnable runnable, long timeout) {
        if (runnable == null) {
            return null;
        }
        try {
            return EXECUTOR.schedule(runnable, timeout, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            LogUtil.e(TAG, "postTimeoutRunnable: rejected");
            return null;
        }
    }
}
