/*
 * Runs a Bluetooth LE heartbeat with nearby devices: it advertises short bursts of service data
 * and scans for the same frames from peers. External calls such as tick, onConditionChange and
 * notifyScreenStateChange, and all scan callbacks, become messages on HeartbeatMsgHandler, so
 * scheduling, scanning and device updates run in order on the supplied looper. Four time windows
 * (tick-wake, tick, tock, notify), kept as System.nanoTime end times, decide the flags of each
 * burst, and the advertising-set callback starts another burst when one ends, until every window
 * has passed. Received heartbeat frames are matched against DeviceRepository to refresh timestamps
 * or to report devices through IheartbeatListener. A delayed check after each tick reports devices
 * whose timestamps have gone stale, while non-heartbeat frames go to HiPlayMonitor and come back
 * as compat discoveries.
 */
package com.hihonor.hwddmp.service;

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
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.hihonor.hwddmp.ble.BleApi;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.devicemonitor.HiPlayMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.DeviceConfig;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Optional;
import java.util.UUID;

/**
 * Callers must call onConditionChange with isEnable true before scans or adverts take effect,
 * because startScan, advertise, tock and notifyScreenStateChange return early while
 * isHeartbeatEnabled is false.
 */
class HeartbeatMonitor {
    /**
     * Lowest bit of the last custom-data byte, set by buildCustData when this device's screen is
     * off and tested by parseScanResult on received frames.
     */
    private static final byte BIT_SCREEN_OFF = 1;

    private static final int SCAN_MODE_NONE = 0;

    /**
     * Scan modes are passed straight to BleApi.buildScanSetting; getScanMode picks LOW only with
     * the screen off on a non-active device.
     */
    private static final int SCAN_MODE_LOW = 1003;

    private static final int SCAN_MODE_MID = 1011;

    /**
     * Minimum RSSI handed to buildScanSetting along with each scan mode.
     */
    private static final int VALID_RSSI_LOW_VALUE = -87;

    private static final int ADVERTISE_MODE_NONE = 0;

    /**
     * Advertise modes travel as arg1 of MSG_HEARTBEAT_SCHEDULE_ADV, and each nonzero mode opens
     * its own window in scheduleAdvertise.
     */
    private static final int ADVERTISE_MODE_TICK_WAKE = 1;

    private static final int ADVERTISE_MODE_TICK_NO_WAKE = 2;

    private static final int ADVERTISE_MODE_TOCK = 3;

    private static final int ADVERTISE_MODE_NOTIFY = 4;

    /**
     * Window lengths are in milliseconds and are multiplied by NSEC_PER_MSEC before being added to
     * System.nanoTime; DEFAULT_TICK_MILLIS also sets the offline-check delay and its staleness
     * cutoff.
     */
    private static final int DEFAULT_TICK_MILLIS = 10000;

    private static final int DEFAULT_TOCK_MILLIS = 4000;

    private static final int DEFAULT_NOTIFY_MILLIS = 10000;

    /**
     * Gap in milliseconds between the stop message and the start message when onConditionChange
     * restarts a scan.
     */
    private static final int LISTEN_DELAY = 100;

    private static final String STRING_UUID_CLOSERANGE = "0000FDEE-0000-1000-8000-00805F9B34FB";

    private static final UUID UUID_CLOSERANGE = UUID.fromString(STRING_UUID_CLOSERANGE);

    /**
     * Used as the scan-filter UUID, as the advertised service-data UUID, and as the key for
     * reading service data out of scan records.
     */
    private static final ParcelUuid PARCEL_UUID_CLOSERANGE = new ParcelUuid(UUID_CLOSERANGE);

    /**
     * Interval value passed to buildAdvSetParms for every burst.
     */
    private static final int ADVERTISE_INTERVAL = 32;

    /**
     * Burst length for a newly started set; a reused set gets enableAdvertising duration 200,
     * which the platform counts in 10 ms units, giving the same 2000 ms.
     */
    private static final int DEFAULT_ADV_DURATION_MILLIS = 2000;

    private static final String TAG = "heartbeat";

    private static final long NSEC_PER_MSEC = 1000000;

    private static final int ERRNO_ADV_DISBLED_HW = 60;

    /**
     * Compared with the status in onAdvertisingEnabled; 0 equals
     * AdvertisingSetCallback.ADVERTISE_SUCCESS, so a disable reported with success status triggers
     * advertiseNext.
     */
    private static final int ERRNO_ADV_DISBLED_SW = 0;

    // bit range and count of the random address bits derived from a device id
    private final int RANDOM_ADDRESS_RANGE = 44;

    private final int RANDOM_ADDRESS_NUMBER = 2;

    // Regex literal for deviceId
    private static final String REGEX_DEVICE_ID = "[0-9A-Fa-f]{16,}";

    // Length that need to cut for original UDID
    private final int DEVICE_ID_CUT_LENGTH = 16;

    // Radix for hex conversion
    private final int DEVICE_ID_CUT_RADIX = 16;

