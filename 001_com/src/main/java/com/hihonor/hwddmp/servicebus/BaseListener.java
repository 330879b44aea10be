/*
 * Runs a native event listener, known by the nativeHandle it returns, together with a request pool
 * and a response pool of scheduled threads. startListener builds the pools and the native
 * listener, and stopListener frees the handle and shuts both pools down. The trigger methods pass
 * nativeHandle to the native add, modify and delete calls; it is zero before startListener
 * succeeds and after stopListener. Data events given to onDataEvent are queued on the response
 * pool and handled by the subclass in processDataEvent, while setTrafficClass sets and checks the
 * IP TOS value of a raw socket descriptor.
 */
package com.hihonor.hwddmp.servicebus;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.CommonHelpers;

abstract class BaseListener {
    public static final int EDGE_TRIGGERED = 1;
    /**
     * Event mask bits with the Linux epoll values: EPOLLIN 1, EPOLLOUT 4, EPOLLERR 8, EPOLLHUP 16.
     */
    protected static final int EPOLLERR = 8;
    protected static final int EPOLLHUP = 16;
    protected static final int EPOLLIN = 1;
    protected static final int EPOLLOUT = 4;
    public static final int HIGH_PRIORITY_TRAFFIC_CLASS = 248;
    public static final int LEVEL_TRIGGERED = 0;
    public static final int LOW_PRIORITY_TRAFFIC_CLASS = 32;
    public static final int NORMAL_PRIORITY_TRAFFIC_CLASS = 0;
    public static final int ONESHOT_OUT_TRIGGERED = 3;
    public static final int ONESHOT_TRIGGERED = 2;
    private static final String TAG = "BaseListener";
    /**
     * Zero means no native listener exists; startListener treats a non-zero value as already
     * started.
     */
    private long nativeHandle = 0;
    private ScheduledThreadPoolExecutor requestPool = null;
    private ScheduledThreadPoolExecutor responsePool = null;

    /**
     * A negative fd fails without reaching native code; otherwise success means the native call
     * returned 0. delTrigger and modTrigger follow the same rule.
     */
    public boolean addTrigger(int fd, int events) {
        boolean isSuccess = true;
        if (fd < 0) {
            return false;
        }
        if (DataBusSessionNative.addTriggerNative(this.nativeHandle, fd, events) != 0) {
            isSuccess = false;
        }
        return isSuccess;
    }

    public boolean delTrigger(int fd) {
        boolean isSuccess = true;
        if (fd < 0) {
            return false;
        }
        if (DataBusSessionNative.delTriggerNative(this.nativeHandle, fd) != 0) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Schedules with zero delay, so the result is false in exactly the cases where schedule
     * returns null.
     */
    public boolean execute(Runnable runnable, boolean isRequest) {
        return schedule(runnable, 0, TimeUnit.NANOSECONDS, isRequest) != null;
    }

    public boolean modTrigger(int fd, int events) {
        boolean isSuccess = true;
        if (fd < 0) {
            return false;
        }
        if (DataBusSessionNative.modTriggerNative(this.nativeHandle, fd, events) != 0) {
            isSuccess = false;
        }
        return isSuccess;
    }

    public boolean onConnectEvent(int fd, int events, String peerAddr) {
        LogUtil.e(TAG, "onConnectEvent should never be called");
        return false;
    }

    /**
     * The returned flag reports only whether processDataEvent was queued on the response pool, not
     * how it ran.
     */
    public boolean onDataEvent(final int fd, final int events) {
        return execute(new Runnable() {
            @Override
            public void run() {
                BaseListener.this.processDataEvent(fd, events);
            }
        }, false);
    }

    /**
     * Returns null for a null runnable, a missing or shut-down pool, or a rejected task. The
     * isShutdown check does not rule out a concurrent stopListener, so rejection is still caught.
     */
    public Future schedule(Runnable runnable, long delay, TimeUnit timeUnit, boolean isRequest) {
        ScheduledFuture result = null;
        if (runnable == null) {
            LogUtil.e(TAG, "schedule invalid param");
            return null;
        }
        ScheduledThreadPoolExecutor executor = isRequest ? this.requestPool : this.responsePool;
        if (executor != null && !executor.isShutdown()) {
            try {
                result = executor.schedule(runnable, delay, timeUnit);
            } catch (RejectedExecutionException e) {
                LogUtil.e(TAG, "schedule failed:" + e.getMessage());
            }
            return result;
        }
        LogUtil.e(TAG, "threadPool is not available");
        return null;
    }

    public void setTrafficClass(int fd, int tc) {
        if (fd < 0) {
            LogUtil.e(TAG, "set traffic class failed: invalid param");
            return;
        }
        try {
            // Os calls take a FileDescriptor, so the raw int is written into its private
            // descriptor field through reflection.
            FileDescriptor sockFd = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            field.set(sockFd, Integer.valueOf(fd));
            Os.setsockoptInt(sockFd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, tc);
            // getsockoptInt is looked up and invoked by reflection; reading the value back lets a
            // mismatch be logged, though it is not reported to the caller.
            int fdTc = ((Integer) Class.forName("android.system.Os").getMethod("getsockoptInt", FileDescriptor.class, Integer.TYPE, Integer.TYPE).invoke(null, sockFd, Integer.valueOf(OsConstants.IPPROTO_IP), Integer.valueOf(OsConstants.IP_TOS))).intValue();
            if (fdTc != tc) {
                LogUtil.e(TAG, "set traffic class failed:  " + fd + fdTc + " " + tc);
            } else {
                LogUtil.i(TAG, new String[]{"set traffic class successfully:  " + fd + " " + fdTc});
            }
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | ErrnoException | NoSuchMethodException | InvocationTargetException e) {
            // All the listed reflection and errno failures end here, so none of them leaves this
            // method.
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("set traffic class error: ")));
        }
    }

    protected abstract void processDataEvent(int fd, int events);

    /**
     * Returns -1 for a non-positive pool size or a failed native creation, and 0 on success or
     * when already started.
     */
    protected int startListener(int requestPoolSize, int responsePoolSize) {
        if (requestPoolSize <= 0 || responsePoolSize <= 0) {
            LogUtil.e(TAG, "invalid param");
            return -1;
        } else if (this.nativeHandle != 0) {
            LogUtil.i(TAG, new String[]{"listener already started"});
            return 0;
        } else {
            // Pools are made only when absent, so after a failed native creation they stay and a
            // retry reuses them with their first sizes.
            if (this.requestPool == null) {
                this.requestPool = new ScheduledThreadPoolExecutor(requestPoolSize);
            }
            if (this.responsePool == null) {
                this.responsePool = new ScheduledThreadPoolExecutor(responsePoolSize);
            }
            this.nativeHandle = DataBusSessionNative.createListenerNative(this, null, 0);
            if (this.nativeHandle != 0) {
                return 0;
            }
            LogUtil.e(TAG, "create listener failed");
            return -1;
        }
    }

    /**
     * Can be called repeatedly. shutdownNow drops queued tasks and interrupts running ones;
     * nulling the pools makes schedule report them unavailable until startListener builds new
     * ones.
     */
    protected void stopListener() {
        if (this.nativeHandle != 0) {
            DataBusSessionNative.freeListenerNative(this.nativeHandle);
            this.nativeHandle = 0;
        }
        if (this.requestPool != null) {
            this.requestPool.shutdownNow();
            this.requestPool = null;
        }
        if (this.responsePool != null) {
            this.responsePool.shutdownNow();
            this.responsePool = null;
        }
    }
}
