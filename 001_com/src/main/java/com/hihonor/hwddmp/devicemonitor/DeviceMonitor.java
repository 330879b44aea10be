package com.hihonor.hwddmp.devicemonitor;

import android.content.Context;

/**
 * Base of the CoAP, BLE, BR and MLink monitors: holds the monitor's name, its context, the local
 * publish info and the listener that hears found and lost devices. Each monitor turns its own
 * medium on and off and starts or stops its discovery; the outcome comes back through the
 * listeners below.
 */
public abstract class DeviceMonitor {
    private final String name;

    private final Context context;

    private final OnDeviceFoundListener onDeviceFoundListener;

    private volatile PublishInfo publishInfo;

    private volatile boolean requestFlag;

    protected DeviceMonitor(String name, Context context, PublishInfo publishInfo, OnDeviceFoundListener listener) {
        this.name = name;
        this.context = context;
        this.publishInfo = publishInfo;
        this.onDeviceFoundListener = listener;
    }

    public String getName() {
        return name;
    }

    public Context getContext() {
        return context;
    }

    public PublishInfo getPublishInfo() {
        return publishInfo;
    }

    public void setPublishInfo(PublishInfo publishInfo) {
        this.publishInfo = publishInfo;
    }

    public OnDeviceFoundListener getOnDeviceFoundListener() {
        return onDeviceFoundListener;
    }

    public boolean getRequestFlag() {
        return requestFlag;
    }

    public void setRequestFlag(boolean flag) {
        this.requestFlag = flag;
    }

    public abstract void deviceMonitorEnable(DeviceMonitorListener listener, boolean enable);

    public abstract void startDiscovery(StartDiscoveryListener listener);

    public abstract void stopDiscovery(StopDiscoveryListener listener);

    /**
     * Hears the devices a monitor finds, checks and loses.
     */
    public interface OnDeviceFoundListener {
        void onDeviceFound(PublishInfo deviceInfo);

        void onDeviceCheck(String oldIp);

        void onDeviceLost(PublishInfo deviceInfo, byte[] extraData);
    }

    /**
     * Outcome of deviceMonitorEnable.
     */
    public interface DeviceMonitorListener {
        void onEnable(DeviceMonitor monitor);

        void onEnableFailed(DeviceMonitor monitor, int errorCode);

        void onDisable(DeviceMonitor monitor);

        void onDisableFailed(DeviceMonitor monitor, int errorCode);
    }

    /**
     * Outcome of startDiscovery.
     */
    public interface StartDiscoveryListener {
        void onStartDiscovery(DeviceMonitor monitor);

        void onStartDiscoveryFailed(DeviceMonitor monitor, int errorCode);
    }

    /**
     * Outcome of stopDiscovery.
     */
    public interface StopDiscoveryListener {
        void onStopDiscovery(DeviceMonitor monitor);

        void onStopDiscoveryFailed(DeviceMonitor monitor, int errorCode);
    }
}
