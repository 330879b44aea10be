/*
 * Forwards keep-alive and maintenance-time requests to the power kit through post. post runs each
 * call on the handler thread once initPowerKitHandler has created one, and on the caller's thread
 * otherwise. initPowerKitHandler, freePowerKitHandler and post share the handler fields under the
 * object's lock, so a call either reaches the live handler or runs inline. The charging receiver
 * does not use the handler and has its own registration flag.
 */
package com.hihonor.hwddmp.powerkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.hihonor.android.powerkit.HiHonorPowerKit;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Hands the keep-alive and maintenance-time requests of its requesters to the phone's power kit
 * (HiHonorPowerKit), on its own handler thread once initPowerKitHandler has run. A keep-alive
 * applies, for use while the app is in the background, the CPU and the network under the
 * requester's class name; the maintenance time is registered for the app's package from the
 * request on, until it is unregistered. The charging state is followed by a receiver and logged.
 */
public class DeviceMonitorPowerKit {
    private static final String TAG = "DeviceMonitorPowerKit";

    /**
     * Bitwise OR of the CPU and network resource flags, so one keep-alive request covers both.
     */
    private static final long KEEP_ALIVE_RESOURCES = HiHonorPowerKit.RES_TYPE_CPU | HiHonorPowerKit.RES_TYPE_NETWORK;

    private final Context context;

    private final HiHonorPowerKit powerKit;

    private HandlerThread handlerThread;

    private Handler handler;

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null) {
                return;
            }
            // Logs true for ACTION_POWER_CONNECTED and false for any other action, which with this
            // filter means ACTION_POWER_DISCONNECTED.
            LogUtil.i(TAG, "charging: " + Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()));
        }
    };

    private boolean isReceiverRegistered;

    public DeviceMonitorPowerKit(Context context, boolean isSystemApp) {
        this.context = context;
        this.powerKit = HiHonorPowerKit.getInstance(context.getApplicationContext(), null);
    }

    public void registerReceiver() {
        // The flag stops a second call from registering the same receiver twice.
        if (isReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(powerReceiver, filter);
        isReceiverRegistered = true;
    }

    public void unregisterReceiver() {
        // Also guarded because the platform throws IllegalArgumentException when a receiver that
        // isn't registered is unregistered.
        if (!isReceiverRegistered) {
            return;
        }
        context.unregisterReceiver(powerReceiver);
        isReceiverRegistered = false;
    }

    public synchronized void initPowerKitHandler() {
        // Repeat calls keep the existing thread; after freePowerKitHandler a new thread is
        // started.
        if (handlerThread != null) {
            return;
        }
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public synchronized void freePowerKitHandler() {
        if (handlerThread != null) {
            // quitSafely lets tasks already due finish; clearing handler makes later posts run
            // inline on the caller.
            handlerThread.quitSafely();
        }
        handlerThread = null;
        handler = null;
    }

    public void startKeepAlive(PowerKitRequester requester) {
        // The key is the requester's class name, so all requesters of one class share a single
        // keep-alive entry.
        post("startKeepAlive", () -> powerKit.applyForResourceUse(requester.getClass().getName(),
            HiHonorPowerKit.EVENT_TYPE_EXIT, KEEP_ALIVE_RESOURCES, "device monitor"));
    }

    public void stopKeepAlive(PowerKitRequester requester) {
        post("stopKeepAlive", () -> powerKit.unapplyForResourceUse(requester.getClass().getName(),
            HiHonorPowerKit.EVENT_TYPE_EXIT));
    }

    public void registerMaintenanceTime(PowerKitRequester requester) {
        // The window starts now and ends at Long.MAX_VALUE, so it stays open until
        // unRegisterMaintenanceTime is called.
        post("registerMaintenanceTime", () -> powerKit.registerMaintenanceTime(context.getPackageName(),
            System.currentTimeMillis(), Long.MAX_VALUE));
    }

    public void unRegisterMaintenanceTime(PowerKitRequester requester) {
        post("unRegisterMaintenanceTime", () -> powerKit.unRegisterMaintenanceTime(context.getPackageName()));
    }

    /**
     * Synchronized so the handler cannot be cleared between the null check and the post. The
     * call's boolean result is logged; a RemoteException is logged and not rethrown, so callers
     * never learn of a failed call.
     */
    private synchronized void post(String name, PowerKitCall call) {
        Runnable task = () -> {
            try {
                LogUtil.i(TAG, name + ": " + call.run());
            } catch (RemoteException e) {
                LogUtil.e(TAG, name + " failed: " + e.getMessage());
            }
        };
        if (handler != null) {
            handler.post(task);
        } else {
            // With no handler thread the call runs synchronously on the caller's thread.
            task.run();
        }
    }

    private interface PowerKitCall {
        boolean run() throws RemoteException;
    }
}
