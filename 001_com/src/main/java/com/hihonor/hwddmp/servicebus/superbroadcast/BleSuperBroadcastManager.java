/*
 * Allows one outgoing advertising broadcast and one scan per process, with their state kept under
 * a shared lock. startBroadcastMsg builds the payload and marks the manager busy. It then starts
 * advertising with callbacks on the handler thread that init creates, and posts a task that stops
 * it after the duration. The advertising and scan callbacks report to the listener that init
 * stored. The broadcasting flag is cleared by a failed start, by the stop task or by the
 * platform's stop callback. Until init has run there is no handler, so no stop task is posted.
 */
package com.hihonor.hwddmp.servicebus.superbroadcast;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;

/**
 * Small messages to nearby devices over BLE advertising. The manufacturer data (id 637) of a
 * broadcast is: type byte, sequence byte, the 8-byte short id of this device, then the data.
 * The scan reads the same layout back and hands it to the listener.
 */
public class BleSuperBroadcastManager {
    private static final String TAG = "BleSuperBroadcastManager";
    /**
     * One type byte, plus one sequence byte, plus the ID_LEN id bytes, gives 10 bytes before the
     * data starts.
     */
    private static final int HEADER_LEN = 10;
    private static final int ID_LEN = 8;
    private static final int ADV_INTERVAL = 160;
    private static final int RSSI_LOW = -100;
    /**
     * volatile so that the double-checked lookup in getInstance sees a fully built instance
     * without taking the class lock.
     */
    private static volatile BleSuperBroadcastManager instance;

    /**
     * Guards the broadcasting, scanning and stopTask flags and the fields init sets. Listener
     * callbacks are made outside it.
     */
    private final Object lock = new Object();
    private Context context;
    private SuperBroadcastListener listener;
    private Handler handler;
    private boolean broadcasting;
    private boolean scanning;
    /**
     * The delayed stop of the current broadcast, kept so that the next broadcast can remove a stop
     * still pending from an earlier one.
     */
    private Runnable stopTask;

