/*
 * Runs a BLE "near confirm" scan for one device address and decides, from a rolling average of
 * received RSSI, whether that device is close enough. bTRssiFilter checks the inputs, registers a
 * receiver for Bluetooth state changes, posts an optional timeout message and starts a scan
 * filtered to the address. There are three ways a run ends: the scan callback reaches the average
 * threshold, the scan fails or Bluetooth turns off, or the timeout fires. Each one reports a Gson
 * JSON string to the caller and calls stopNearConfirmScan, which cancels the timeout, stops the
 * scan, clears mScanCallbackNearConfirm and unregisters the receiver. The synchronized methods and
 * the timeout handler share the instance lock.
 */
package com.hihonor.hwddmp.control.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.hihonor.hwddmp.utils.SharedPrefUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The single enum constant is the shared instance. Its constructor runs init once, when INSTRANCE
 * is first used.
 */
public enum BleScanUtils {
    INSTRANCE;
    private final String TAG = "BleScanUtils";
    /**
     * These string codes go into the confirmStatus field of the result JSON: "8" Bluetooth off,
     * "9" a scan is already running, "7" invalid MAC or scan mode.
     */
    private final String ERROR_BLUETOOTH_OFF_CODE = "8";
    private final String ERROR_BLUETOOTH_OFF = "bluetooth is off";
    private final String ERROR_NEAR_CONFIRM_DOING_CODE = "9";
    private final String ERROR_NEAR_CONFIRM_DOING = "near confirm doing";
    private final String ERROR_INVALID_PARAMETER_CODE = "7";
    private final String ERROR_INVALID_PARAMETER = "Invalid parameter";
    private final String SUCCESS_NEAR_CONFIRM = "near confirm success";
    /**
     * Used in place of a sampling count or RSSI threshold that the caller passes as 0.
     */
    private final int DEFAULT_SCAN_SAMPLING_NUM = 5;
    private final int DEFAULT_RSSI_REFFERENCE = -50;
    /**
     * "0" is reported on success. "6" is reported on timeout.
     */
    public final String SUCCESS_NEAR_CONFIRM_CODE = "0";
    public final String FAIL_NEAR_CONFIRM_CODE = "6";
    /**
     * Accepts six hex pairs joined by ':' or '-', or twelve bare hex digits. Each separator is
     * checked on its own, so "AA:BB-CC:DD:EE:FF" also matches.
     */
    private final String MAC_ADDRESS_REGEX = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$|^([0-9A-Fa-f]{12})$";
    private final Pattern MAC_ADDRESS_PATTERN = Pattern.compile(MAC_ADDRESS_REGEX);

    public interface NearConfirmScanCallback {
        /**
         * Receives the near confirm result as a JSON string.
         *
         * @param result result
         */
        void onScanResult(String result);
    }

    /**
     * Gson serializes this by field name, giving the JSON keys code, msg, confirmStatus and
     * confirmType.
     */
    private class NearConfirmResult {
        private int code;
        private String msg;
        private String confirmStatus;
        private String confirmType;

        public NearConfirmResult(int code, String msg, String confirmStatus, String confirmType) {
            this.code = code;
            this.msg = msg;
            this.confirmStatus = confirmStatus;
            this.confirmType = confirmType;
        }
    }

    private BluetoothLeScanner mBluetoothLeScanner = null;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private Context mContext;
    private final int MSG_NEAR_CONFIRM_TIMEOUT = 1;
    /**
     * A sliding window of recent RSSI readings. It is cleared at the start of each run and shared
     * by every callback of that run.
     */
    private final LinkedList<Integer> mRssiList = new LinkedList<Integer>();

    /**
     * Non-null exactly while a near-confirm run is active. bTRssiFilter uses it as a busy flag,
     * and the timeout handler and the Bluetooth receiver use it to tell whether there is still a
     * run to report.
     */
    private ScanCallback mScanCallbackNearConfirm = null;

    private BleScanUtils() {
        init();
    }