    // For compatible, BLE connect timeout
    private static final int COMPATIBLE_BLE_CONNECT_TIMEOUT = 5000;

    //heart beat handler
    private HeartbeatMsgHandler msgHandler;

    /**
     * Handles non-heartbeat and laptop frames, and owns the BLE client connections that
     * getLostDeviceInfo checks before reporting a loss.
     */
    private HiPlayMonitor hiPlayMonitor;

    private DeviceRepository deviceRepository;

    /**
     * Bit positions derived from the local device id and handed to the scan filters; stays null
     * when the id is empty or shorter than 15 characters.
     */
    private int[] localRandomAddress;

    private IheartbeatListener iheartbeatListener;

    private BleApi bleApi;

    /**
     * The same callback instances are passed to start and stop calls, so stopAdvertise and
     * stopScan act on what was started.
     */
    private HeartbeatAdvertiser heartbeatAdvertiser = new HeartbeatAdvertiser();

    private HeartbeatScanner heartbeatScanner = new HeartbeatScanner();

    /**
     * Set by onAdvertisingSetStarted; while it is non-null, advertise reconfigures and re-enables
     * this set instead of starting a new one.
     */
    private AdvertisingSet currentAdvertisingSet;

    // service enabled switch
    private boolean isHeartbeatEnabled = false;

    // screen state
    private boolean isScreenOn = false;

    // advertising status
    private boolean isAdvertising = false;

    // end of the tick window that wakes remote devices
    private long tickWakeEndTime = 0;

    // end of the tick window
    private long tickEndTime = 0;

    // end of the tock window
    private long tockEndTime = 0;

    // end of the screen state notify window
    private long notifyEndTime = 0;

    /**
     * Supplies the advertised id, and its first 15 characters seed localRandomAddress.
     */
    private String localDeviceId;

    /**
     * Changes to a nonzero mode only when BleApi.startScan returns 10000, so after a failed start
     * it stays NONE and the next onConditionChange posts another start.
     */
    private int currScanMode = SCAN_MODE_NONE;

    /**
     * Every message built here runs on the given looper, so the window times and scan mode are
     * changed on that thread.
     */
    HeartbeatMonitor(Context context, DeviceRepository deviceRepository,
        IheartbeatListener listener, Looper looper) {
        msgHandler = new HeartbeatMsgHandler(looper);
        this.deviceRepository = deviceRepository;
        this.iheartbeatListener = listener;
        bleApi = BleApi.getInstance();
        localDeviceId = CommonUtils.getLocalDeviceId();
        hiPlayMonitor = new HiPlayMonitor(context, new HiPlayDeviceCallBack());
        hiPlayMonitor.setDeviceRepository(this.deviceRepository);
        // Fifteen hex characters hold at most 60 bits, so Long.valueOf with radix 16 stays in
        // range; a non-hex character in that prefix makes it throw NumberFormatException.
        if (!TextUtils.isEmpty(localDeviceId) && localDeviceId.length() >= 15) {
            String deviceIdCut = localDeviceId.substring(0, 15);
            localRandomAddress = CommonUtils.randomCommon(0, RANDOM_ADDRESS_RANGE,
                RANDOM_ADDRESS_NUMBER, Long.valueOf(deviceIdCut, DEVICE_ID_CUT_RADIX));
        }
    }