    private final AdvertisingSetCallback advertisingCallback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            // The listener is read once into a local, so a concurrent init cannot swap it between
            // the null check and the call.
            SuperBroadcastListener l = listener;
            if (l == null) {
                return;
            }
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                l.onBroadcastEnabled();
            } else {
                // A failed start clears the flag, so the next startBroadcastMsg is not refused as
                // busy.
                setBroadcasting(false);
                l.onBroadcastEnableFailed(status);
            }
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            // The stop task and this platform callback both end up in finishBroadcast, and only
            // the first of them reports the end.
            finishBroadcast();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result == null ? null : result.getScanRecord();
            byte[] payload = record == null ? null : record.getManufacturerSpecificData(BleSuperBroadcastApi.MANUFACTURER_ID);
            SuperBroadcastListener l = listener;
            // A payload must be longer than the header, so it carries at least one data byte. A
            // payload of exactly 10 bytes is ignored, and so are results without manufacturer data
            // for this id.
            if (payload == null || payload.length <= HEADER_LEN || l == null) {
                return;
            }
            byte[] id = new byte[ID_LEN];
            // Bytes 2 to 9 are the sender's short id, which is reported as a hex string. The
            // listener takes the sequence byte (payload[1]) before the type byte (payload[0]).
            System.arraycopy(payload, 2, id, 0, ID_LEN);
            byte[] data = new byte[payload.length - HEADER_LEN];
            System.arraycopy(payload, HEADER_LEN, data, 0, data.length);
            l.onDataReceived(CommonUtils.bytesToHexString(id), payload[1], payload[0], data);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets a later broadcastScanEnable(true) try again instead of
            // returning early.
            synchronized (lock) {
                scanning = false;
            }
            SuperBroadcastListener l = listener;
            if (l != null) {
                l.onBroadcastScanEnableFailed(errorCode);
            }
        }
    };

    private BleSuperBroadcastManager() {
    }

    public static BleSuperBroadcastManager getInstance() {
        if (instance == null) {
            synchronized (BleSuperBroadcastManager.class) {
                if (instance == null) {
                    instance = new BleSuperBroadcastManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context, SuperBroadcastListener listener) {
        synchronized (lock) {
            this.context = context;
            this.listener = listener;
            // The handler thread is made only once, so a later init replaces only the context and
            // listener.
            if (handler == null) {
                HandlerThread thread = new HandlerThread(TAG);
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
    }

    public boolean isBroadcasting() {
        synchronized (lock) {
            return broadcasting;
        }
    }

    private void setBroadcasting(boolean value) {
        synchronized (lock) {
            broadcasting = value;
        }
    }

    /**
     * The flag is read and cleared in one locked step, so when both the stop task and
     * onAdvertisingSetStopped arrive, only one reports disabled and finished.
     */
    private void finishBroadcast() {
        boolean was;
        synchronized (lock) {
            was = broadcasting;
            broadcasting = false;
        }
        SuperBroadcastListener l = listener;
        if (was && l != null) {
            l.onBroadcastDisabled();
            l.onBroadcastFinished();
        }
    }

    /**
     * Broadcasts len bytes of data for durationMs. Returns BleSuperBroadcastApi's result code.
     */
    public int startBroadcastMsg(SuperBroadcastType type, byte seq, byte[] data, int len, int durationMs) {
        // len must fit inside data, and only data[0..len) is sent.
        if (type == null || data == null || len <= 0 || len > data.length || durationMs <= 0) {
            return BleSuperBroadcastApi.ERR_PARAMETER_INVALID;
        }
        // Example: APP_DATA, seq 5 and len 3 give a 13-byte payload of 2, 5, eight id bytes, then
        // the three data bytes.
        byte[] payload = new byte[HEADER_LEN + len];
        payload[0] = type.toByte();
        payload[1] = seq;
        // Takes the first ID_LEN bytes of the local short id, so that array must hold at least
        // eight bytes.
        System.arraycopy(CommonUtils.getShortDeviceIdBytes(CommonUtils.getLocalDeviceId()), 0, payload, 2, ID_LEN);
        System.arraycopy(data, 0, payload, HEADER_LEN, len);
        BleSuperBroadcastApi api = BleSuperBroadcastApi.getInstance();
        AdvertiseData advertiseData = api.buildRespData(payload);
        // Checking and setting the busy flag under one lock stops two callers from both starting.
        // A busy call gets ERR_PARAMETER_INVALID, the same code as bad arguments.
        synchronized (lock) {
            if (broadcasting) {
                LogUtil.e(TAG, "startBroadcastMsg busy");
                return BleSuperBroadcastApi.ERR_PARAMETER_INVALID;
            }
            broadcasting = true;
            if (stopTask != null && handler != null) {
                handler.removeCallbacks(stopTask);
            }
            stopTask = null;
        }
        // The same durationMs goes to the platform and to the stop task below. Advertising
        // callbacks are delivered on the handler thread.
        int ret = api.startAdvertise(api.buildAdvSetParms(false, false, ADV_INTERVAL), advertiseData, null,
            durationMs, advertisingCallback, handler);
        if (ret != BleSuperBroadcastApi.EXECUTE_SUCCESS) {
            setBroadcasting(false);
            LogUtil.e(TAG, "startBroadcastMsg failed: " + ret);
            return ret;
        }
        // With a handler, the task stops advertising and reports the end after durationMs. It is
        // stored under the lock so that a later broadcast can cancel it.
        if (handler != null) {
            Runnable task = () -> {
                api.stopAdvertise(advertisingCallback);
                finishBroadcast();
            };
            synchronized (lock) {
                stopTask = task;
            }
            handler.postDelayed(task, durationMs);
        }
        return ret;
    }

    /**
     * Starts or stops listening to other devices' broadcasts.
     */
    public void broadcastScanEnable(boolean enable) {
        // The listener is read once and used for whichever result follows.
        BleSuperBroadcastApi api = BleSuperBroadcastApi.getInstance();
        SuperBroadcastListener l = listener;
        synchronized (lock) {
            // Asking for the state the scan is already in does nothing and reports nothing.
            if (enable == scanning) {
                return;
            }
        }
        if (enable) {
            ScanSettings settings = api.buildScanSetting(ScanSettings.SCAN_MODE_LOW_POWER, RSSI_LOW,
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            int ret = api.startScan(new ArrayList<>(), settings, scanCallback);
            boolean ok = ret == BleSuperBroadcastApi.EXECUTE_SUCCESS;
            synchronized (lock) {
                // The flag follows the start result, so a failed start leaves scanning false and
                // can be retried.
                scanning = ok;
            }
            if (l != null) {
                if (ok) {
                    l.onBroadcastScanEnabled();
                } else {
                    l.onBroadcastScanEnableFailed(ret);
                }
            }
        } else {
            int ret = api.stopScan(scanCallback);
            synchronized (lock) {
                // The flag is cleared even when stopScan fails. The failure is only reported to
                // the listener.
                scanning = false;
            }
            if (l != null) {
                if (ret == BleSuperBroadcastApi.EXECUTE_SUCCESS) {
                    l.onBroadcastScanDisabled();
                } else {
                    l.onBroadcastScanDisableFailed(ret);
                }
            }
        }
    }
}
