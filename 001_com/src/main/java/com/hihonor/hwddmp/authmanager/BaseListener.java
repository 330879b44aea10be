/*
 * Wraps a native socket listener together with two scheduled thread pools. startListener builds
 * the request and response pools, creates a native listener bound to this object and returns its
 * port; stopListener frees the native handle and shuts both pools down. The trigger methods pass
 * fd registrations to the native listener through its handle, and onConnectEvent and onDataEvent
 * hand events to the subclass's processConnectEvent and processDataEvent on the response pool.
 * schedule is the single route for running work, picking a pool by the isRequest flag.
 */
package com.hihonor.hwddmp.authmanager;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;

import com.hihonor.hwddmp.servicebus.DataBusSessionNative;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class BaseListener {
    /**
     * Modes passed unchanged as triggerMode to the native add and modify calls.
     */
    public static final int LEVEL_TRIGGERED = 0;
    public static final int EDGE_TRIGGERED = 1;
    public static final int ONESHOT_TRIGGERED = 2;
    public static final int ONESHOT_OUT_TRIGGERED = 3;
    /**
     * Event bits with the same values as epoll's EPOLLIN, EPOLLOUT, EPOLLERR and EPOLLHUP, for
     * subclasses testing the events argument.
     */
    protected static final int EPOLLIN = 1;
    protected static final int EPOLLOUT = 4;
    protected static final int EPOLLERR = 8;
    protected static final int EPOLLHUP = 16;
    /**
     * Values that setTrafficClass writes as the socket's IP_TOS option.
     */
    protected static final int LOW_PRIORITY_TRAFFIC_CLASS = 32;
    protected static final int HIGH_PRIORITY_TRAFFIC_CLASS = 248;
    protected static final int NORMAL_PRIORITY_TRAFFIC_CLASS = 0;
    /**
     * Idle time after which pool threads exit; only the response pool also lets its core threads
     * time out.
     */
    private static final int KEEP_ALIVE_MS = 500;
    private static final String TAG = "BaseListener";
    /**
     * 0 means no native listener exists; every native call passes this handle, including trigger
     * calls made before start or after stop.
     */
    private long nativeHandle;
    private ScheduledThreadPoolExecutor requestPool;
    private ScheduledThreadPoolExecutor responsePool;

    public BaseListener() {
        this.nativeHandle = 0L;
        this.requestPool = null;
        this.responsePool = null;
    }

    /**
     * A negative fd returns false without a native call; otherwise the result is true only when
     * the native call returns 0.
     */
    public boolean addTrigger(final int fd, final int triggerMode) {
        if (fd < 0) {
            return false;
        }
        return DataBusSessionNative.addTriggerNative(this.nativeHandle, fd, triggerMode) == 0;
    }

    public boolean delTrigger(final int fd) {
        if (fd < 0) {
            return false;
        }
        return DataBusSessionNative.delTriggerNative(this.nativeHandle, fd) == 0;
    }

    public boolean execute(final Runnable runnable, final boolean isRequest) {
        // Uses zero delay; true means the pool accepted the task, false means the pool was
        // missing, shut down or rejected it.
        return this.schedule(runnable, 0L, TimeUnit.NANOSECONDS, isRequest) != null;
    }

    public boolean modTrigger(final int fd, final int triggerMode) {
        if (fd < 0) {
            return false;
        }
        return DataBusSessionNative.modTriggerNative(this.nativeHandle, fd, triggerMode) == 0;
    }

    /**
     * Runs the connect event on the response pool (isRequest false), off the calling thread; false
     * means it could not be queued and the event is not processed.
     */
    public boolean onConnectEvent(final int finalEvents, final int finalCfd, final String finalIp) {
        return this.execute(new Runnable() {
            @Override
            public void run() {
                BaseListener.this.processConnectEvent(finalEvents, finalCfd, finalIp);
            }
        }, false);
    }

    /**
     * Same dispatch as onConnectEvent, but for data events on an existing fd.
     */
    public boolean onDataEvent(final int finalEvents, final int finalFd) {
        return this.execute(new Runnable() {
            @Override
            public void run() {
                BaseListener.this.processDataEvent(finalEvents, finalFd);
            }
        }, false);
    }

    protected abstract void processConnectEvent(final int events, final int cfd, final String ip);

    protected abstract void processDataEvent(final int events, final int fd);

    /**
     * Returns null rather than throwing for a null task, a missing or shut-down pool, or a
     * rejected submission, so callers must check the result.
     */
    public Future schedule(final Runnable runnable, final long delay, final TimeUnit timeUnit, final boolean isRequest) {
        if (runnable == null) {
            LogUtil.e("BaseListener", "schedule invalid param");
            return null;
        }
        final ScheduledThreadPoolExecutor pool = isRequest ? this.requestPool : this.responsePool;
        if (pool == null || pool.isShutdown()) {
            LogUtil.e("BaseListener", "threadPool is not available");
            return null;
        }
        try {
            return pool.schedule(runnable, delay, timeUnit);
        } catch (RejectedExecutionException ex) {
            LogUtil.e("BaseListener", "schedule failed:" + ex.getMessage());
            return null;
        }
    }

    /**
     * Android's public FileDescriptor has no int constructor, so reflection sets its private
     * descriptor field to wrap the raw fd. The TOS is then set and read back to confirm it. All
     * failures are only logged and nothing is reported to the caller.
     */
    protected void setTrafficClass(final int fd, final int trafficClass) {
        if (fd < 0) {
            LogUtil.e("BaseListener", "set traffic class failed: invalid param");
            return;
        }
        try {
            final FileDescriptor fileDescriptor = new FileDescriptor();
            final Field declaredField = FileDescriptor.class.getDeclaredField("descriptor");
            declaredField.setAccessible(true);
            declaredField.set(fileDescriptor, fd);
            Os.setsockoptInt(fileDescriptor, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, trafficClass);
            // Reads the option back to check that the value actually applied; a mismatch is logged
            // only.
            final int intValue = (Integer)Class.forName("android.system.Os").getMethod("getsockoptInt", FileDescriptor.class, Integer.TYPE, Integer.TYPE).invoke(null, fileDescriptor, OsConstants.IPPROTO_IP, OsConstants.IP_TOS);
            if (intValue != trafficClass) {
                LogUtil.e("BaseListener", "set traffic class failed:  " + fd + intValue + " " + trafficClass);
            }
            else {
                LogUtil.i("BaseListener", new String[]{"set traffic class successfully:  " + fd + " " + intValue});
            }
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | ErrnoException | NoSuchMethodException | InvocationTargetException ex) {
            LogUtil.e("BaseListener", "set traffic class error: " + ex.getMessage());
        }
    }

    /**
     * Returns the listen port, or -1 for bad parameters or a failed native create; a negative port
     * from native is returned as is, after teardown. Pools are built only when null, so a repeated
     * call reuses the existing pools and ignores new thread counts, while any earlier native
     * listener is freed first.
     */
    protected int startListener(final String address, final int port, final int requestThreadNum, final int responseThreadNum, final String prefix) {
        if (TextUtils.isEmpty(address) || port < 0 || requestThreadNum < 0 || responseThreadNum < 0) {
            LogUtil.e("BaseListener", "invalid param");
            return -1;
        }
        if (this.requestPool == null) {
            (this.requestPool = new ScheduledThreadPoolExecutor(requestThreadNum, new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable runnable) {
                    return new Thread(runnable, prefix + "_req_" + requestThreadNum);
                }
            })).setKeepAliveTime(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
        }
        if (this.responsePool == null) {
            (this.responsePool = new ScheduledThreadPoolExecutor(responseThreadNum, new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable runnable) {
                    return new Thread(runnable, prefix + "_rep_" + responseThreadNum);
                }
            })).setKeepAliveTime(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
            // Lets idle core threads of the response pool exit after 500 ms; the request pool
            // keeps its core threads.
            this.responsePool.allowCoreThreadTimeOut(true);
        }
        if (this.nativeHandle != 0L) {
            DataBusSessionNative.freeListenerNative(this.nativeHandle);
            this.nativeHandle = 0L;
        }
        // The native side receives this object, so the listener is tied to this instance.
        final long nativeHandle = DataBusSessionNative.createListenerNative(this, address, port);
        this.nativeHandle = nativeHandle;
        if (nativeHandle == 0L) {
            // Also tears down the pools, so the next start builds fresh ones.
            this.stopListener();
            LogUtil.e("BaseListener", "create listener failed");
            return -1;
        }
        final int listenPortNative = DataBusSessionNative.getListenPortNative(nativeHandle);
        if (listenPortNative < 0) {
            this.stopListener();
            LogUtil.e("BaseListener", "get listen port failed");
        }
        return listenPortNative;
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; nulling the fields makes
     * schedule return null afterward and lets startListener rebuild. Repeated calls do nothing
     * more.
     */
    protected void stopListener() {
        if (this.nativeHandle != 0L) {
            DataBusSessionNative.freeListenerNative(this.nativeHandle);
            this.nativeHandle = 0L;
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