    private void startScan(int mode) {
        if (!isHeartbeatEnabled) {
            LogUtil.i(TAG, "heartbeat disabled, scan abort");
            return;
        }
        long userId = HwIdHandler.getCurUserId(false);
        // MID scans ask buildHiPlayFilters for connectable filters; the user id and the local
        // random bits also go into the filters.
        boolean connectable = mode == SCAN_MODE_MID;
        List<ScanFilter> scanFilters
            = bleApi.buildHiPlayFilters(connectable,
            PARCEL_UUID_CLOSERANGE,
            userId,
            localRandomAddress);
        ScanSettings scanSetting = bleApi.buildScanSetting(
            mode, VALID_RSSI_LOW_VALUE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

        // Only a return of 10000 records the mode; any other code leaves currScanMode unchanged.
        int rc = bleApi.startScan(scanFilters, scanSetting, heartbeatScanner);
        if (rc == 10000) {
            currScanMode = mode;
        }
        LogUtil.i(TAG, "start scan "
            + "mode=" + mode + ", rc=" + rc + ", random bits=" + Arrays.toString(localRandomAddress));
    }

    /**
     * currScanMode is reset whatever the stop result is, so onConditionChange then treats the
     * scanner as idle and starts it again.
     */
    private void stopScan() {
        int result = bleApi.stopScan(heartbeatScanner);
        LogUtil.i(TAG, "stop scan " + currScanMode + ", rc=" + result);
        currScanMode = SCAN_MODE_NONE;
    }

    /**
     * Builds one heartbeat burst from the given flags and either starts a new advertising set or
     * refreshes the current one; it is reached only through advertiseNext, which first checks
     * isAdvertising.
     */
    private void advertise(boolean isWakeRemote, boolean isNotify, boolean needConn, boolean needCompat) {
        if (!isHeartbeatEnabled) {
            LogUtil.i(TAG, "heartbeat disabled, advertise abort");
            return;
        }

        long userId = HwIdHandler.getCurUserId(false);

        // flag bits: 0x08 compat, 0x20 heartbeat, 0x01 wake remote, 0x80 response
        int broadcastType = 0;
        // Example: wake, notify and compat all true give 0x08|0x20|0x01|0x80 = 0xA9, while a plain
        // tock burst gives 0x20, the bit onScanResult tests to recognise heartbeats.
        broadcastType |= needCompat ? 0x08 : 0;
        broadcastType |= 0x20;
        broadcastType |= isWakeRemote ? 0x01 : 0;
        broadcastType |= isNotify ? 0x80 : 0;

        // onScanResult reads six custom bytes from offsets 5 to 10 of a received frame, the same
        // length built here.
        byte[] custData = buildCustData();
        byte[] manData = bleApi.buildHiPlayAdvMsg((byte) broadcastType, localDeviceId, userId, custData);
        AdvertiseData advData = bleApi.buildHiPlayAdvData(PARCEL_UUID_CLOSERANGE, manData);
        AdvertisingSetParameters advParms
            = bleApi.buildAdvSetParms(needConn, needConn, ADVERTISE_INTERVAL);
        int rc = -1;
        // A null set means none is alive, after a stop, a failure or the stopped callback, so a
        // fresh set is started with a 2000 ms duration and msgHandler passed along.
        if (currentAdvertisingSet == null) {
            rc = bleApi.startAdvertise(advParms, advData, null, DEFAULT_ADV_DURATION_MILLIS, heartbeatAdvertiser, msgHandler);
            LogUtil.i(TAG, "advertise " + CommonUtils.bytesToHexString(custData)
                + " wake=" + isWakeRemote + ", resp="
                + isNotify + ", conn=" + needConn + ", ret=" + rc);
        } else {
            LogUtil.i(TAG, "advertise " + CommonUtils.bytesToHexString(custData) + " wake="
                + isWakeRemote + ", resp=" + isNotify + ", conn="
                + needConn + ", set=" + currentAdvertisingSet);
            // isAdvertising is set before the enable result arrives, so an advertiseNext in
            // between does not start a second burst; onAdvertisingEnabled later overwrites it with
            // the reported state.
            isAdvertising = true;
            currentAdvertisingSet.setAdvertisingData(advData);
            currentAdvertisingSet.setAdvertisingParameters(advParms);
            // Duration 200 is in 10 ms units (2000 ms), and 0 sets no event limit, matching the
            // burst length of a new set.
            currentAdvertisingSet.enableAdvertising(true, 200, 0);
        }
        // Each compat burst pushes back the single pending disconnect, so HiPlay clients are
        // dropped 5000 ms after the last compat burst, not the first.
        if (needCompat) {
            msgHandler.removeMessages(HeartbeatMsgHandler.MSG_HEARTBEAT_DISCONNECT_COMPAT);
            msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_DISCONNECT_COMPAT, ERRNO_ADV_DISBLED_SW, null,
                COMPATIBLE_BLE_CONNECT_TIMEOUT);
        }
    }

    /**
     * Returns six bytes: a bitmap holding the random bits of every different-account device id,
     * plus the screen-off flag in the lowest bit of byte 5. With no such ids and the screen on,
     * all six bytes are zero.
     */
    private byte[] buildCustData() {
        byte[] custData = new byte[6];
        Arrays.fill(custData, (byte) 0);
        Set<String> differentDeviceList = deviceRepository.getDifferentAccountDeviceId();
        for (String deviceId : differentDeviceList) {
            // Ids need at least 16 hex digits, but only the first 15 feed Long.valueOf, which
            // keeps the parsed value below Long.MAX_VALUE.
            if (!deviceId.matches(REGEX_DEVICE_ID)) {
                LogUtil.i(TAG, "deviceid format not match");
                continue;
            }
            LogUtil.d(TAG, "buildCustData different account " + deviceId);
            int[] randomAddress = CommonUtils.randomCommon(0, RANDOM_ADDRESS_RANGE,
                RANDOM_ADDRESS_NUMBER, Long.valueOf(deviceId.substring(0, 15), DEVICE_ID_CUT_RADIX));
            // Bits count from the most significant bit of byte 0: bit 13 sets byte 1 with mask 1
            // << 2 = 0x04, and bits 40 to 43 land in the upper four bits of byte 5, leaving its
            // lowest bit for BIT_SCREEN_OFF. Bits from several devices simply merge by OR.
            for (int bit : randomAddress) {
                int index = bit / 8;
                custData[index] |= (1 << (8 - bit % 8 - 1));
            }
        }
        custData[5] |= isScreenOn ? 0 : BIT_SCREEN_OFF;
        return custData;
    }

