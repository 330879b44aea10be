/*
 * Runs a BLE presence monitor that scans for nearby peers advertising service data under a fixed
 * service UUID, and advertises the local node's own record under the same UUID. Public entry
 * points check their arguments and post messages to one static handler thread. All scan,
 * advertise, stop and publish-info work runs there in the order it was posted, so it is serialised
 * against broadcast-driven events such as adapter state changes and account login or logout.
 * Static flags record whether a scan or advertisement is active and when advertising should end,
 * and the advertising-set callback keeps the live set so a payload can be replaced in place. Scan
 * results are parsed from a fixed header plus TLV entries into PublishInfo records, which are
 * reported to the listener as found or lost.
 */
package com.hihonor.hwddmp.devicemonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.ble.BleApi;
import com.hihonor.hwddmp.ble.HwScanMode;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.service.NodeInfo;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class BleMonitor extends DeviceMonitor {
    private static final String TAG = "BleMonitor";
    /**
     * Both the scan filters and the advertised service data are keyed by this UUID;
     * PARCEL_UUID_CLOSERANGE wraps it for the scan-record and advertise-data APIs.
     */
    private static final String STRING_UUID_CLOSERANGE = "0000FDEE-0000-1000-8000-00805F9B34FB";
    /**
     * Scan duty-cycle values in milliseconds, filled in by initScanConfig. A value of 0 marks the
     * setting invalid and blocks scanning through isScanSettingValid.
     */
    private int scanWindowMills = 60;
    private int scanSleepInterval = 3000;
    /**
     * Local four-byte offline code. The constructor takes it only when it is exactly
     * OFFLINE_CODE_LEN bytes long; setMonitorOfflineCode replaces it without a length check.
     */
    private byte[] offlineCode;
    private byte[] oldIp;
    private BleApi mBleApi;
    /**
     * The handler and its thread are static, so every BleMonitor instance shares one message
     * queue, and initHandler points the handler at the most recently created monitor.
     */
    private static BleHandler sBleHandler = null;
    private static HandlerThread sBleThread = null;
    /**
     * These codes, together with DEVICE_DISABLE (0), DEVICE_ENABLE (1), REGIST_BLUETOOTH_BROADCAST
     * (5) and MAX_TIME_OUT (8), are distinct handler message codes; reusing a number would route a
     * message to the wrong case in handleMessage.
     */
    private static final int START_DISCOVER = 2;
    private static final int STOP_DISCOVER = 3;
    private static final int UPDATE_DISCOVER = 4;
    private static final int UNREGIST_BLUETOOTH_BROADCAST = 6;
    private static final int UPDATE_SCAN = 7;
    private static final int SET_PUBLISHINFO = 9;

    /**
     * Also used as the handler message codes for stopping and starting the scan.
     */
    private static final int DEVICE_DISABLE = 0;
    private static final int DEVICE_ENABLE = 1;
    private static final int SCAN_WAKE_INTERVAL = 1000;
    private static final int SCAN_SLEEP_INTERVAL = 3000;
    /**
     * Bounds applied in initScanConfig: a value below its minimum becomes 0, which is treated as
     * invalid, and a value above its maximum is clamped to that maximum.
     */
    private static final int SCAN_SLEEP_INTERVAL_MAX = 10442250;
    private static final int SCAN_SLEEP_INTERVAL_MIN = 20;
    private static final int SCAN_WINDOW_MILLIS = 60;
    private static final int SCAN_WINDOW_MILLIS_MIN = 20;
    private static final int SCAN_WINDOW_MILLIS_MAX = 0x9FF6;
    private static final int OFFLINE_CODE_LEN = 4;
    private static final String OFFLINECODE_INIT_IP = "0.0.0.0";

    /**
     * Used as a handler message code, not as a duration: that message fires sMaxTimeOut ms after
     * each advertise start and stops advertising.
     */
    private static final int MAX_TIME_OUT = 8;
    /**
     * Advertising timeouts in milliseconds. sMaxTimeOut starts at the online duration and is set
     * back to it on screen-on.
     */
    private static final int ADVERTISE_ONLINE_DURATION = 10000;
    private static final int ADVERTISE_OFFLINE_DURATION = 10000;
    private static final int ADVERTISE_SCREEN_ON_MAX_DURATION = 10000;
    private static final int ADVERTISE_SCREEN_OFF_MAX_DURATION = 5000;
    /**
     * ADVERTISE_REQUEST_DURATION plus GAP_DURATION gives the 10050 ms delay before the receiver is
     * unregistered after a disable.
     */
    private static final int ADVERTISE_REQUEST_DURATION = 10000;
    private static final int ADVERTISE_INTERVAL = 32;
    private static final int GAP_DURATION = 50;

    private static final int ERRNO_ADV_DISBLED_SW = 0;

    private static final String TRUSTCIRCLE_PERMISSION = "com.hihonor.permission.TRUST_CIRCLE_BROADCAST_SEND";
    private static final String ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS = "com.hihonor.trustcircle.intent.action.TCIS_LOGIN";
    private static final String ACTION_TRUSTCIRCLE_LOGOUT = "com.hihonor.trustcircle.intent.action.TCIS_LOGOUT";
    private static final String ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID = "com.hihonor.trustcircle.intent.action.TCIS_SERVICE_TOKEN_INVALID";


    private static final int NONE_ACCOUNT = 0;
    private static final boolean SCAN_PARMS_CONNECTABLE = true;
    private static final boolean SCAN_PARMS_SCANNABLE = true;
    /**
     * RSSI floor handed to buildScanSetting together with the scan mode and DEVICE_ID_TYPE.
     */
    private static final int VALID_RSSI_LOW_VALUE = -87;

    private static final int DEVICE_ID_TYPE = 1;
    private static final UUID UUID_CLOSERANGE = UUID.fromString(STRING_UUID_CLOSERANGE);
    private static final ParcelUuid PARCEL_UUID_CLOSERANGE = new ParcelUuid(UUID_CLOSERANGE);
    private static final int REGIST_BLUETOOTH_BROADCAST = 5;
    private static final int OFFLINE_CODE_POS_0 = 0;
    private static final int OFFLINE_CODE_POS_1 = 1;
    private static final int OFFLINE_CODE_POS_2 = 2;
    private static final int OFFLINE_CODE_POS_3 = 3;

    /**
     * One advertising callback shared by all instances. It holds the active AdvertisingSet so an
     * update can replace the set's data without restarting it.
     */
    private static BleAdvertiserST sAdvertisingSetCallbackST = new BleAdvertiserST();

    /**
     * State shared by the receiver, the handler thread and callers. Writes go through the static
     * synchronized setters below, which lock on the class.
     */
    private static boolean sRegistered = false;
    private static boolean sIsScanning = false;
    private static boolean sIsAdvertising = false;
    /**
     * Wall-clock time in ms at which the pending duration-based STOP_DISCOVER is due. A value of 0
     * means none is pending, so any new duration extends it.
     */
    private static long sDueTime = 0;
    private static int sMaxTimeOut = ADVERTISE_ONLINE_DURATION;
    /**
     * User id read at the last enable, login, adapter-on or request-flag change. A value of 0
     * (NONE_ACCOUNT) means no signed-in account and suppresses scanning.
     */
    private static long curUserID = 0;

    /**
     * Default listeners, created in the constructor, that only log; the handler falls back to them
     * when a message carries no listener of its own.
     */
    private DeviceMonitorListener mDeviceListener;
    private StartDiscoveryListener mStartListener;
    private StopDiscoveryListener mStopListener;
    /**
     * Turns each received advertisement into a found or lost PublishInfo. It is also the key
     * passed to startScan, stopScan and updateScanMode.
     */
    private final ScanCallback mScanCallbackST;
    private String mDeviceID;
    private ReportConstructErrorType mReportConstructErrorType = null;

    /**
     * Scan modes passed to BleApi: SCAN_MODE_WAKE is used while the request flag is set, and
     * SCAN_MODE_SLEEP is used for the UPDATE_SCAN message.
     */
    private static final int SCAN_MODE_SLEEP = 1003;
    private static final int SCAN_MODE_WAKE = 1011;

    /**
     * Returns the online duration whatever the type byte is.
     */
    private int getAdvertiseDuration(final byte type) {
        return ADVERTISE_ONLINE_DURATION;
    }

    private static synchronized void setAdvStatus(final boolean isAdvertising) {
        sIsAdvertising = isAdvertising;
    }

    private static synchronized void setScanStatus(final boolean isScanning) {
        sIsScanning = isScanning;
    }

    /**
     * Called when the adapter goes off or starts turning off. Clearing sIsScanning lets the next
     * enable start a new scan instead of returning early as already scanning.
     */
    private static synchronized void resetBTStatus() {
        sIsScanning = false;
        sIsAdvertising = false;
    }

    private static synchronized void setRegistStatus(final boolean status) {
        sRegistered = status;
    }

    private static synchronized void setDueTime(long time) {
        sDueTime = time;
    }

    /**
     * Shortens the timeout of later advertisements to 5000 ms and asks the handler to switch the
     * running scan to sleep mode.
     */
    private static void screenOff() {
        sMaxTimeOut = ADVERTISE_SCREEN_OFF_MAX_DURATION;
        if (sBleHandler != null) {
            Message msg = sBleHandler.obtainMessage();
            msg.what = UPDATE_SCAN;
            sBleHandler.sendMessage(msg);
        }
    }

    /**
     * Shortens the timeout of later advertisements and posts a disable, so the running scan is
     * stopped and the result goes to the default listener.
     */
    private static void screenOffST() {
        sMaxTimeOut = ADVERTISE_SCREEN_OFF_MAX_DURATION;
        if (sBleHandler != null) {
            Message msg = sBleHandler.obtainMessage();
            msg.what = DEVICE_DISABLE;
            sBleHandler.sendMessage(msg);
        }
    }

    /**
     * Reads the current user id and, when an account is present, posts an enable that carries it.
     * The message has no obj, so the handler reports through the default listener.
     */
    private static void trustCircleLogin() {
        if (sBleHandler != null) {
            curUserID = HwIdHandler.getCurUserId(false);
            if (curUserID == NONE_ACCOUNT) {
                Log.i(TAG, "CurUserID : 0");
                return;
            }
            Message msg = sBleHandler.obtainMessage();
            msg.what = DEVICE_ENABLE;
            Bundle data = new Bundle();
            data.putLong("curUserID", curUserID);
            msg.setData(data);
            sBleHandler.sendMessage(msg);
        }
    }

    /**
     * Posts a disable so scanning stops once the account is gone; the result goes to the default
     * listener.
     */
    private static void trustCircleLogout() {
        if (sBleHandler != null) {
            Message msg = sBleHandler.obtainMessage();
            msg.what = DEVICE_DISABLE;
            sBleHandler.sendMessage(msg);
        }
    }

    /**
     * Off and turning-off only clear the flags. On re-enables scanning for the current account, in
     * the same way a login does, and skips this when no account is signed in.
     */
    private static void blueboothStateChange(int blueboothState) {
        switch (blueboothState) {
            case BluetoothAdapter.STATE_OFF:
                Log.i(TAG, "BT STATE_OFF");
                resetBTStatus();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.i(TAG, "BT STATE_TURNING_OFF");
                resetBTStatus();
                break;
            case BluetoothAdapter.STATE_ON:
                Log.i(TAG, "BT STATE_ON");
                if (sBleHandler != null) {
                    curUserID = HwIdHandler.getCurUserId(false);
                    if (curUserID == NONE_ACCOUNT) {
                        Log.i(TAG, "CurUserID : 0");
                        return;
                    }
                    Message msg = sBleHandler.obtainMessage();
                    msg.what = DEVICE_ENABLE;
                    Bundle data = new Bundle();
                    data.putLong("curUserID", curUserID);
                    msg.setData(data);
                    sBleHandler.sendMessage(msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues a scan stop. The listener travels in msg.obj, so the handler reports to it instead of
     * to the default listener.
     */
    private void disableDeviceMonitor(final DeviceMonitorListener listener) {
        if (sBleHandler == null) {
            Log.e(TAG, "disableDeviceMonitor:sBleHandler is null");
            return;
        }
        Message msg = sBleHandler.obtainMessage();
        msg.what = DEVICE_DISABLE;
        msg.obj = listener;
        sBleHandler.sendMessage(msg);
    }

    /**
     * Runs on the handler thread. The scanning flag is cleared only when stopScan succeeds; on
     * failure it stays set, so a later enable still treats the scan as running.
     */
    private void disableDeviceMonitorInnerST(final DeviceMonitorListener listener) {
        int ret = mBleApi.stopScan(mScanCallbackST);
        TextBuilders.logValue("DeviceMonitor--->Disable:", ret, TAG);
        if (ret == BleApi.EXECUTE_SUCCESS) {
            setScanStatus(false);
            listener.onDisable(this);
        } else {
            listener.onDisableFailed(this, ret);
        }
    }

    /**
     * Refuses a zero user id before posting, because the id is built into the scan filters on the
     * handler thread.
     */
    private void enableDeviceMonitor(final DeviceMonitorListener listener, long userID) {
        if (userID == NONE_ACCOUNT) {
            Log.i(TAG, "CurUserID : 0");
            return;
        }
        if (sBleHandler == null) {
            Log.e(TAG, "enableDeviceMonitor:sBleHandler is null");
            return;
        }
        Message msg = sBleHandler.obtainMessage();
        msg.what = DEVICE_ENABLE;
        msg.obj = listener;
        Bundle data = new Bundle();
        data.putLong("curUserID", userID);
        msg.setData(data);
        sBleHandler.sendMessage(msg);
    }

    /**
     * Runs on the handler thread, in this order: an invalid configuration fails first with
     * ERR_PARAMETER_INVALID and a report; an already-running scan then returns with no callback at
     * all; only after that is the flag set ahead of startScan, so a second queued enable sees it
     * and does not start a duplicate scan.
     */
    private void enableDeviceMonitorInnerST(final DeviceMonitorListener listener, long userID) {
        if (!isScanSettingValid()) {
            Log.e(TAG, "DeviceMonitor--->Disable." + " Config: " + scanWindowMills + "," + scanSleepInterval);
            setScanStatus(false);
            listener.onEnableFailed(this, BleApi.ERR_PARAMETER_INVALID);
            new ReportConstructErrorType().reportStartScanFailed(
                ReportEvent.StartScanFailed.INVALID_SCAN_SETTING.getErrorCode(),
                "BleMonitor");
            return;
        }
        if (sIsScanning) {
            Log.i(TAG, "It's already scanning");
            return;
        }
        setScanStatus(true);
        // The filters combine the connectable flag, the service UUID and the user id, so only
        // peers matching this account are meant to come back.
        List<ScanFilter> scanFilters =
                mBleApi.buildSuperTerminalFilters(SCAN_PARMS_CONNECTABLE, PARCEL_UUID_CLOSERANGE, userID);
        ScanSettings scanSettings = mBleApi.buildScanSetting(getHwScanMode(), VALID_RSSI_LOW_VALUE, DEVICE_ID_TYPE);
        int ret = mBleApi.startScan(scanFilters, scanSettings, mScanCallbackST);
        TextBuilders.logValue("DeviceMonitor--->Enable:", ret, TAG);
        if (ret == BleApi.EXECUTE_SUCCESS) {
            listener.onEnable(this);
        } else {
            new ReportConstructErrorType().reportStartScanFailed(
                    ReportEvent.StartScanFailed.CALL_NEARBY_FUNC_FAILED.getErrorCode(),
                    "BleMonitor");
            // A failed start clears the flag, so a later enable can try again.
            setScanStatus(false);
            listener.onEnableFailed(this, ret);
        }
    }

    /**
     * With the request flag set, the mode is the fixed wake mode. Otherwise HwScanMode derives a
     * mode from the configured window and sleep interval, which default to 60 and 3000.
     */
    private int getHwScanMode() {
        return getRequestFlag() ? SCAN_MODE_WAKE :
            HwScanMode.getHwBleScanMode(scanWindowMills, scanSleepInterval);
    }

    /**
     * Zero is the marker initScanConfig writes for a value below its minimum, so either value
     * being zero blocks scanning and scan-mode updates.
     */
    private boolean isScanSettingValid() {
        return scanWindowMills != 0 && scanSleepInterval != 0;
    }

    /**
     * Reads a "window,sleep" pair from the system property. Examples: "40,2000" parses to 40 and
     * 2000 and passes every check; "abc" or "40" with no comma throws and falls back to 60 and
     * 3000; a third comma-separated part is ignored.
     */
    private void initScanConfig() {
        String configStr = SystemUtils.getSystemProperty("msc.bt_sleep_scan_interval", "");
        if (configStr.equals("")) {
            scanWindowMills = SCAN_WINDOW_MILLIS;
            scanSleepInterval = SCAN_SLEEP_INTERVAL;
            Log.i(TAG, "msc.bt_sleep_scan_interval not configed.");
            return;
        }
        try {
            String[] configSplit = configStr.split(",");
            scanWindowMills = Integer.parseInt(configSplit[0]);
            scanSleepInterval = Integer.parseInt(configSplit[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            Log.e(TAG, "msc.bt_sleep_scan_interval config format error.");
            scanWindowMills = SCAN_WINDOW_MILLIS;
            scanSleepInterval = SCAN_SLEEP_INTERVAL;
            return;
        }
        TextBuilders.logBuilder(new StringBuilder("msc.bt_sleep_scan_interval config is: ")
                .append(scanWindowMills).append(","), scanSleepInterval, TAG);
        // The order check runs on the raw values, before clamping. For example, "5000,100" has the
        // window above the sleep interval, so both values go back to 60 and 3000.
        if (scanWindowMills > scanSleepInterval) {
            scanWindowMills = SCAN_WINDOW_MILLIS;
            scanSleepInterval = SCAN_SLEEP_INTERVAL;
            return;
        }

        // A value below the minimum is set to zero rather than raised to the minimum. For example,
        // "10,500" passes the order check, but 10 is under 20, so the window becomes 0 and
        // isScanSettingValid later fails.
        if (scanWindowMills < SCAN_WINDOW_MILLIS_MIN) {
            scanWindowMills = 0;
        } else if (scanWindowMills > SCAN_WINDOW_MILLIS_MAX) {
            scanWindowMills = SCAN_WINDOW_MILLIS_MAX;
        }

        if (scanSleepInterval < SCAN_SLEEP_INTERVAL_MIN) {
            scanSleepInterval = 0;
        } else if (scanSleepInterval > SCAN_SLEEP_INTERVAL_MAX) {
            scanSleepInterval = SCAN_SLEEP_INTERVAL_MAX;
        }
    }

    /**
     * Reuses the static thread while it is alive; otherwise starts a new one named after the
     * monitor and builds the handler on its looper. getLooper waits until the looper is ready and
     * returns null only if the thread has already died. Whatever handler exists is then pointed at
     * this instance, so the last monitor constructed receives every message.
     */
    private void initHandler() {
        if (sBleThread == null || sBleThread.isAlive() == false) {
            sBleThread = new HandlerThread(getName());
            sBleThread.start();
            Looper looper = sBleThread.getLooper();
            if (looper != null) {
                sBleHandler = new BleHandler(looper);
            }
        }
        if (sBleHandler == null) {
            Log.e(TAG, "initHandler:sBleHandler is null");
            return;
        }
        sBleHandler.setBleMonitor(this);
    }

    private byte getFlagBytes() {
        byte requestFlag =
                mBleApi.getRequestByte(getRequestFlag());//根据请求Flag进行flag值转换
        return requestFlag;
    }

    /**
     * Runs every queued BLE operation on the monitor thread. The target monitor is swapped by
     * setBleMonitor, and any message handled before a target is set is dropped.
     */
    private class BleHandler extends Handler {
        private BleMonitor bleMonitor;

        BleHandler(Looper looper) {
            super(looper);
        }

        synchronized void setBleMonitor(final BleMonitor monitor) {
            bleMonitor = monitor;
        }

        @Override
        public void handleMessage(Message msg) {
            if (bleMonitor == null) {
                Log.i(TAG, "handleMessage: bleMonitor is null");
                return;
            }
            // A message with no listener of its own in obj reports to the monitor's default
            // logging listener.
            DeviceMonitorListener listener = bleMonitor.mDeviceListener;
            switch (msg.what) {
                case DEVICE_DISABLE:
                    if (msg.obj instanceof DeviceMonitorListener) {
                        listener = (DeviceMonitorListener) msg.obj;
                    }
                    bleMonitor.disableDeviceMonitorInnerST(listener);
                    break;
                case DEVICE_ENABLE:
                    if (msg.obj instanceof DeviceMonitorListener) {
                        listener = (DeviceMonitorListener) msg.obj;
                    }
                    // Bundle.getLong yields 0 when the key is absent; the enable messages posted
                    // in this class always carry the key.
                    long tempUserID = msg.getData().getLong("curUserID");
                    bleMonitor.enableDeviceMonitorInnerST(listener, tempUserID);
                    break;
                case START_DISCOVER:
                    // A START_DISCOVER whose obj is not a DiscoveryParams, including a null obj,
                    // is only logged.
                    if (msg.obj instanceof DiscoveryParams) {
                        bleMonitor.startDiscoveryInnerST((DiscoveryParams) msg.obj);
                    } else {
                        Log.e(TAG, "START_DISCOVER: DiscoveryParams is null");
                        break;
                    }
                    break;
                case STOP_DISCOVER:
                    // A STOP_DISCOVER posted by updateStopTime has no obj and reports to the
                    // default stop listener; one posted by stopDiscovery carries the caller's
                    // listener.
                    StopDiscoveryListener stopListener = bleMonitor.mStopListener;
                    if (msg.obj instanceof StopDiscoveryListener) {
                        stopListener = (StopDiscoveryListener) msg.obj;
                    }
                    bleMonitor.stopDiscoveryInnerST(stopListener);
                    break;
                case UPDATE_DISCOVER:
                    if (msg.obj instanceof DiscoveryParams) {
                        bleMonitor.updateDiscoveryInnerST((DiscoveryParams) msg.obj);
                    } else {
                        Log.e(TAG, "UPDATE_DISCOVER: DiscoveryParams is null");
                        break;
                    }
                    break;
                case UNREGIST_BLUETOOTH_BROADCAST:
                    bleMonitor.unregisterBluetoothReceiver();
                    break;
                // Switches the existing scan to sleep mode in place, keyed by the scan callback,
                // provided the configured duty cycle is valid.
                case UPDATE_SCAN:
                    if (!isScanSettingValid()) {
                        Log.e(TAG, "updateScanSpeed fail." + " Config: " + scanWindowMills + "," + scanSleepInterval);
                    } else {
                        mBleApi.updateScanMode(bleMonitor.mScanCallbackST, SCAN_MODE_SLEEP);
                    }
                    break;
                // Fires sMaxTimeOut ms after an advertise start and stops advertising with the
                // default listener. It is separate from the duration-based STOP_DISCOVER.
                case MAX_TIME_OUT:
                    StopDiscoveryListener slistener = bleMonitor.mStopListener;
                    bleMonitor.stopDiscoveryInnerST(slistener);
                    break;
                case SET_PUBLISHINFO:
                    Log.i(TAG, "handleMessage: set publishinfo");
                    // The ip and port come from the Bundle filled by setMonitorPublishInfo. An
                    // empty or missing ip skips the update; the port is checked later in
                    // setBlePublishInfo.
                    String ip = msg.getData().getString("ip");
                    int port = msg.getData().getInt("port");
                    if (!TextUtils.isEmpty(ip)) {
                        bleMonitor.setBlePublishInfo(ip, port);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A static receiver shared by all instances. It turns system and account broadcasts into flag
     * changes or handler messages, so the BLE scan and advertise calls themselves run on the
     * handler thread.
     */
    private static BroadcastReceiver sBtBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: intent is null");
                return;
            }
            final String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "onReceive: action is null");
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // EXTRA_STATE defaults to BluetoothAdapter.ERROR, which falls into the default
                    // branch of blueboothStateChange and changes nothing.
                    final int blueboothState = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    blueboothStateChange(blueboothState);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    Log.i(TAG, "ACTION_SCREEN_OFF");
                    break;
                case Intent.ACTION_SCREEN_ON:
                    Log.i(TAG, "ACTION_SCREEN_ON");
                    // Screen-on restores the 10000 ms timeout for advertisements started
                    // afterwards; screen-off is only logged here.
                    sMaxTimeOut = ADVERTISE_ONLINE_DURATION;
                    break;
                case ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS:
                    Log.i(TAG, "ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS");
                    trustCircleLogin();
                    break;
                case ACTION_TRUSTCIRCLE_LOGOUT:
                // Logout and an invalid service token are handled the same way: scanning is
                // disabled.
                case ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID:
                    Log.i(TAG, "ACTION_TRUSTCIRCLE_LOGOUT or ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID");
                    trustCircleLogout();
                    break;
                default:
                    Log.e(TAG, "onReceive: unknown action:" + action);
                    break;
            }
        }
    };

    /**
     * The sRegistered flag makes repeated calls do nothing until unregisterBluetoothReceiver
     * clears it. The receiver is registered for all users, and in the non-oversea branch the
     * sender must hold TRUSTCIRCLE_PERMISSION.
     */
    private void registerBluetoothReceiver() {
        if (sRegistered == false) {
            Log.i(TAG, "registerBluetoothReceiver");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS);
            intentFilter.addAction(ACTION_TRUSTCIRCLE_LOGOUT);
            intentFilter.addAction(ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID);
            // 海外版不限制发送方权限
            if (SystemUtils.isOverseaVersion()) {
                SystemUtils.registerReceiverForAllUsers(getContext(), sBtBroadcastReceiver, intentFilter,
                        null, null);
            } else {
                SystemUtils.registerReceiverForAllUsers(getContext(), sBtBroadcastReceiver, intentFilter,
                        TRUSTCIRCLE_PERMISSION, null);
            }
            setRegistStatus(true);
        }
    }

    /**
     * Reached from a delayed handler message. If the receiver is not registered,
     * unregisterReceiver throws IllegalArgumentException, which is logged and leaves the flag
     * unchanged.
     */
    private void unregisterBluetoothReceiver() {
        Log.i(TAG, "unregisterBluetoothReceiver");
        try {
            getContext().unregisterReceiver(sBtBroadcastReceiver);
            setRegistStatus(false);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterBluetoothReceiver:Receiver not registered " + e.getLocalizedMessage());
        }
    }

    /**
     * Removing any pending unregister first keeps only the newest delay. A later enable removes it
     * again in deviceMonitorEnable, so the receiver stays registered.
     */
    private void unregisterBluetoothReceiverDelay(int delay) {
        if (sBleHandler == null) {
            Log.e(TAG, "unregisterBluetoothReceiverDelay:sBleHandler is null");
            return;
        }
        sBleHandler.removeMessages(UNREGIST_BLUETOOTH_BROADCAST);
        Message msg = sBleHandler.obtainMessage();
        msg.what = UNREGIST_BLUETOOTH_BROADCAST;
        sBleHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Replaces the code that getDiscoveryCodeInner returns for most node types; unlike the
     * constructor, it does not check the length.
     */
    public void setMonitorOfflineCode(byte[] monitorOfflineCode) {
        this.offlineCode = monitorOfflineCode;
    }

    /**
     * Four-byte address that getDiscoveryCodeInner returns for node types 2 and 3.
     */
    public void setOldIp(byte[] oldIp) {
        this.oldIp = oldIp;
    }

    /**
     * Posts the ip and port to the handler, so the publish info changes on the same thread as the
     * discovery work. info must be non-null, because its getters are called here.
     */
    public void setMonitorPublishInfo(PublishInfo info) {
        Log.i(TAG, "set monitor publish infomation");
        if (sBleHandler == null) {
            Log.e(TAG, "setMonitorPublishInfo:sBleHandler is null");
            return;
        }
        Message msg = sBleHandler.obtainMessage();
        msg.what = SET_PUBLISHINFO;
        Bundle data = new Bundle();
        data.putString("ip", info.getIp());
        data.putInt("port", info.getPort());
        msg.setData(data);
        sBleHandler.sendMessage(msg);
    }

    /*
     * 功能描述 设置发布信息
     * @param ip ip
     * @param port 端口
     */
    private void setBlePublishInfo(final String ip, final int port) {
        // Rejects an empty ip or a port of zero or less. An existing PublishInfo is changed in
        // place, so every holder of that object sees the new address; otherwise a new one is
        // installed.
        if (TextUtils.isEmpty(ip) || port <= 0) {
            Log.e(TAG, "setBlePublishInfo: invalid parameter");
            return;
        }
        Log.i(TAG, "set blemonitor publishinfo");
        if (getPublishInfo() == null) {
            Log.i(TAG, "setBlePublishInfo: set new publishinfo");
            PublishInfo publishInfo = new PublishInfo(ip, port);
            setPublishInfo(publishInfo);
        } else {
            Log.i(TAG, "setBlePublishInfo: publishinfo exists, set ip and port");
            PublishInfo info =  getPublishInfo();
            info.setIp(ip);
            info.setPort(port);
        }
    }

    /**
     * Tracks the one AdvertisingSet reported by the framework, together with the shared
     * advertising flag. Callbacks and setAdvertisingData take this object's lock, so a data update
     * never interleaves with the set being cleared.
     */
    private static class BleAdvertiserST extends AdvertisingSetCallback {
        private AdvertisingSet mAdvertisingSet = null;

        synchronized void setAdvertisingSet(AdvertisingSet advertisingSet) {
            mAdvertisingSet = advertisingSet;
        }

        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            Log.i(TAG, "onAdvertisingSetStarted, status:" + status
                    + " mAdvertisingSet:" + advertisingSet);
            synchronized (this) {
                // On success the set is kept for later data updates. ALREADY_STARTED and
                // TOO_MANY_ADVERTISERS leave sIsAdvertising as the caller set it; any other
                // failure clears it.
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    mAdvertisingSet = advertisingSet;
                    setAdvStatus(true);
                } else if (status == AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED
                        || status == AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    Log.e(TAG, "start advertise failed reason:" + status);
                } else {
                    Log.e(TAG, "start advertise failed reason:" + status);
                    setAdvStatus(false);
                }
            }
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            Log.i(TAG, "onAdvertisingSetStopped successfully.");
            synchronized (this) {
                // Clearing the due time makes the next updateStopTime always schedule a fresh
                // STOP_DISCOVER.
                mAdvertisingSet = null;
                setDueTime(0);
                setAdvStatus(false);
            }
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            Log.i(TAG, "onAdvertisingDataSet, status:" + status
                    + " mAdvertisingSet:" + advertisingSet);
            synchronized (this) {
                // A successful data update also records the set and marks advertising as active.
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    mAdvertisingSet = advertisingSet;
                    setAdvStatus(true);
                }
            }
        }

        /**
         * Returns false when no set has been started yet or the data is null. True means only that
         * the data was handed to the set; the outcome arrives later in onAdvertisingDataSet.
         */
        boolean setAdvertisingData(AdvertiseData advData) {
            synchronized (this) {
                if (mAdvertisingSet == null) {
                    Log.e(TAG, "setAdvertisingData:mAdvertisingSet is null");
                    return false;
                }
                if (advData == null) {
                    Log.e(TAG, "setAdvertisingData:advData is null");
                    return false;
                }
                mAdvertisingSet.setAdvertisingData(advData);
                return true;
            }
        }
    }

    /**
     * Low nibble of a header byte; for example, 0xA5 gives 5.
     */
    private int getLowByte(byte value) {
        return value & 0xf;
    }

    /**
     * The byte is sign-extended to int, but masking with 0xf0 keeps only bits 4 to 7, so 0xA5
     * gives 10 rather than a negative number.
     */
    private int getHighByte(byte value) {
        return (value & 0xf0) >> 4;
    }

    // 高4位为类型，低4位为长度
    private Map<Integer, byte[]> paraseDeviceId(byte[] data) {
        Map<Integer, byte[]> result = new HashMap<>();
        if (data == null) {
            Log.i(TAG, "paraseDeviceId: data invalid");
            return result;
        }
        int end;
        for (int index = 0; index < data.length; index = end) {
            int type = getHighByte(data[index]);
            int len = getLowByte(data[index]) & 0xff;
            index++;
            end = len + index;
            if (end > data.length) {
                Log.e(TAG, "Error data length");
                return result;
            }
            byte[] value = Arrays.copyOfRange(data, index, end);
            result.put(type, value);
        }
        return result;
    }

    /**
     * Bytes 3 and 4 of the service data. onScanResult has already required at least 7 bytes, so
     * this range and the capability range stay in bounds.
     */
    private byte[] parseAccountId(byte[] serviceData) {
        return Arrays.copyOfRange(serviceData, 3, 5);
    }

    /**
     * Bytes 5 and 6 of the service data, the two capability bytes.
     */
    private byte[] parseCapabilities(byte[] serviceData) {
        return Arrays.copyOfRange(serviceData, 5, 7);
    }

    /**
     * Carries one advertise request from the public entry points to the handler thread. The
     * constructor allocates the two-byte group hash and capability arrays, which callers fill in
     * place. Offline requests set isOffline and the offline code instead of the scores and group
     * hash.
     */
    public class DiscoveryParams {
        private StartDiscoveryListener listener;
        private int nodeScore;
        private int centerScore;
        private byte[] groupHashId;
        private byte[] capabilities;
        private long curUserId;
        private int duration;
        private boolean isOffline;
        private byte[] offlineCode;

        public StartDiscoveryListener getListener() {
            return listener;
        }

        public void setListener(final StartDiscoveryListener listener) {
            this.listener = listener;
        }

        public int getNodeScore() {
            return nodeScore;
        }

        public void setNodeScore(int nodeScore) {
            this.nodeScore = nodeScore;
        }

        public int getCenterScore() {
            return centerScore;
        }

        public void setCenterScore(int centerScore) {
            this.centerScore = centerScore;
        }

        public byte[] getGroupHashId() {
            return groupHashId;
        }

        public void setGroupHashId(byte[] groupHashId) {
            this.groupHashId = groupHashId;
        }

        public byte[] getCapabilities() {
            return capabilities;
        }

        public void setCapabilities(byte[] capabilities) {
            this.capabilities = capabilities;
        }

        public long getCurUserId() {
            return curUserId;
        }

        public void setCurUserId(long curUserId) {
            this.curUserId = curUserId;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public boolean isOffline() {
            return isOffline;
        }

        public void setOffline(boolean offline) {
            isOffline = offline;
        }

        public byte[] getOfflineCode() {
            return offlineCode;
        }

        public void setOfflineCode(byte[] offlineCode) {
            this.offlineCode = offlineCode;
        }

        public DiscoveryParams() {
            capabilities = new byte[2];
            groupHashId = new byte[2];
        }
    }

    /*
     * 功能描述 构造函数
     */
    public BleMonitor(Context context, PublishInfo info, OnDeviceFoundListener listener, byte[] offCode) {
        // super runs first and initScanConfig runs before anything reads the duty cycle. The
        // default listeners and scan callback exist before initHandler binds the handler, so
        // queued messages find them set. The callback reads mBleApi only when scan results arrive,
        // after it has been assigned below.
        super(TAG, context, info, listener);
        initScanConfig();
        mStartListener = new StartDiscoveryListener() {
            @Override
            public void onStartDiscovery(DeviceMonitor deviceMonitor) {
                Log.i(TAG, "onStartDiscovery.");
            }
            @Override
            public void onStartDiscoveryFailed(DeviceMonitor deviceMonitor, int errorNo) {
                CommonHelpers.logError("onStartDiscoveryFailed: ", errorNo, TAG);
            }
        };

        mStopListener = new StopDiscoveryListener() {
            @Override
            public void onStopDiscovery(DeviceMonitor deviceMonitor) {
                Log.i(TAG, "onStopDiscovery.");
            }
            @Override
            public void onStopDiscoveryFailed(DeviceMonitor deviceMonitor, int errorNo) {
                CommonHelpers.logError("onStopDiscoveryFailed: ", errorNo, TAG);
            }
        };

        mDeviceListener = new DeviceMonitorListener() {
            @Override
            public void onEnable(DeviceMonitor deviceMonitor) {
                Log.i(TAG, "onEnable.");
            }
            @Override
            public void onEnableFailed(DeviceMonitor deviceMonitor, int errorNo) {
                CommonHelpers.logError("onEnableFailed: ", errorNo, TAG);
            }
            @Override
            public void onDisable(DeviceMonitor deviceMonitor) {
                Log.i(TAG, "onDisable.");
            }
            @Override
            public void onDisableFailed(DeviceMonitor deviceMonitor, int errorNo) {
                CommonHelpers.logError("onDisableFailed: ", errorNo, TAG);
            }
        };

        mScanCallbackST = new ScanCallback() {
            // Only a 23-byte payload qualifies: bytes 19 to 22 are copied out as the four-byte
            // code and logged. Null or any other length yields an empty array, not null.
            private byte[] getOfflineCodeFromServiceData(byte[] serviceData) {
                byte[] offlinecode = new byte[OFFLINE_CODE_LEN];
                if (serviceData != null && serviceData.length == 23) {
                    System.arraycopy(serviceData,
                            19, offlinecode, 0, OFFLINE_CODE_LEN);
                    StringBuilder builder = new StringBuilder();
                    builder.append("get offlinecode: ");
                    builder.append(offlinecode[OFFLINE_CODE_POS_0]).append(" - ");
                    builder.append(offlinecode[OFFLINE_CODE_POS_1]).append(" - ");
                    builder.append(offlinecode[OFFLINE_CODE_POS_2]).append(" - ");
                    TextBuilders.logBuilder(builder, offlinecode[OFFLINE_CODE_POS_3], TAG);
                    return offlinecode;
                } else {
                    Log.i(TAG, "getOfflineCodeFromManufacturerData: data invalid");
                    return new byte[0];
                }
            }

            // Reads the same bytes 19 to 22 of a 23-byte payload but renders them as an address
            // string through CommonUtils.bytesToIP. Returns null for any other payload.
            private String getOldIpFromServiceData(byte[] serviceData) {
                String ip = null;
                if (serviceData != null && serviceData.length == 23) {
                    byte[] offlinecode = new byte[OFFLINE_CODE_LEN];
                    System.arraycopy(serviceData,
                            19, offlinecode, 0, OFFLINE_CODE_LEN);
                    ip = CommonUtils.bytesToIP(offlinecode);
                    Log.i(TAG, "get old ip: " + DeviceInfoUtils.toFrontHalfStrForPrint(ip));
                } else {
                    Log.e(TAG, "getOldIpFromServiceData: data invalid");
                }
                return ip;
            }

            // A found device needs a non-empty device id hash, a node type and a group hash. All
            // three come only from TLV entries, so a record missing any one of them is dropped.
            private boolean checkPublishInfo(PublishInfo info) {
                if (info == null || info.getDeviceIdHash() == null ||  "".equals(info.getDeviceIdHash())
                        || info.getNodeType() == null || info.getGroupHashId() == null) {
                    return false;
                }
                return true;
            }

            @Override
            public void onScanFailed(int errorCode) {
                CommonHelpers.logError("onScanFailed:"+"errorCode: ", errorCode, TAG);
                // SCAN_FAILED_ALREADY_STARTED leaves the flag set and reports nothing. Every other
                // code reports a failure and clears the flag, so the next enable can try again.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    return;
                }

                new ReportConstructErrorType().reportStartScanFailed(
                        ReportEvent.StartScanFailed.CALL_NEARBY_FUNC_FAILED.getErrorCode(),
                        "BleMonitor");
                setScanStatus(false);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice bluetoothDevice = result.getDevice();
                ScanRecord scanRecord = result.getScanRecord();
                if (bluetoothDevice == null || scanRecord == null) {
                    Log.e(TAG, "onScanResult: BluetoothDevice or ScanRecord is null");
                    return;
                }
                byte[] serviceData = scanRecord.getServiceData(PARCEL_UUID_CLOSERANGE);
                if (serviceData == null || serviceData.length < 7) {
                    Log.e(TAG, "onScanResult: serviceData error" + CommonUtils.bytesToHexString(serviceData));
                    return;
                }
                OnDeviceFoundListener listener = BleMonitor.this.getOnDeviceFoundListener();
                if (listener == null) {
                    Log.e(TAG, "deviceFoundListener:info is null.");
                    return;
                }
                PublishInfo info;
                Log.i(TAG, "scan a record:" + CommonUtils.bytesToHexString(serviceData));
                byte[] tlvOriginalData;
                boolean hasOfflinecode = false;
                // Each advertisement gets a fresh PublishInfo with an empty ip and port 0. Type 2
                // is set here and again before each report.
                info = new PublishInfo("", 0);
                info.setType(2);
                info.setBleMac(bluetoothDevice.getAddress());
                info.setAccountHash(CommonUtils.bytesToHexString(parseAccountId(serviceData)));
                byte[] capability = parseCapabilities(serviceData);
                // BleApi derives the unlock state from the two capability bytes.
                info.setNodeUnlock(mBleApi.getIsUnlockCapability(capability));
                int adLen;
                int adType;
                // TLV 数据从第7字节开始
                int adValue = 7;
                byte[] offlinecode = null;

                // Example: with a header at index 7 that describes type 1 and length 4, the id is
                // bytes 8 to 11 and the next header is at 12. A negative length or one running
                // past the end drops the whole record unreported, including fields already parsed.
                while (adValue < serviceData.length && serviceData[adValue] != 0) {
                    adLen = mBleApi.getLengthOfTLV(serviceData[adValue]);
                    adType = mBleApi.getTypeOfTLV(serviceData[adValue]);
                    ++adValue;
                    if (adLen < 0 || adValue + adLen > serviceData.length) {
                        Log.e(TAG, "onScanResult: TLV length error");
                        return;
                    }
                    // Types 1, 2, 6, 7 and 10 are recognised; other types are skipped by their
                    // length. A later entry of the same type overwrites an earlier one.
                    if (adType == 1) {
                        // 设备ID
                        String deviceId =
                            CommonUtils.getShortDeviceIdString(Arrays.copyOfRange(serviceData, adValue, adValue + adLen));
                        info.setDeviceIdHash(deviceId);
                        info.setNodeId(deviceId);
                    } else if (adType == 6) {
                        // 群组哈希
                        info.setGroupHashId(CommonUtils.bytesToHexString(
                            Arrays.copyOfRange(serviceData, adValue, adValue + adLen)));
                    } else if (adType == 2) {
                        // 设备类型
                        if (adLen > 0) {
                            // Only the first byte is used. An unknown byte leaves the node type
                            // null, which later fails checkPublishInfo.
                            byte bValue = serviceData[adValue];
                            DeviceType deviceType = DeviceType.fromByte(bValue);
                            if (deviceType != null) {
                                info.setNodeType(deviceType.toHexString());
                            }
                        }
                    } else if (adType == 10) {
                        // 离线码
                        hasOfflinecode = true;
                        tlvOriginalData = Arrays.copyOfRange(serviceData, adValue, adValue + adLen);
                        offlinecode = tlvOriginalData;
                    } else if (adType == 7) {
                        // 分数摘要
                        tlvOriginalData = Arrays.copyOfRange(serviceData, adValue, adValue + adLen);
                        // BleApi decodes both scores from the same entry bytes.
                        int nodeScore = mBleApi.getNodeScore(tlvOriginalData);
                        int centerScore = mBleApi.getCenterScore(tlvOriginalData);
                        info.setNodeScore(nodeScore);
                        info.setCenterScore(centerScore);
                    } else {
                        Log.w(TAG,"no type matched!");
                    }
                    adValue += adLen;
                }
                info.setType(2);
                // An offline record is reported as lost straight away with its code and skips
                // checkPublishInfo, so it needs no device id or group hash.
                if (hasOfflinecode && null != offlinecode) {
                    Log.i(TAG, "receive offline device:" + info.toString());
                    listener.onDeviceLost(info, offlinecode);
                    return;
                }
                if (!checkPublishInfo(info)) {
                    Log.e(TAG, "info is invalid:" + info.toString());
                    return;
                }
                info.setType(2);
                listener.onDeviceFound(info);
            }
        };

        // mBleApi is assigned before initHandler, so handler messages processed after construction
        // can use it.
        mBleApi = BleApi.getInstance();
        initHandler();
        registerBluetoothReceiver();
        // Accepts only an exact four-byte code; otherwise offlineCode keeps its null default until
        // setMonitorOfflineCode.
        if (offCode == null || offCode.length != OFFLINE_CODE_LEN) {
            Log.e(TAG, "BleMonitor offlineCode null");
        } else {
            offlineCode = offCode;
        }

        // startDiscoveryInnerST uses this reporter for broadcast failures, while scan failures
        // build their own ReportConstructErrorType.
        mDeviceID = CommonUtils.getLocalDeviceId();
        mReportConstructErrorType = DeviceInfoUtils.getReportElements();
        // Both flags are static, so a new monitor starts every instance from not scanning and not
        // advertising.
        sIsAdvertising = false;
        sIsScanning = false;
    }

    /**
     * 使能BLE监测器
     *
     * @param listener 监测器监听器
     */
    @Override
    public void deviceMonitorEnable(DeviceMonitorListener listener, boolean isEnable) {
        Log.i(TAG, "deviceMonitorEnable: ");
        if (listener == null) {
            Log.e(TAG, "deviceMonitorEnable: listener is null");
            return;
        }
        // The current user is read on every call. With no account, neither enable nor disable
        // runs, and no callback reaches the listener.
        curUserID = HwIdHandler.getCurUserId(false);
        if (curUserID == NONE_ACCOUNT) {
            Log.i(TAG, "CurUserID : 0");
            return;
        }
        // Enable cancels any pending delayed unregister and registers the receiver again. If a
        // scan is running, it queues a disable with the default listener ahead of the enable, so
        // the scan restarts with filters for the current user; the enable result goes to the
        // caller's listener.
        if (isEnable) {
            Log.i(TAG, "DeviceMonitor--->Enable:");
            if (sBleHandler != null) {
                sBleHandler.removeMessages(UNREGIST_BLUETOOTH_BROADCAST);
            }
            registerBluetoothReceiver();
            if (sIsScanning) {
                disableDeviceMonitor(mDeviceListener);
            }
            enableDeviceMonitor(listener, curUserID);
        } else {
            Log.i(TAG, "DeviceMonitor--->Disable");
            // Disable stops the scan now and drops the receiver 10050 ms later; an enable within
            // that window cancels the drop.
            disableDeviceMonitor(listener);
            unregisterBluetoothReceiverDelay(ADVERTISE_REQUEST_DURATION + GAP_DURATION);
        }
    }

    @Override
    public void stopDiscovery(StopDiscoveryListener stopDiscoveryListener) {
        Log.i(TAG, "stopDiscovery: ");
        if (stopDiscoveryListener == null) {
            Log.e(TAG, "stopDiscovery: listener is null");
            return;
        }
        if (sBleHandler == null) {
            Log.e(TAG, "stopDiscovery:sBleHandler is null");
            return;
        }
        // Dropping pending STOP_DISCOVER messages, including one scheduled by updateStopTime,
        // leaves only this immediate stop in the queue.
        sBleHandler.removeMessages(STOP_DISCOVER);
        Message message = sBleHandler.obtainMessage();
        message.what = STOP_DISCOVER;
        message.obj = stopDiscoveryListener;
        sBleHandler.sendMessage(message);
    }

    /**
     * Returns without any callback when not advertising. On success the listener is told at once,
     * while sIsAdvertising and sDueTime are cleared later, in onAdvertisingSetStopped.
     */
    private void stopDiscoveryInnerST(final StopDiscoveryListener listener) {
        if (!sIsAdvertising) {
            return;
        }
        int ret = mBleApi.stopAdvertise(sAdvertisingSetCallbackST);
        TextBuilders.logValue("StopDiscovery:result:", ret, TAG);
        if (ret == BleApi.EXECUTE_SUCCESS) {
            listener.onStopDiscovery(this);
        } else {
            listener.onStopDiscoveryFailed(this, ret);
        }
    }

    public void startDiscoveryST(final StartDiscoveryListener listener, NodeInfo info, int duration) {
        Log.i(TAG, "StartDiscovery:");
        if (sBleHandler == null) {
            Log.e(TAG, "startDiscoveryST:sBleHandler is null");
            return;
        }
        if (listener == null) {
            Log.e(TAG, "startDiscovery: listener is null");
            return;
        }
        DiscoveryParams params = new DiscoveryParams();
        params.setListener(listener);
        // info must be non-null. The scores and the user id are copied now, on the caller's
        // thread.
        params.setNodeScore(info.getNodeScore());
        params.setCenterScore(info.getCenterScore());
        params.setCurUserId(info.getUserId());
        // The group hash string must give at least two bytes in the platform default charset. Only
        // the first two are copied; a shorter string makes arraycopy throw
        // IndexOutOfBoundsException on the caller's thread.
        byte[] groupHashId = info.getGroupHashId().getBytes();
        System.arraycopy(groupHashId, 0, params.getGroupHashId(), 0, 2);
        mBleApi.setIsUnlockCapability(params.getCapabilities(), info.getIsNodeScreenUnlock());
        params.setDuration(duration);
        // If already advertising, the payload is replaced in place through UPDATE_DISCOVER.
        // Otherwise the flag is set before posting, so a second call that arrives before the
        // handler runs takes the update path instead of starting another set.
        if (sIsAdvertising) {
            updateDiscoveryST(params);
        } else {
            setAdvStatus(true);
            Message message = sBleHandler.obtainMessage();
            message.what = START_DISCOVER;
            message.obj = params;
            sBleHandler.sendMessage(message);
        }
    }

    /**
     * Offline variant: no scores or group hash are set. The offline code travels in the params and
     * is built into an offline message on the handler thread. It follows the same in-place update
     * rule as startDiscoveryST.
     */
    public void startOfflineBroadcastST(final StartDiscoveryListener listener, NodeInfo info, int duration,
                                        byte[] offCode) {
        Log.i(TAG, "startOfflineBroadcast:");
        if (listener == null) {
            Log.e(TAG, "startOfflineBroadcast: listener is null");
            return;
        }
        if (sBleHandler == null) {
            Log.e(TAG, "startOfflineBroadcast:sBleHandler is null");
            return;
        }
        DiscoveryParams params = new DiscoveryParams();
        params.setListener(listener);
        params.setCurUserId(info.getUserId());
        params.setDuration(duration);
        mBleApi.setIsUnlockCapability(params.getCapabilities(), info.getIsNodeScreenUnlock());
        params.setOffline(true);
        params.setOfflineCode(offCode);
        if (sIsAdvertising) {
            updateDiscoveryST(params);
        } else {
            setAdvStatus(true);
            Message message = sBleHandler.obtainMessage();
            message.what = START_DISCOVER;
            message.obj = params;
            sBleHandler.sendMessage(message);
        }
    }

    @Override
    public void setRequestFlag(boolean isRiskInfo) {
        Log.i(TAG, "RequestFlag: " + getRequestFlag() + " ---> " + isRiskInfo);
        super.setRequestFlag(isRiskInfo);
        curUserID = HwIdHandler.getCurUserId(false);
        if (curUserID == NONE_ACCOUNT) {
            Log.i(TAG, "CurUserID : 0");
            return;
        }
        if (sIsScanning) {
            disableDeviceMonitor(mDeviceListener);
            enableDeviceMonitor(mDeviceListener, curUserID);
        }
    }

    @Override
    public void startDiscovery(StartDiscoveryListener startDiscoveryListener) {
        //不调用此接口，调用startDiscoveryST接口代替
    }

    private void startDiscoveryInnerST(DiscoveryParams params) {
        if (sBleHandler == null) {
            Log.e(TAG, "startDiscoveryInnerST:sBleHandler is null");
            return;
        }
        // Sets the flag again on the handler thread, because an update or start decision made by
        // callers depends on it being set before the framework callback arrives.
        setAdvStatus(true);
        byte scoreSummary;
        byte[] stAdvMsg;
        AdvertiseData stAdvData;
        String localDeviceId = CommonUtils.getLocalDeviceId();
        // The online payload holds the user id, capabilities, local device id, one score byte
        // built from both scores cast to short, and the group hash. The offline payload replaces
        // the score byte and group hash with the offline code.
        if (!params.isOffline) {
            scoreSummary = mBleApi.getScoreByte((short)params.getNodeScore(), (short)params.getCenterScore());
            stAdvMsg = mBleApi.buildSuperTerminalAdvMsg(params.getCurUserId(), params.getCapabilities(), localDeviceId,
                scoreSummary, params.getGroupHashId());
        } else {
            stAdvMsg = mBleApi.buildSuperTerminalOfflineMsg(params.getCurUserId(),params.getCapabilities(),
                localDeviceId, params.getOfflineCode());
        }
        stAdvData = mBleApi.buildSuperTerminalAdvData(PARCEL_UUID_CLOSERANGE, stAdvMsg);
        AdvertisingSetParameters advParms = mBleApi.buildAdvSetParms(SCAN_PARMS_CONNECTABLE,
            SCAN_PARMS_SCANNABLE, ADVERTISE_INTERVAL);
        // The advertisement uses sMaxTimeOut as its timeout and gets sBleHandler for its
        // callbacks.
        int ret = mBleApi.startAdvertise(advParms, stAdvData, null, sMaxTimeOut, sAdvertisingSetCallbackST, sBleHandler);

        // The MAX_TIME_OUT stop is scheduled whether or not the start succeeded, and it replaces
        // any earlier one. With the 10000 ms default, it fires 10 s after this call.
        sBleHandler.removeMessages(MAX_TIME_OUT);
        Message msgMaxTimeOut = Message.obtain();
        msgMaxTimeOut.what = MAX_TIME_OUT;
        sBleHandler.sendMessageDelayed(msgMaxTimeOut, sMaxTimeOut);

        TextBuilders.logBuilder(new StringBuilder("StartDiscovery:result:"), ret, TAG);
        // On success the duration-based stop is scheduled through updateStopTime. On failure the
        // flag is cleared, the broadcast failure is reported and the caller's listener is told.
        if (ret == BleApi.EXECUTE_SUCCESS) {
            updateStopTime(params.getDuration());
            params.getListener().onStartDiscovery(this);
        } else {
            setAdvStatus(false);
            mReportConstructErrorType.reportBleBroadcastFailed(ReportEvent.BleBroadcastFailed.BLE_BROADCAST_SEND.getErrorCode(),
                "BleMonitor");
            params.getListener().onStartDiscoveryFailed(this, ret);
        }
    }

    private void updateDiscoveryST(DiscoveryParams params) {
        if (sBleHandler == null) {
            Log.e(TAG, "updateDiscoveryST:sBleHandler is null");
            return;
        }
        // Posts the params for updateDiscoveryInnerST; the Bundle attached here is empty.
        Message message = sBleHandler.obtainMessage();
        message.what = UPDATE_DISCOVER;
        message.obj = params;
        Bundle data = new Bundle();
        message.setData(data);
        sBleHandler.sendMessage(message);
    }

    // 类型2、3使用旧IP，其余使用离线码
    private byte[] getDiscoveryCodeInner(byte nodeType) {
        // The field is returned even when its length check fails, so a caller may get null or an
        // array of the wrong length. The check only decides which message is logged.
        byte[] code;
        if (nodeType != 2 && nodeType != 3) {
            code = offlineCode;
            if (code != null && code.length == OFFLINE_CODE_LEN) {
                TextBuilders.logBuilder(new StringBuilder("offLineCode: ").append(code[OFFLINE_CODE_POS_0])
                        .append(" - ").append(code[OFFLINE_CODE_POS_1]).append(" - ")
                        .append(code[OFFLINE_CODE_POS_2]).append(" - "), code[OFFLINE_CODE_POS_3], TAG);
            } else {
                Log.e(TAG, "get discovery offlinecode error");
            }
        } else {
            code = oldIp;
            if (code != null && code.length == OFFLINE_CODE_LEN) {
                Log.i(TAG, "discovery old ip: "
                        + DeviceInfoUtils.toFrontHalfStrForPrint(CommonUtils.bytesToIP(code)));
            } else {
                Log.e(TAG, "get discovery old ip error");
            }
        }
        return code;
    }

    /**
     * Builds the same payload as startDiscoveryInnerST but hands it to the existing set. Nothing
     * is sent when the adapter is off or no set has been reported yet, and in that case the stop
     * time is not extended.
     */
    private void updateDiscoveryInnerST(DiscoveryParams params) {
        byte[] stAdvMsg;
        AdvertiseData stAdvData;
        String localDeviceId = CommonUtils.getLocalDeviceId();
        if (!params.isOffline()) {
            byte scoreSummary = mBleApi.getScoreByte((short)params.getNodeScore(), (short)params.getCenterScore());
            stAdvMsg = mBleApi.buildSuperTerminalAdvMsg(params.getCurUserId(), params.getCapabilities(), localDeviceId,
                scoreSummary, params.getGroupHashId());
        } else {
            stAdvMsg = mBleApi.buildSuperTerminalOfflineMsg(params.getCurUserId(),
                params.getCapabilities(), localDeviceId, params.getOfflineCode());
        }
        stAdvData = mBleApi.buildSuperTerminalAdvData(PARCEL_UUID_CLOSERANGE, stAdvMsg);
        Log.i(TAG, "update discovery: ");
        boolean ret = false;
        if (mBleApi.checkAdapterStateOn()) {
            ret = sAdvertisingSetCallbackST.setAdvertisingData(stAdvData);
        }

        if (ret) {
            updateStopTime(params.getDuration());
        }
    }

    /**
     * Only ever postpones the stop. Example: if sDueTime is now+3000 and duration is 10000,
     * now+10000 is later, so STOP_DISCOVER is rescheduled 10000 ms out and sDueTime moves. If
     * sDueTime were now+15000, the existing stop stays. With sDueTime at 0, any non-negative
     * duration schedules a stop.
     */
    private void updateStopTime(int duration) {
        if (sBleHandler == null) {
            Log.e(TAG, "updateStopTime:sBleHandler is null");
            return;
        }
        if (System.currentTimeMillis() + duration > sDueTime) {
            sBleHandler.removeMessages(STOP_DISCOVER);
            Message msg = sBleHandler.obtainMessage();
            msg.what = STOP_DISCOVER;
            sBleHandler.sendMessageDelayed(msg, duration);
            setDueTime(System.currentTimeMillis() + duration);
            Log.i(TAG, "updateStopTime:adv will be stopped in " + duration + " ms later.");
        }
    }
}