    private ScanCallback creatConfirmCallback(final int samplingNumThreshold, final int rssiThreshold,
                                              final NearConfirmScanCallback callback) {
        return new ScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Log.d(TAG, "Ble Device found: " + result.getDevice().getName() + result.getRssi());
                // Until the window holds samplingNumThreshold readings, results are only
                // collected. After that, each new result first averages the current window, then
                // pushes its own reading and drops the oldest, so the average covers the earlier
                // readings. Example: with a window of -60, -55, -50, -45, -40 and a threshold of
                // -50, the sum is -250 and the average is -50, which counts as success.
                if (mRssiList.size() >= samplingNumThreshold) {
                    int rssiSumInList = 0;
                    for (int rssi : mRssiList) {
                        rssiSumInList += rssi;
                    }
                    // Integer division truncates toward zero: a sum of -251 over 5 gives -50, not
                    // -51.
                    int rssiAvg = rssiSumInList / samplingNumThreshold;
                    mRssiList.addLast(result.getRssi());
                    mRssiList.removeFirst();
                    Log.i(TAG, "Ble Device avg: " + rssiAvg);
                    if (rssiAvg >= rssiThreshold) {
                        callback.onScanResult(creatNearConfirmResult(0, SUCCESS_NEAR_CONFIRM, SUCCESS_NEAR_CONFIRM_CODE));
                        // Stopping right after reporting clears the busy flag and cancels the
                        // pending timeout, so success is reported only once per run.
                        stopNearConfirmScan();
                    }
                } else {
                    mRssiList.addLast(result.getRssi());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.i(TAG, "onScanFailed: " + errorCode);
                super.onScanFailed(errorCode);
                // The scan error code is returned as confirmStatus. The same path is taken when
                // startScan fails and when Bluetooth turns off.
                callback.onScanResult(
                    creatNearConfirmResult(0, "near confirm scan fail", String.valueOf(errorCode)));
                stopNearConfirmScan();
            }
        };
    }

    /**
     * Without an adapter nothing is created, not even the handler thread. The scanner is fetched
     * again on each call, because startScan and stopScan call init when it is still null.
     */
    private void init() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "this device do not support Bluetooth!");
            return;
        }
        synchronized (this) {
            mBluetoothLeScanner = adapter.getBluetoothLeScanner();
        }
        // Stops repeated init calls from starting a second handler thread.
        if (mHandlerThread != null) {
            return;
        }
        mHandlerThread = new HandlerThread("BleScanUtils");
        mHandlerThread.start();
        // Timeout messages run on this dedicated thread, not on the caller's thread.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i(TAG, "handleMessage");
                if (msg.what == MSG_NEAR_CONFIRM_TIMEOUT) {
                    Log.i(TAG, "handleMessage, what = " + msg.what);
                    // Takes the same lock as bTRssiFilter and stopNearConfirmScan. The timeout is
                    // reported only if a run is still active and the message carries the caller's
                    // callback, and the scan is stopped either way.
                    synchronized (BleScanUtils.this) {
                        if (mScanCallbackNearConfirm != null && msg.obj instanceof NearConfirmScanCallback) {
                            ((NearConfirmScanCallback) msg.obj).onScanResult(
                                creatNearConfirmResult(0, "near confirm timeout", FAIL_NEAR_CONFIRM_CODE));
                        }
                        stopNearConfirmScan();
                    }
                }
            }
        };
    }

    private boolean isValidMACAddress(String mac) {
        if (mac == null) {
            return false;
        }
        return MAC_ADDRESS_PATTERN.matcher(mac).matches();
    }

    /**
     * Expects input already accepted by isValidMACAddress. Example: "aa-bb-cc-dd-ee-ff" or
     * "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF", the upper-case colon form used for the scan
     * filter's device address.
     */
    private String formatMacAddress(String mac) {
        String hex = mac.replaceAll("[:-]", "").toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Returns 1 when the scan was started and 0 when there is no scanner or the platform throws
     * IllegalStateException. The flag saved through SharedPrefUtils is set only on success.
     */
    private synchronized int startScan(List<ScanFilter> filters, ScanSettings settings,
                                       final ScanCallback callback) {
        if (mBluetoothLeScanner == null) {
            init();
            if (mBluetoothLeScanner == null) {
                Log.e(TAG, "startScan, But mBluetoothLeScanner is null !");
                return 0;
            }
        }
        Log.i(TAG, "startScan");
        try {
            mBluetoothLeScanner.startScan(filters, settings, callback);
            SharedPrefUtils.setIsEnterConfirmScan(mContext, true);
            return 1;
        } catch (IllegalStateException e) {
            Log.e(TAG, "error in startScan" + e.getLocalizedMessage());
            return 0;
        }
    }

    /**
     * Mirrors startScan: returns 1 after stopping and clearing the saved flag, and 0 when there is
     * no scanner or the stop call throws.
     */
    private int stopScan(final ScanCallback callback) {
        synchronized (this) {
            if (mBluetoothLeScanner == null) {
                init();
                if (mBluetoothLeScanner == null) {
                    Log.e(TAG, "startScan, But mBluetoothLeScanner is null !");
                    return 0;
                }
            }
            Log.i(TAG, "stopScan");
            try {
                mBluetoothLeScanner.stopScan(callback);
                SharedPrefUtils.setIsEnterConfirmScan(mContext, false);
                return 1;
            } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
                Log.e(TAG, "error in stopScan" + e.getLocalizedMessage());
                return 0;
            }
        }
    }

    /**
     * Scans for the given device and reports success once the average RSSI reaches the threshold.
     *
     * @param mac                             mac
     * @param rssiThreshold                   rssiThreshold
     * @param timeoutMillis                   timeoutMillis
     * @param samplingNumThreshold            samplingNumThreshold
     * @param scanMode                        scanMode
     * @param context                         context
     * @param callback                        callback
     */
    public synchronized void bTRssiFilter(String mac, int rssiThreshold, int timeoutMillis,
                                          int samplingNumThreshold, int scanMode, Context context,
                                          final NearConfirmScanCallback callback) {
        // Checks run in order: Bluetooth state first, then an already-active run, then the
        // arguments. Each rejection reports through the callback and returns without touching the
        // current run.
        if (!checkAdapterStateOn()) {
            callback.onScanResult(
                creatNearConfirmResult(0, ERROR_BLUETOOTH_OFF, ERROR_BLUETOOTH_OFF_CODE));
            return;
        }
        if (mScanCallbackNearConfirm != null) {
            callback.onScanResult(
                creatNearConfirmResult(0, ERROR_NEAR_CONFIRM_DOING, ERROR_NEAR_CONFIRM_DOING_CODE));
            return;
        }
        if (!isValidMACAddress(mac)
            || scanMode < ScanSettings.SCAN_MODE_LOW_POWER
            || scanMode > ScanSettings.SCAN_MODE_LOW_LATENCY) {
            callback.onScanResult(
                creatNearConfirmResult(0, ERROR_INVALID_PARAMETER, ERROR_INVALID_PARAMETER_CODE));
            return;
        }
        Log.i(TAG, "bTRssiFilter:  " + rssiThreshold + " " + timeoutMillis + " " + samplingNumThreshold);

        // A zero threshold or sampling count means "use the default": -50 dBm and 5 samples.
        if (rssiThreshold == 0) {
            rssiThreshold = DEFAULT_RSSI_REFFERENCE;
        }
        if (samplingNumThreshold == 0) {
            samplingNumThreshold = DEFAULT_SCAN_SAMPLING_NUM;
        }
        // The application context is kept so that stopNearConfirmScan can unregister the receiver
        // and SharedPrefUtils can write its flag after the caller's own context is gone.
        mContext = context.getApplicationContext();
        mRssiList.clear();

        // Setting this field marks the run as active before the scan starts, so a second call made
        // meanwhile is rejected with "9".
        mScanCallbackNearConfirm = creatConfirmCallback(samplingNumThreshold, rssiThreshold, callback);
        ScanSettings settings =
                new ScanSettings.Builder()
                        .setScanMode(scanMode)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .build();
        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(formatMacAddress(mac)).build();
        // A timeoutMillis of 0 posts no timeout, so the run ends only on success, on failure or
        // when Bluetooth turns off.
        if (timeoutMillis != 0) {
            mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_NEAR_CONFIRM_TIMEOUT, callback), timeoutMillis);
        }
        IntentFilter filterBluetooth = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // registered on the same context that stopNearConfirmScan unregisters from
        mContext.registerReceiver(mBluetoothReceiver, filterBluetooth);
        // The receiver is registered before this point, so the failure path through onScanFailed
        // and stopNearConfirmScan can unregister it.
        if (startScan(Collections.singletonList(filter), settings, mScanCallbackNearConfirm) == 0) {
            mScanCallbackNearConfirm.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    /**
     * Only STATE_ON counts. The turning-on and turning-off states report false.
     */
    public boolean checkAdapterStateOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean isOn = false;
        if (adapter == null) {
            Log.e(TAG, "this device do not support Bluetooth!");
            return false;
        }

        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            isOn = true;
        }
        return isOn;
    }

    /**
     * When Bluetooth turns off during a run, this goes through the callback's failure path, so the
     * caller gets "near confirm scan fail" and the run is stopped.
     */
    BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int blueState =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (BluetoothAdapter.STATE_OFF == blueState) {
                    Log.d(TAG, "bluetooth off");
                    if (mScanCallbackNearConfirm != null) {
                        mScanCallbackNearConfirm.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                    }
                }
            }
        }
    };

    /**
     * Every call in this class passes 0 as code. confirmType is always "2".
     */
    public String creatNearConfirmResult(int code, String msg, String confirmStatus) {
        Log.i(TAG, "msg:" + msg + "confirmStatus" + confirmStatus);
        NearConfirmResult result = new NearConfirmResult(code, msg, confirmStatus, "2");
        return new Gson().toJson(result);
    }

    /**
     * Can be called at any time and more than once. When no run is active, only the timeout is
     * cancelled and the unregister is attempted.
     */
    public synchronized void stopNearConfirmScan() {
        Log.i(TAG, "stopNearConfirmScan");
        // Cancels a pending timeout so that it cannot report after the run has ended by success or
        // failure.
        mHandler.removeMessages(MSG_NEAR_CONFIRM_TIMEOUT);
        if (mScanCallbackNearConfirm != null) {
            stopScan(mScanCallbackNearConfirm);
        }
        mScanCallbackNearConfirm = null;

        if (mContext != null) {
            Log.d(TAG, "unregisterReceiver");
            // A receiver that is already unregistered, for example on a second stop, makes
            // unregisterReceiver throw IllegalArgumentException, which is caught here.
            try {
                mContext.unregisterReceiver(mBluetoothReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Receiver not registered");
            }
        }
    }
}