    /**
     * Also cancels any pending offline check, so after advertising stops (on disable or a NONE
     * tick) the last tick produces no onDeviceLost.
     */
    private void stopAdvertise() {
        int ret = bleApi.stopAdvertise(heartbeatAdvertiser);
        LogUtil.i(TAG, "stop advertise, ret=" + ret);
        msgHandler.removeMessages(HeartbeatMsgHandler.MSG_HEARTBEAT_CHECK_OFFLINE);
        // State is cleared at once, without waiting for onAdvertisingSetStopped, so the next
        // advertise starts a fresh set.
        resetAdvertiseStatus();
    }

    /**
     * Package-visible; the advertiser callbacks also call it on a failed start or a stop.
     */
    void resetAdvertiseStatus() {
        currentAdvertisingSet = null;
        isAdvertising = false;
    }

    /**
     * Merges all open windows into one set of flags; windows overlap freely and each one only adds
     * flags. Example: open tock and notify windows give advertise(false, false, true, false),
     * while an open tick-wake window alone turns every flag on.
     */
    private void advertiseNext() {
        boolean needAdv = false;
        boolean needWake = false;
        boolean needNotify = false;
        boolean needConn = false;
        boolean needCompat = false;
        long now = System.nanoTime();
        if (now < tickWakeEndTime) {
            needAdv = true;
            needWake = true;
            needNotify = true;
            needConn = true;
            needCompat = true;
        }
        if (now < tickEndTime) {
            needAdv = true;
            needNotify = true;
            needConn = true;
            needCompat = true;
        }
        if (now < tockEndTime) {
            needAdv = true;
            needConn = true;
        }
        if (now < notifyEndTime) {
            needAdv = true;
        }
        if (needAdv) {
            // A running burst is not interrupted; when it ends, onAdvertisingEnabled calls back
            // here and the merged flags are used then.
            if (isAdvertising) {
                LogUtil.w(TAG, "is advertising");
            } else {
                advertise(needWake, needNotify, needConn, needCompat);
            }
        } else {
            LogUtil.i(TAG, "no further advertise");
        }
    }

    /**
     * Posted DEFAULT_TICK_MILLIS after a tick mode is scheduled, and it returns early when
     * disabled or with the screen off, so losses are reported only while the screen is on.
     */
    private void checkOffline(boolean isFullChecking) {
        LogUtil.i(TAG, "time up! isWakeRemote=" + isFullChecking);
        if (!isHeartbeatEnabled) {
            LogUtil.i(TAG, "disabled abort checkOffline");
            return;
        }
        if (!isScreenOn) {
            LogUtil.w(TAG, "off screen abort checkOffline");
            return;
        }
        long now = System.nanoTime();
        // The cutoff is 10000 ms before now; multiplying by the long NSEC_PER_MSEC makes the 10^10
        // product a long, so it does not overflow int.
        long last = now - DEFAULT_TICK_MILLIS * NSEC_PER_MSEC;
        //get lost device info
        List<DeviceInfo> lostDevices = getLostDeviceInfo(last, isFullChecking);
        for (DeviceInfo lostDevice : lostDevices) {
            if (iheartbeatListener != null) {
                iheartbeatListener.onDeviceLost(lostDevice);
            }
        }
    }

    /**
     * deviceInfo is the repository match for the frame's id hash, and null means an unknown
     * device, which goes to notifyDeviceFound as new. For a known device, a true isScanTock posts
     * a tock so this side answers with its own burst; the device is reported again if it lacks
     * discovery type 2 or its account hash changed, and otherwise only its heartbeat timestamp is
     * refreshed, which keeps getLostDeviceInfo from counting it lost.
     */
    private void onTock(PublishInfo publishInfo, DeviceInfo deviceInfo, boolean isScanTock, boolean needConn) {
        //check and update device info
        if (deviceInfo == null) {
            notifyDeviceFound(publishInfo, null, isScanTock, needConn, "new");
        } else {
            if (isScanTock) {
                tock();
            }
            if (!deviceInfo.hasDiscoveryType(2)) {
                notifyDeviceFound(publishInfo, deviceInfo, isScanTock, needConn,
                    "ble online");
            } else if (!CommonUtils.isSameAccountId(publishInfo.getAccountHash(), deviceInfo.getAccountId())) {
                notifyDeviceFound(publishInfo, deviceInfo, isScanTock, needConn,
                    "account change");
            } else {
                LogUtil.i(TAG, "> " + (isScanTock ? "tick " : "tock ") + deviceInfo.toSecureString());
                if (deviceRepository != null) {
                    deviceRepository.setDeviceHeartbeat(deviceInfo.getDeviceId(), System.nanoTime());
                }
            }
        }
    }

