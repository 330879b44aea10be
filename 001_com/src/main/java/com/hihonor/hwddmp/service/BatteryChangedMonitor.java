/*
 * Process-wide singleton that watches battery, screen on/off and local device-name broadcasts and
 * passes them to registered BatteryStateListener objects, which may be local or remote proxies.
 * init must supply the Context first. The first addCallback registers the receivers and starts a
 * worker HandlerThread, and removing the last listener tears all of that down again. Receivers and
 * callback edits lock on the singleton instance, copy the listener set under that lock, and post
 * the listener calls to the worker thread, so listeners run outside the lock.
 * postTriggerQuitNetworking is different: it calls remote listeners directly on the caller's
 * thread.
 */
package com.hihonor.hwddmp.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.RObject;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Monitor the battery change.
 */
public class BatteryChangedMonitor {

    /**
     * Minimum change in battery percentage, in points, that triggers a report while the charging
     * state stays the same.
     */
    private static final int CHANGE_REPORT = 10;

    private static final String TAG = "BatteryChangedMonitor";

    /**
     * Holds the last reported battery percentage. It and isCharging change only when a report is
     * sent, and they are the snapshot given to each new listener; before the first report they are
     * 0 and false.
     */
    private int level = 0;

    private boolean isCharging;

    /**
     * Non-null only while registered; register and unregister use it as their registered flag.
     */
    private BatteryBroadcastReceiver receiver;

    private DeviceNameBroadcastReceiver deviceNameReceiver;

    /**
     * Null while unregistered, and read or changed only while the Singleton.instance lock is held.
     * It is a HashSet, so adding the same listener twice keeps a single entry.
     */
    private Set<BatteryStateListener> changeCallbacks;

    private String deviceId;

    private ScreenBroadcastReceiver screenReceiver;

    /**
     * Worker thread on which every broadcast-driven listener call runs, through handler; created
     * in register and quit in unregister.
     */
    private HandlerThread handlerThread;

    private Handler handler;

    private static final String BLUETOOTH_DEVICE_NAME = "bluetooth_name";

    private static final String UNIFIED_DEVICE_NAME = "unified_device_name";

    /**
     * Set by init and shared by all methods; addCallback, removeCallback and getInstance treat
     * null as not initialized.
     */
    private static Context context;

    private static int abs(int num) {
        return num < 0 ? -num : num;
    }

    private BatteryChangedMonitor() {
    }

    /**
     * Returns at once if already registered, so repeated addCallback calls keep one thread and one
     * set of receivers.
     */
    private void register() {
        if (receiver != null) {
            return;
        }
        handlerThread = new HandlerThread("BatteryInfoThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Cached here and passed as the source device id in every listener call until unregister
        // clears it.
        deviceId = DeviceInfoUtils.getDeviceID(context);
        changeCallbacks = new HashSet<>();
        receiver = new BatteryBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        context.registerReceiver(receiver, filter);
        registerDeviceNameReceiver();
        registerScreenReceiver();
        Log.e(TAG, "battery receiver register");
    }

    private void registerDeviceNameReceiver() {
        if (deviceNameReceiver != null) {
            Log.e(TAG, "device name receiver register fail.");
            return;
        }
        deviceNameReceiver = new DeviceNameBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(deviceNameReceiver, filter);
        Log.i(TAG, "device name receiver register");
    }

    private void registerScreenReceiver() {
        if (screenReceiver != null) {
            Log.e(TAG, "screen receiver register fail.");
            return;
        }
        screenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenReceiver, filter);
        Log.i(TAG, "screen receiver register");
    }

    /**
     * Undoes register; removeCallback calls it when the last listener goes, so a later addCallback
     * starts a fresh thread and set. Quitting the thread discards listener calls still queued on
     * it.
     */
    private void unregister() {
        if (receiver == null) {
            return;
        }
        handlerThread.quit();
        handlerThread = null;
        handler = null;
        context.unregisterReceiver(receiver);
        changeCallbacks = null;
        receiver = null;
        deviceId = null;
        unregisterDeviceNameReceiver();
        unregisterScreenReceiver();
        Log.e(TAG, "battery receiver unregister");
    }

