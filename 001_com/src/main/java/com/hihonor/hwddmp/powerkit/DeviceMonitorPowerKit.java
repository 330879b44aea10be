package com.hihonor.hwddmp.powerkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the requesters that asked to stay alive and to hear the maintenance window. The phone's
 * power service that would act on these requests is not on this platform, so the requests are
 * recorded here and the charging state that decides the window is followed by a receiver.
 */
public class DeviceMonitorPowerKit {
    private static final String TAG = "DeviceMonitorPowerKit";

    private final Context context;

    private final boolean isSystemApp;

    private final Set<PowerKitRequester> keepAliveRequesters = Collections.synchronizedSet(new HashSet<>());

    private final Set<PowerKitRequester> maintenanceRequesters = Collections.synchronizedSet(new HashSet<>());

    private HandlerThread handlerThread;

    private Handler handler;

    private volatile boolean isCharging;

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null) {
                return;
            }
            isCharging = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
            LogUtil.i(TAG, "charging: " + isCharging);
        }
    };

    private boolean isReceiverRegistered;

    public DeviceMonitorPowerKit(Context context, boolean isSystemApp) {
        this.context = context;
        this.isSystemApp = isSystemApp;
    }

    public void registerReceiver() {
        if (isReceiverRegistered || context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(powerReceiver, filter);
        isReceiverRegistered = true;
    }

    public void unregisterReceiver() {
        if (!isReceiverRegistered) {
            return;
        }
        context.unregisterReceiver(powerReceiver);
        isReceiverRegistered = false;
    }

    public synchronized void initPowerKitHandler() {
        if (handlerThread != null) {
            return;
        }
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public synchronized void freePowerKitHandler() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = null;
        handler = null;
    }

    public void startKeepAlive(PowerKitRequester requester) {
        post(() -> keepAliveRequesters.add(requester));
    }

    public void stopKeepAlive(PowerKitRequester requester) {
        post(() -> keepAliveRequesters.remove(requester));
    }

    public void registerMaintenanceTime(PowerKitRequester requester) {
        post(() -> maintenanceRequesters.add(requester));
    }

    public void unRegisterMaintenanceTime(PowerKitRequester requester) {
        post(() -> maintenanceRequesters.remove(requester));
    }

    private synchronized void post(Runnable task) {
        if (handler != null) {
            handler.post(task);
        } else {
            task.run();
        }
    }
}