    /**
     * Only logs unless needDiscReport is true; on the heartbeat path that value is onTock's
     * needConn, so only connectable frames reach onDeviceFound.
     */
    private void notifyDeviceFound(PublishInfo publishInfo, DeviceInfo deviceInfo, boolean isTickScene,
        boolean needDiscReport, String eventType) {
        LogUtil.i(TAG, "> " + eventType + (isTickScene ? " tick " : " tock ")
            + (deviceInfo == null ? "null" : deviceInfo.toSecureString()) + " -> "
            + publishInfo + " T11:" + System.nanoTime() + " connectable=" + needDiscReport);
        if (needDiscReport && iheartbeatListener != null) {
            iheartbeatListener.onDeviceFound(publishInfo);
        }
    }

    /**
     * Runs on the caller's thread, not through msgHandler, and leaves isHeartbeatEnabled
     * unchanged, so later messages can still start scans or bursts.
     */
    void clear() {
        LogUtil.i(TAG, "HeartbeatMonitor clear");
        stopScan();
        stopAdvertise();
        hiPlayMonitor.disconnectAllClients();
    }

    /**
     * Advertising is scheduled through msgHandler, but the local heartbeat is stamped right away.
     * Reason 1 maps to a tick without wake, 2 or 3 to a waking tick, and any other reason to NONE,
     * which closes every window and stops advertising.
     */
    void tick(int reason, String reasonString) {
        if (deviceRepository == null) {
            LogUtil.e(TAG, "deviceRepository is null, tick fail");
            return;
        }

        long now = System.nanoTime();
        int type = getAdvertiseMode(reason);
        LogUtil.i(TAG, "< tick" + " mode=" + getAdvertiseModeString(type) + ", reason=" + reasonString);

        msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_ADV, type, null, 0);
        DeviceInfo deviceInfo = deviceRepository.getLocalDeviceInfo();
        if (deviceInfo != null) {
            deviceInfo.setHeartbeatTimestamp(now);
        }
    }

    /**
     * Both flags are stored first so getScanMode and later bursts see the new screen state.
     * Disabling acts only on the enabled-to-disabled change, purging pending scan and advert
     * messages and posting stops; enabling starts or restarts only the scan, and advertising
     * begins with the next tick, tock or notify.
     */
    void onConditionChange(boolean isEnable, boolean isScreenOn, boolean isInstall) {
        LogUtil.i(TAG, "heartbeat enable=" + isEnable + ", screen=" + isScreenOn);

        boolean isEnableChange = isHeartbeatEnabled != isEnable;
        this.isHeartbeatEnabled = isEnable;
        this.isScreenOn = isScreenOn;
        if (!isHeartbeatEnabled) {
            if (isEnableChange) {
                LogUtil.i(TAG, "stop advertise and scan");
                msgHandler.removeMessages(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_ADV);
                msgHandler.removeMessages(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_SCAN);
                msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_ADV,
                    ADVERTISE_MODE_NONE,
                    null,
                    0);
                msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_SCAN,
                    SCAN_MODE_NONE,
                    null,
                    0);
            }
            return;
        }

        int mode = getScanMode();
        if (currScanMode == SCAN_MODE_NONE) {
            LogUtil.i(TAG, "enable scan mode=" + mode);
            msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_SCAN, mode, null, 0);
        } else {
            // A running scan is restarted when isInstall is true or the wanted mode differs; the
            // stop is posted at once and the new start 100 ms later.
            if (isInstall || (mode != currScanMode)) {
                LogUtil.i(TAG, "restart scan from " + currScanMode + " to " + mode);
                msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_SCAN, SCAN_MODE_NONE, null, 0);
                msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_SCAN,
                    mode,
                    null,
                    LISTEN_DELAY);
            }
        }
    }

    /**
     * Opens a 10000 ms notify window so bursts carry the updated screen-off bit; it uses the
     * isScreenOn stored by onConditionChange, so that call has to come first.
     */
    void notifyScreenStateChange() {
        if (!isHeartbeatEnabled) {
            LogUtil.i(TAG, "disabled abort notifyScreenStateChange");
            return;
        }

        LogUtil.i(TAG, "< notify screen " + (isScreenOn ? "on" : "off"));
        msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_ADV,
            ADVERTISE_MODE_NOTIFY,
            null,
            0);
    }

    /**
     * Each call sets the tock window to end 4000 ms after its message runs, replacing any earlier
     * end.
     */
    private void tock() {
        if (!isHeartbeatEnabled) {
            LogUtil.i(TAG, "disabled abort tock");
            return;
        }
        LogUtil.i(TAG, "< tock");
        msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_SCHEDULE_ADV, ADVERTISE_MODE_TOCK, null, 0);
    }

    /**
     * Service data shorter than 20 bytes is dropped. Offsets read here: byte 2 flags, bytes 3-4
     * account hash, bytes 5-10 custom data, byte 11 device type, bytes 12-19 device id.
     */
    private void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();
        if (device != null && scanRecord != null) {
            byte[] serviceData = scanRecord.getServiceData(PARCEL_UUID_CLOSERANGE);
            if (serviceData == null || serviceData.length < 20) {
                LogUtil.e(TAG, "onScanResult: serviceData error" + CommonUtils.bytesToHexString(serviceData));
                return;
            }
            byte advFlag = serviceData[2];
            boolean isHeartbeat = (advFlag & 0x20) != 0;
            DeviceType deviceType = DeviceType.fromByte(serviceData[11]);
            //if not heartbeat device, compat ble disconvery
            if (!isHeartbeat || deviceType == DeviceType.LAPTOP) {
                LogUtil.d(TAG, "> heartbeat=" + isHeartbeat + ", type=" + deviceType);
                hiPlayMonitor.onScanResult(callbackType, result);
                return;
            }
            // 0x80 is the flag that advertise sets while a tick or tick-wake window is open.
            boolean needDiscReport = (advFlag & 0x80) != 0;
            byte[] custData = Arrays.copyOfRange(serviceData, 5, 11);


            PublishInfo publishInfo = new PublishInfo("", 0);
            publishInfo.setType(2);
            // The hashed id and account bytes set below are what onTock compares against
            // repository records.
            publishInfo.setBleMac(device.getAddress());
            //index 12 - 20(0 start) is deviceid
            String uuidString = CommonUtils.getShortDeviceIdString(Arrays.copyOfRange(serviceData, 12, 20));
            publishInfo.setDeviceIdHash(uuidString);
            publishInfo.setAccountHash(CommonUtils.bytesToHexString(Arrays.copyOfRange(serviceData, 3, 5)));
            parseScanResult(publishInfo, result.isConnectable(), needDiscReport, custData);
        } else {
            LogUtil.e(TAG, "onScanResult: BluetoothDevice or ScanRecord is null");
        }
    }

    /**
     * Walks all repository records and returns the first whose udid CommonUtils.isSameDevice
     * matches the hash; the result is empty when none match.
     */
    private Optional<DeviceInfo> getDeviceInfoByUdidHash(String deviceUUid) {
        for (DeviceInfo deviceInfo : deviceRepository.getAllDeviceInfo()) {
            if (CommonUtils.isSameDevice(deviceInfo.getDeviceUdid(), deviceUUid)) {
                return Optional.of(deviceInfo);
            }
        }
        return Optional.empty();
    }

    private void parseScanResult(PublishInfo publishInfo, boolean isConnectable, boolean needDiscReport, byte[] custData) {
        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(publishInfo.getDeviceIdHash()).orElse(null);
        boolean screenOff = false;
        if (custData.length >= 1) {
            // byte 5: flag
            screenOff = (custData[5] & BIT_SCREEN_OFF) != 0;
        }

        // The frame's response flag becomes onTock's isScanTock and the scan's connectable state
        // becomes needConn, so a tick frame makes this side answer with a tock and only
        // connectable frames are reported.
        onTock(publishInfo, deviceInfo, needDiscReport, isConnectable);
    }

    /**
     * NONE stops the scan; any other value starts one without stopping a running scan first, which
     * is why onConditionChange posts NONE before changing mode.
     */
    private void scheduleScan(int mode) {
        if (mode == SCAN_MODE_NONE) {
            stopScan();
        } else {
            startScan(mode);
        }
    }

    /**
     * Each mode moves only its own window end to now plus its length, so repeated ticks push the
     * window forward instead of adding time. Example: TICK_NO_WAKE at time T sets tickEndTime to T
     * plus 10^10 ns and posts a check-offline with arg1 0 for 10000 ms later.
     */
    private void scheduleAdvertise(int reason) {
        LogUtil.i(TAG, "scheduleAdvertise " + reason);
        long now = System.nanoTime();
        switch (reason) {
            // Moving every end time to now means advertiseNext finds no open window if a callback
            // fires afterwards.
            case ADVERTISE_MODE_NONE:
                tickWakeEndTime = now;
                tickEndTime = now;
                tockEndTime = now;
                notifyEndTime = now;
                stopAdvertise();
                break;
            case ADVERTISE_MODE_TICK_WAKE:
                tickWakeEndTime = now + DEFAULT_TICK_MILLIS * NSEC_PER_MSEC;
                // arg1 1 makes checkOffline's isFullChecking true for waking ticks.
                msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_CHECK_OFFLINE,
                    1,
                    null,
                    DEFAULT_TICK_MILLIS);
                advertiseNext();
                break;
            case ADVERTISE_MODE_TOCK:
                tockEndTime = now + DEFAULT_TOCK_MILLIS * NSEC_PER_MSEC;
                advertiseNext();
                break;
            case ADVERTISE_MODE_TICK_NO_WAKE:
                tickEndTime = now + DEFAULT_TICK_MILLIS * NSEC_PER_MSEC;
                msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_CHECK_OFFLINE,
                    0,
                    null,
                    DEFAULT_TICK_MILLIS);
                advertiseNext();
                break;
            case ADVERTISE_MODE_NOTIFY:
                notifyEndTime = now + DEFAULT_NOTIFY_MILLIS * NSEC_PER_MSEC;
                advertiseNext();
                break;
            default:
                LogUtil.e(TAG, "unknown advertise type " + reason);
                break;
        }
    }

    /**
     * A device counts as lost only if its heartbeat is older than the cutoff, it has discovery
     * type 2 or 3, and HiPlayMonitor reports no BLE connection for its udid; stale devices without
     * those types are logged and kept. A null repository yields an empty list.
     */
    private List<DeviceInfo> getLostDeviceInfo(long timestampNano, boolean isFullHeartbeat) {
        List<DeviceInfo> lostDevices = new ArrayList<>();

        //check param
        if (deviceRepository == null) {
            LogUtil.e(TAG, "getLostDeviceInfo null devrepo");
            return lostDevices;
        }
        //find lost device not heart beat
        for (DeviceInfo device : deviceRepository.getAllDeviceInfo()) {
            if (device.getHeartbeatTimestamp() < timestampNano) {
                // lost
                if (device.hasDiscoveryType(2) || device.hasDiscoveryType(3)) {
                    if (hiPlayMonitor.isBleConnected(device.getDeviceUdid())) {
                        LogUtil.i(TAG, "device has ble connection " + device.toSecureString());
                    } else {
                        LogUtil.i(TAG, "device lost " + device.toSecureString());
                        lostDevices.add(device);
                    }
                } else {
                    //device has no ble discovery status, just ignore
                    LogUtil.i(TAG, "device is bt offline " + device.toSecureString());
                }
            } else {
                LogUtil.i(TAG, "device exists " + device.toSecureString());
            }
        }

        return lostDevices;
    }

    /**
     * Unknown reasons map to NONE, which in scheduleAdvertise closes every window.
     */
    private int getAdvertiseMode(int reason) {
        switch (reason) {
            case 1:
                return ADVERTISE_MODE_TICK_NO_WAKE;
            case 2:
            case 3:
                return ADVERTISE_MODE_TICK_WAKE;
            default:
                return ADVERTISE_MODE_NONE;
        }
    }

    /**
     * Low-power scanning needs both the screen off and DeviceConfig reporting a non-active device;
     * otherwise MID is used, which also makes startScan build connectable filters.
     */
    private int getScanMode() {
        return (!isScreenOn && !DeviceConfig.isActiveDevice()) ? SCAN_MODE_LOW : SCAN_MODE_MID;
    }

    private String getAdvertiseModeString(int mode) {
        String modeString;
        switch (mode) {
            case ADVERTISE_MODE_NONE:
                modeString = "ADVERTISE_MODE_NONE";
                break;
            case ADVERTISE_MODE_TICK_WAKE:
                modeString = "ADVERTISE_MODE_TICK_WAKE";
                break;
            case ADVERTISE_MODE_TICK_NO_WAKE:
                modeString = "ADVERTISE_MODE_TICK_NO_WAKE";
                break;
            case ADVERTISE_MODE_TOCK:
                modeString = "ADVERTISE_MODE_TOCK";
                break;
            case ADVERTISE_MODE_NOTIFY:
                modeString = "ADVERTISE_MODE_NOTIFY";
                break;
            default:
                modeString = "ADVERTISE_MODE_UNKNOWN";
        }
        return modeString;
    }

    /**
     * Keeps currentAdvertisingSet and isAdvertising in step with what the platform reports; each
     * method locks this callback object.
     */
    private class HeartbeatAdvertiser extends AdvertisingSetCallback {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet mSet, int txPower, int status) {
            LogUtil.i(TAG, "onAdvertisingSetStarted " + mSet + ", status=" + status);
            synchronized (this) {
                // ALREADY_STARTED counts as success, so the set is kept and later bursts reuse it.
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS
                    || status == AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                    currentAdvertisingSet = mSet;
                    isAdvertising = true;
                } else {
                    resetAdvertiseStatus();
                }
            }
        }

        @Override
        public void onAdvertisingEnabled(AdvertisingSet set, boolean enable, int status) {
            synchronized (this) {
                // A disable reported with status 0 calls advertiseNext right away, which is how
                // bursts repeat until every window has closed; other statuses leave advertising
                // off until the next scheduled message.
                isAdvertising = enable;
                if (!enable && status == ERRNO_ADV_DISBLED_SW) {
                    LogUtil.d(TAG, "advertise paused " + set);
                    advertiseNext();
                }
            }
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet mSet) {
            // Clearing the set here makes the next advertise start a new set.
            LogUtil.i(TAG, "onAdvertisingSetStopped " + mSet);
            synchronized (this) {
                resetAdvertiseStatus();
            }
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet mSet, int status) {
            synchronized (this) {
                if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    LogUtil.w(TAG, "onAdvertisingDataSet fail " + mSet + ", status=" + status);
                }
            }
        }

        @Override
        public void onAdvertisingParametersUpdated(AdvertisingSet mSet, int txPower, int status) {
            synchronized (this) {
                if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    LogUtil.w(TAG, "onAdvertisingParametersUpdated fail " + mSet + ", status=" + status);
                }
            }
        }
    }

    /**
     * Hands each result to msgHandler, so parsing and repository updates run on its looper instead
     * of inside the callback; results that arrive while disabled are dropped.
     */
    private class HeartbeatScanner extends ScanCallback {
        //receive onScanResult
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!isHeartbeatEnabled) {
                LogUtil.i(TAG, "disabled abort onScanResult");
                return;
            }
            msgHandler.sendMessage(HeartbeatMsgHandler.MSG_HEARTBEAT_ON_SCAN_RESULT, callbackType, result, 0);
        }
    }

    /**
     * Dispatches the five message kinds on the looper given to the constructor; arg1 carries a
     * mode, flag or callback type, and this class's sendMessage puts only a ScanResult or null in
     * obj.
     */
    private class HeartbeatMsgHandler extends Handler {
        static final int MSG_HEARTBEAT_ON_SCAN_RESULT = 1;

        static final int MSG_HEARTBEAT_CHECK_OFFLINE = 2;

        static final int MSG_HEARTBEAT_SCHEDULE_SCAN = 3;

        static final int MSG_HEARTBEAT_SCHEDULE_ADV = 4;

        static final int MSG_HEARTBEAT_DISCONNECT_COMPAT = 5;

        HeartbeatMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HEARTBEAT_ON_SCAN_RESULT:
                    // The instanceof check also skips messages whose obj is null.
                    if (msg.obj instanceof ScanResult) {
                        ScanResult result = (ScanResult) msg.obj;
                        onScanResult(msg.arg1, result);
                    }
                    break;
                case MSG_HEARTBEAT_CHECK_OFFLINE:
                    checkOffline(msg.arg1 != 0);
                    break;
                case MSG_HEARTBEAT_SCHEDULE_SCAN:
                    scheduleScan(msg.arg1);
                    break;
                case MSG_HEARTBEAT_SCHEDULE_ADV:
                    scheduleAdvertise(msg.arg1);
                    break;
                // Sent by advertise 5000 ms after the last compat burst.
                case MSG_HEARTBEAT_DISCONNECT_COMPAT:
                    LogUtil.i(TAG, "disconnect all clients(compat)");
                    hiPlayMonitor.disconnectAllClients();
                    break;
                default:
                    LogUtil.w(TAG, "handleMessage unknown message " + msg.what);
                    break;
            }
        }

        /**
         * arg2 is always 0; when sendMessageDelayed returns false, as it does while the looper is
         * quitting, the failure is only logged and the message is lost.
         */
        void sendMessage(int what, int arg1, ScanResult result, int delayMilis) {
            Message msg = obtainMessage(what, arg1, 0, result);
            if (!sendMessageDelayed(msg, delayMilis)) {
                LogUtil.w(TAG, "sendMessageDelayed fail " + msg.toString());
            }
        }
    }

    /**
     * onDeviceFound receives heartbeat reports, onCompatDeviceFound receives HiPlayMonitor results
     * and onDeviceLost receives devices from checkOffline; every caller skips the call when the
     * listener is null.
     */
    interface IheartbeatListener {

        void onDeviceFound(PublishInfo publishInfo);

        void onCompatDeviceFound(DeviceInfo deviceInfo);

        void onDeviceLost(DeviceInfo deviceInfo);
    }

    /**
     * Follows onTock for compat results: a device unknown to the repository, or one lacking
     * discovery type 2, is reported, and otherwise its heartbeat timestamp and name are copied
     * from the reported info. That timestamp comes from deviceInfo, not nanoTime, and
     * getLostDeviceInfo compares it against a System.nanoTime cutoff.
     */
    private class HiPlayDeviceCallBack implements HiPlayMonitor.HiPlayDeviceListener {
        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) {
            DeviceInfo record = deviceRepository.getDeviceInfo(deviceInfo.getDeviceId()).orElse(null);
            if (record == null) {
                LogUtil.i(TAG, "> new(compat) " + deviceInfo.toSecureString());
                if (iheartbeatListener != null) {
                    iheartbeatListener.onCompatDeviceFound(deviceInfo);
                }
            } else if (!record.hasDiscoveryType(2)) {
                LogUtil.i(TAG, "> ble online(compat) " + deviceInfo.toSecureString());
                if (iheartbeatListener != null) {
                    iheartbeatListener.onCompatDeviceFound(deviceInfo);
                }
            } else {
                LogUtil.i(TAG, "> tock(compat) " + deviceInfo.toSecureString());
                if (deviceRepository == null) {
                    LogUtil.e(TAG, "deviceRepository is null");
                    return;
                } else {
                    deviceRepository.setDeviceHeartbeat(record.getDeviceId(), deviceInfo.getHeartbeatTimestamp());
                    deviceRepository.setDeviceName(deviceInfo.getDeviceId(), deviceInfo.getDeviceName());
                }
            }
        }
    }
}