    private void unregisterDeviceNameReceiver() {
        if (deviceNameReceiver == null) {
            Log.e(TAG, "device name receiver unregister fail.");
            return;
        }
        context.unregisterReceiver(deviceNameReceiver);
        deviceNameReceiver = null;
        Log.i(TAG, "device name receiver unregister");
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver == null) {
            Log.e(TAG, "screen receiver unregister fail.");
            return;
        }
        context.unregisterReceiver(screenReceiver);
        screenReceiver = null;
        Log.i(TAG, "screen receiver unregister");
    }

    /**
     * Singleton instance.
     */
    private static class Singleton {
        /**
         * Holder-class idiom: the instance is built the first time Singleton is touched, and this
         * same object is the lock used by every synchronized block here.
         */
        private static final BatteryChangedMonitor instance = new BatteryChangedMonitor();
    }

    /**
     * BatteryBroadcastReceiver
     */
    private class BatteryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // Only the two registered battery actions are handled, and both read the same extras.
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action)
                && !Intent.ACTION_BATTERY_LOW.equals(action)) {
                return;
            }

            // Converts raw level and scale to a truncated percentage. Level 57 of scale 100 gives
            // 57, and level 3 of scale 4 gives 75; missing extras default to 0 and 100, which
            // gives 0.
            int levelTemp = (int) ((float) intent.getIntExtra("level", 0) * 100
                / (float) intent.getIntExtra("scale", 100));

            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Both charging and full count as charging; every other status, unknown included,
            // counts as not charging.
            boolean isChargingTemp = (status == BatteryManager.BATTERY_STATUS_FULL
                || status == BatteryManager.BATTERY_STATUS_CHARGING);

            // The percentage and charging state are computed outside the lock; only the
            // comparison, the snapshot and the baseline update happen under it.
            synchronized (Singleton.instance) {
                if (changeCallbacks == null) {
                    return;
                }
                // Drops the report when the charging state is unchanged and the percentage moved
                // less than CHANGE_REPORT from the last reported value. With a last value of 50, a
                // new 59 differs by 9 and is dropped, while 60 differs by 10 and is reported.
                // Because level changes only on a report, slow drift still triggers once it adds
                // up to 10.
                if (isChargingTemp == isCharging
                    && abs(levelTemp - level) < CHANGE_REPORT) {
                    return;
                }
                // copy changeCallbacks
                final Set<BatteryStateListener> cbCopys = new HashSet<>();
                // Taking the snapshot under the lock means the posted task is unaffected by
                // listeners added or removed before it runs.
                for (BatteryStateListener callBack : changeCallbacks) {
                    cbCopys.add(callBack);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BatteryStateListener callBack : cbCopys) {
                            // The boolean a listener returns only selects the wording of the log
                            // line; a failure is not retried.
                            boolean ret = callBack.onStateChanged(deviceId, levelTemp, isChargingTemp);
                            String listenerDeviceId = getListenerDeviceId(callBack);
                            Log.i(TAG, (ret ? "Success" : "Fail")
                                + "to call listener:" + DeviceInfoUtils.toFrontHalfStrForPrint(listenerDeviceId)
                                + ", input deviceId: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId));
                        }
                    }
                });
                // Becomes the new baseline only after the post, still inside the lock.
                level = levelTemp;
                isCharging = isChargingTemp;
                Log.i(TAG, "ACTION_BATTERY_CHANGED "
                    + " level:" + level
                    + " isCharging:" + isCharging);
            }
        }
    }

    /**
     * DeviceNameBroadcastReceiver
     */
    private class DeviceNameBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context currentContext, Intent intent) {
            synchronized (Singleton.instance) {
                Log.i(TAG, "device name broadcast receive.");
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                // A Bluetooth name change is reported only while
                // FactorChangeMonitor.isBluetoothStateOn() returns true. Otherwise the action
                // matches neither branch and is only logged.
                if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)
                    && FactorChangeMonitor.isBluetoothStateOn()) {
                    String newDeviceName = intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                    Log.i(TAG, "receice ACTION_LOCAL_NAME_CHANGED broadcast, new device Name: " + newDeviceName);
                    postDeviceNameChanged(newDeviceName);
                } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                    WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    if (device == null) {
                        Log.e(TAG, "receice WIFI_P2P_THIS_DEVICE_CHANGED_ACTION broadcast, device is null.");
                        return;
                    }
                    String p2pDeviceName = device.deviceName;
                    // The P2P name from the extra is only logged; listeners receive the name read
                    // by getLocalDeviceName.
                    String newLocalDeviceName = getLocalDeviceName();
                    Log.i(TAG, "receice WIFI_P2P_THIS_DEVICE_CHANGED_ACTION broadcast, new device Name: "
                        + newLocalDeviceName + ", P2P extra device Name: " + p2pDeviceName);
                    postDeviceNameChanged(newLocalDeviceName);
                } else {
                    Log.i(TAG, "receice unknown broadcast: " + action);
                }
            }
        }
    }

    /**
     * get local device name weather for wifi or bluetooth.
     */
    private String getLocalDeviceName() {
        // Lookup order is the global unified name first, then the secure bluetooth_name setting.
        // The default adapter's name is tried only if reading that setting throws
        // SecurityException. Any failure, or a null or empty result, ends as an empty string,
        // never null.
        String deviceName = "";
        if (context == null) {
            Log.e(TAG, "context is null");
            return deviceName;
        }
        deviceName = Settings.Global.getString(context.getContentResolver(), UNIFIED_DEVICE_NAME);
        if (TextUtils.isEmpty(deviceName)) {
            try {
                deviceName = Settings.Secure.getString(context.getContentResolver(), BLUETOOTH_DEVICE_NAME);
            } catch (SecurityException exception) {
                Log.e(TAG, "failed to get local device name, try get name from adpter");
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    deviceName = "";
                } else {
                    try {
                        deviceName = bluetoothAdapter.getName();
                    } catch (SecurityException e) {
                        Log.e(TAG, "failed to get name from adpter reason," + e.getLocalizedMessage());
                        deviceName = "";
                    }
                }
            }
        }

        if (TextUtils.isEmpty(deviceName)) {
            Log.e(TAG, "failed to get local device name");
            return "";
        }
        Log.i(TAG, "getLocalDeviceName length: " + deviceName.length());

        return deviceName;
    }

    private void postDeviceNameChanged(final String newName) {
        // Takes no lock itself; its only caller invokes it while holding the Singleton.instance
        // lock, which guards this read and copy of changeCallbacks.
        if (changeCallbacks == null) {
            Log.i(TAG, "callback is null.");
            return;
        }
        // copy changeCallbacks
        final Set<BatteryStateListener> cbCopys = new HashSet<>();
        for (BatteryStateListener callBack : changeCallbacks) {
            cbCopys.add(callBack);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BatteryStateListener callBack : cbCopys) {
                    // Each listener gets this device's cached deviceId as the source, along with
                    // the new name.
                    boolean ret = callBack.onNameChanged(deviceId, newName);
                    String listenerDeviceId = getListenerDeviceId(callBack);
                    Log.i(TAG, (ret ? "Success " : "Fail ")
                        + "to call device name listener of:"
                        + DeviceInfoUtils.toFrontHalfStrForPrint(listenerDeviceId)
                        + ", input deviceId: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId));
                }
            }
        });
    }

    /**
     * ScreenBroadcastReceiver
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context currentContext, Intent intent) {
            synchronized (Singleton.instance) {
                // With no listeners registered, the broadcast is dropped before the intent is even
                // inspected.
                if (changeCallbacks == null) {
                    Log.i(TAG, "screen boradcast callback is null.");
                    return;
                }

                if (intent == null) {
                    Log.e(TAG, "screen boradcast intent null.");
                    return;
                }

                String action = intent.getAction();
                boolean isScreenOn;
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    Log.i(TAG, "Screen on");
                    isScreenOn = true;
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    Log.i(TAG, "Screen off");
                    isScreenOn = false;
                } else {
                    Log.i(TAG, "Screen ignore");
                    return;
                }

                // copy changeCallbacks
                final Set<BatteryStateListener> cbCopys = new HashSet<>();
                for (BatteryStateListener callBack : changeCallbacks) {
                    cbCopys.add(callBack);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BatteryStateListener callBack : cbCopys) {
                            // isScreenOn is assigned once per broadcast, so each posted task
                            // carries the value for its own event.
                            boolean ret = callBack.onScreenChanged(deviceId, isScreenOn);
                            String listenerDeviceId = getListenerDeviceId(callBack);
                            Log.i(TAG, (ret ? "Success " : "Fail ")
                                + "to call screen listener of:"
                                + DeviceInfoUtils.toFrontHalfStrForPrint(listenerDeviceId)
                                + ", input deviceId: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId));
                        }
                    }
                });
            }
        }
    }

    /**
     * Add a Callback.
     *
     * @param callback listen the battery change
     * @return true if regist success, false if fail
     */
    public static boolean addCallback(BatteryStateListener callback) {
        final BatteryStateListener callBack = callback;
        // Without init nothing is registered and false is returned.
        if (context == null) {
            Log.e(TAG, "BatteryChangedMonitor not init");
            return false;
        }
        Log.i(TAG, "add new Callback BatteryStateListener");
        synchronized (Singleton.instance) {
            // Registers only on the first add after init or after the last removal; later adds
            // reuse the running thread and receivers.
            Singleton.instance.register();
            // A remote proxy gets a death recipient that removes it once its remote side dies.
            // Adding the same proxy again links one more recipient.
            if (callback instanceof BatteryStateListener$Proxy) {
                new ListenerDeathRecipient((BatteryStateListener$Proxy) callback);
            }
            Singleton.instance.changeCallbacks.add(callback);
            // The current snapshot is read under the lock and posted only to the new listener, so
            // it learns the last reported state at once. Before any battery report this is level 0
            // and not charging, and a duplicate add still posts it.
            final String deviceId = Singleton.instance.deviceId;
            final int level = Singleton.instance.level;
            final boolean isCharging = Singleton.instance.isCharging;
            Singleton.instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean ret = callBack.onStateChanged(deviceId, level, isCharging);
                    String listenerDeviceId = getListenerDeviceId(callBack);
                    Log.i(TAG, (ret ? "Success" : "Fail")
                        + "to call listener:" + DeviceInfoUtils.toFrontHalfStrForPrint(listenerDeviceId)
                        + ", input deviceId: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId));
                }
            });
        }
        // True whenever init has run, even for a listener already in the set.
        return true;
    }

    /**
     * remove a Callback.
     *
     * @param callback listen the battery change
     * @return true if unregist success, false if fail
     */
    public static boolean removeCallback(BatteryStateListener callback) {
        if (context == null) {
            Log.e(TAG, "BatteryChangedMonitor not init");
            return false;
        }
        Log.i(TAG, "remove a Callback BatteryStateListener");
        synchronized (Singleton.instance) {
            // False only when nothing is registered. Removing a listener that is not in the set
            // still returns true.
            if (Singleton.instance.changeCallbacks == null) {
                Log.e(TAG, "removeCallback BatteryChangedMonitor not register");
                return false;
            }
            Singleton.instance.changeCallbacks.remove(callback);
            // Removing the last listener unregisters every receiver and stops the worker thread.
            if (Singleton.instance.changeCallbacks.isEmpty()) {
                Singleton.instance.unregister();
            }
        }
        return true;
    }

    /**
     * Empty until init has stored a context; after that the holder's instance is returned.
     */
    protected static Optional<BatteryChangedMonitor> getInstance() {
        if (context == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(Singleton.instance);
    }

    private static String getListenerDeviceId(BatteryStateListener listener) {
        // Local listeners are labelled "LocalHost", and postTriggerQuitNetworking relies on that
        // label to skip them.
        String listenerDeviceId = "LocalHost";

        if (listener instanceof BatteryStateListener$Proxy) {
            BatteryStateListener$Proxy proxy = (BatteryStateListener$Proxy) listener;
            listenerDeviceId = proxy.getDeviceId();
        }

        return listenerDeviceId;
    }

    /**
     * BatteryChangedMonitor init
     *
     * @param currentContext Context
     */
    public static void init(Context currentContext) {
        // Must run before addCallback or removeCallback; a later call replaces the stored context
        // for all methods.
        context = currentContext;
    }

    /**
     * Ties a remote listener's registration to its lifetime. The constructor links itself through
     * linkToDeath, and robjectDied removes the listener through removeCallback, which unregisters
     * everything if it was the last one.
     */
    private static final class ListenerDeathRecipient implements RObject.DeathRecipient {
        private BatteryStateListener$Proxy listener;

        ListenerDeathRecipient(BatteryStateListener$Proxy listener) {
            this.listener = listener;
            listener.linkToDeath(this, 0);
        }

        @Override
        public void robjectDied() {
            Log.i(TAG, "robjectDied");
            BatteryChangedMonitor.removeCallback(this.listener);
        }
    }

    /**
     * Runs on the caller's thread and calls listeners directly after releasing the lock. A null or
     * empty set returns without calling anyone.
     */
    protected void postTriggerQuitNetworking(
        String srcDeviceId, String targetDeviceId, int linkType) {
        final Set<BatteryStateListener> cbCopys = new HashSet<>();
        synchronized (Singleton.instance) {
            if (changeCallbacks == null || changeCallbacks.isEmpty()) {
                Log.i(TAG, "callback is null or empty.");
                return;
            }
            for (BatteryStateListener callBack : changeCallbacks) {
                cbCopys.add(callBack);
            }
        }
        Log.i(TAG, "postQuitNetworking with" + " srcDevId: " + DeviceInfoUtils.toFrontHalfStrForPrint(srcDeviceId)
            + "" + "targetDevId: " + DeviceInfoUtils.toFrontHalfStrForPrint(targetDeviceId)
            + "linkType: " + linkType);
        // Clears the incoming Binder caller identity so the listener calls carry this process's
        // identity; the finally block restores it even if a listener throws.
        long currentToken = Binder.clearCallingIdentity();
        try {
            for (BatteryStateListener callBack : cbCopys) {
                String deviceId = getListenerDeviceId(callBack);
                // Only remote proxies are told to quit networking; local listeners are skipped.
                if ("LocalHost".equals(deviceId)) {
                    continue;
                }
                callBack.onTriggerQuitNetworking(srcDeviceId, targetDeviceId, linkType);
                Log.i(TAG, "already call device QuitNetworking listener of: "
                    + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId));
            }
        } finally {
            Binder.restoreCallingIdentity(currentToken);
        }
    }
}
