package com.hihonor.hwddmp.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.utils.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.CommonHelpers;

/**
 * BLE API class
 */
public class BleApi {
    /**
     * parameter invalid
     */
    public static final int ERR_PARAMETER_INVALID = 10001;
    /**
     * bluetooth closed
     */
    public static final int ERR_BLUETOOTH_CLOSED = 10002;
    /**
     * advertise null
     */
    public static final int ERR_ADVERTISER_NULL = 10003;
    /**
     * scanner null
     */
    public static final int ERR_SCANNER_NULL = 10004;
    /**
     * advertise execute
     */
    public static final int ERR_ADVERTISER_EXECUTE = 10005;
    /**
     * scanner execute
     */
    public static final int ERR_SCANNER_EXECUTE = 10006;
    /**
     * update adv setcallback
     */
    public static final int ERR_UPDATE_ADVERTISERSET = 10007;
    /**
     * success execute
     */
    public static final int EXECUTE_SUCCESS = 10000;

    /**
     * TAG
     */
    private static final String TAG = "BleApi";

    /**
     * Manufacturer Id
     */
    public static final int MANUFACTURER_ID = 0x027d;

    /**
     * Supprt Manufacturer Id
     */
    public static final Set<Integer> VALID_ID_SET = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(MANUFACTURER_ID, 0x09c6)));

    /**
     * start position of version
     */
    public static final int VERSION_START_POSITION = 0;

    /**
     * start position of business
     */
    public static final int BUSINESS_START_POSITION = 1;

    /**
     * business exenstion start position
     */
    public static final int BUSINESS_EXTENSION_START_POSITION = 2;

    /**
     * device id start position
     */
    public static final int DEVICE_ID_START_POSITION = 12;

    /**
     * device type start position
     */
    public static final int DEVICE_TYPE_START_POSITION = 11;

    /**
     * ip start position
     */
    public static final int IP_START_POSITION = 12;

    /**
     * port start position
     */
    public static final int PORT_START_POSITION = 17;

    /**
     * ugid start position
     */
    public static final int UGID_START_POSITION = 3;

    /**
     * offline code start position
     */
    public static final int OFFLINE_CODE_START_POSITION = 19;

    /**
     * capabilities start position
     */
    public static final int CAPABILITIES_START_POSITION = 5;

    /**
     * cust data start position
     */
    public static final int CUST_DATA_START_POSITION = 5;

    /**
     * TLV start position
     */
    public static final int TLV_START_POSITION = 7;

    /**
     * superterminal device message length
     */
    public static final int DEVICE_MESSAGE_LEN = 23;

    /**
     * hiplay device message length
     */
    public static final int HIPLAY_MESSAGE_LEN = 20;

    /**
     * version 3
     */
    private static final int VERSION = 3;

    /**
     * business 5
     */
    private static final byte BUSINESS = 0x005;


    /**
     * bluetooth flags, these will be used between broadcast and scanner to ignore the packet
     */
    /**
     * the first flag byte sent to scan side
     * policy1: wake up remote device
     */
    public static final byte WAKE_FLAG = 0x01;

    /**
     * policy: online state
     */
    public static final byte ONLINE_FLAG = 0x02;

    /**
     * request online state message
     */
    public static final byte REQUEST_FLAG = 0x03;

    /**
     * policy 4 : offline state
     */
    public static final byte OFFLINE_FLAG = 0x04;

    /**
     * policy 5 : hiplay state
     */
    public static final byte HIPLAY_FLAG = 0x08;

    /**
     * policy 6 : super terminal state
     */
    public static final byte HYPER_TERMINAL_FLAG = 0x40;

    /**
     * policy 7 : heartbeat flag
     */
    public static final byte HEARTBEAT_FLAG = 0x20;

    /**
     * policy 8 : heartbeat st flag
     */
    public static final byte HEARTBEAT_ST_FLAG = 0x70;

    /**
     * policy 9 : continue flag
     */
    public static final byte CONTINUE_FLAG = (byte)0x80;

    /**
     * policy 值表示存在扩展字段
     */
    public static final byte TLV_FLAG = (byte)0x10;

    /**
     * ugid byte length, this field will be used between broadcast and scanner to filter packet
     */
    public static final int UGID_BYTES_LEN = 8;

    /**
     * ip byte length
     */
    public static final int IP_BYTES_LEN = 4;

    /**
     * port byte length
     */
    public static final int PORT_BYTES_LEN = 2;

    /**
     * gid hash length
     */
    public static final int GID_HASH_LEN = 2;

    /**
     * offline code len
     */
    public static final int OFFLINE_CODE_BYTES_LEN = 4;

    /**
     * capabilities byte length
     */
    public static final int CAPABILITIES_BYTES_LEN = 2;

    /**
     * cust data byte len
     */
    public static final int CUST_DATA_BYTES_LEN = 6;

    /**
     * mac type
     */
    public static final int BR_MAC_TYPE = 5;

    /**
     * user id: 2 bytes
     */
    public static final int USER_ID_BYTES_LEN = 2;

    /**
     * device type: 1  bytes
     */
    public static final int DEVICE_TYPE_LEN = 1;

    /**
     * device id: 8  bytes
     */
    public static final int DEVICE_ID_LEN = 8;

    /**
     * bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * bluetooth adv
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * bluetooth scanner
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * device type
     */
    private byte mDeviceType;

    /**
     * updateScanParams
     */
    private Method mUpdateScanParams;

    /**
     * setRssiLowValue
     */
    private Method mSetRssiLowValue;

    /**
     * volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile BleApi sSingleton = null;

    /**
     * This initializer runs before the constructor body. init() replaces the value only when an
     * adapter exists, so without Bluetooth this value is kept and mDeviceType stays 0.
     */
    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();

    /**
     * leading byte of the response message
     */
    private static final byte DEVICE_ID_LENGTH = 24;

    /**
     * response message length.
     */
    private static final int RESP_DATA_LENGTH = 9;
    /**
     * SCORE length.
     */
    public static final int SCORE_LEN = 1;
    /**
     * TL length 1.
     */
    public static final int TL_LEN = 1;

    /**
     * END TYPE 0.
     */
    public static final int END_TYPE = 0x00;

    /**
     * device id type 1.
     */
    public static final int DEVICE_ID_TYPE = 0x01;

    /**
     * device type type.
     */
    public static final int DEVICE_TYPE_TYPE = 0x02;

    /**
     * device name type.
     */
    public static final int DEVICE_NAME_TYPE = 0x03;

    /**
     * cust type.
     */
    public static final int CUST_TYPE = 0x04;

    /**
     * gid type.
     */
    public static final int GID_TYPE = 0x06;

    /**
     * score type.
     */
    public static final int SCORE_TYPE = 0x07;

    /**
     * content type.
     */
    public static final int CONTENT_TYPE = 0x08;

    /**
     * op code type.
     */
    public static final int OP_CODE_TYPE = 0x09;

    /**
     * offline code type.
     */
    public static final int OFFLINE_CODE_BYTES_TYPE = 0x0A;

    /**
     * unlock capability bit.
     */
    public static final int IS_UNLOCK_CAPABILITY = 0x01;

    private BleApi() {
        init();
        try {
            // These hidden platform methods are looked up once by reflection. When one is missing
            // its field stays null, and updateScanMode and buildScanSetting skip the call.
            mUpdateScanParams = BluetoothLeScanner.class.getMethod("updateScanParams",
                    ScanCallback.class, Integer.TYPE);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "cannot find updateScanParams");
        }
        try {
            mSetRssiLowValue = ScanSettings.Builder.class.getMethod("setRssiLowValue",
                    Integer.TYPE);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "cannot find setRssiLowValue");
        }
    }

    /**
     * build filter data
     *
     * @param policy bluetooth policy
     * @param userId account user id
     * @return filter data
     */
    private byte[] buildFilterData(byte policy, long userId) {
        // Five bytes: version, business, policy, and the first two user-hash bytes at 3..4. The
        // mask from getFilterMask has the same length.
        byte[] filterData = new byte[UGID_START_POSITION + USER_ID_BYTES_LEN];
        Arrays.fill(filterData, VERSION_START_POSITION, BUSINESS_START_POSITION, (byte)0);
        // fill business
        filterData[BUSINESS_START_POSITION] = BUSINESS;
        // fill business exension
        filterData[BUSINESS_EXTENSION_START_POSITION] = (byte)(policy | WAKE_FLAG);
        // The hash must hold at least two bytes. A null or empty hash gives an empty array, and
        // getFilter then returns null.
        byte[] userIdHash = CommonUtils.getCurUserIDHashBytes(userId);
        if (!checkBytes(userIdHash)) {
            return new byte[0];
        }
        System.arraycopy(userIdHash, 0, filterData, UGID_START_POSITION, USER_ID_BYTES_LEN);
        return filterData;
    }

    /**
     * build different account filter data
     *
     * @param policy bluetooth policy
     * @return filter data
     */
    private byte[] buildDifferentAccountFilterData(byte policy) {
        // The filter data is 11 bytes: version, business, policy, two user-hash bytes left 0, then
        // the MAC bytes 5..10.
        byte[] filterData = new byte[BUSINESS_START_POSITION + BR_MAC_TYPE + BR_MAC_TYPE];
        Arrays.fill(filterData, VERSION_START_POSITION, BUSINESS_START_POSITION, (byte)0);
        // Bytes 5..10 are set to 0xFF. Combined with the random MAC mask, every selected bit must
        // then be 1 in the remote advert.
        Arrays.fill(filterData, BR_MAC_TYPE,
                (BUSINESS_START_POSITION + BR_MAC_TYPE + BR_MAC_TYPE), (byte)0xFF);
        filterData[BUSINESS_START_POSITION] = BUSINESS;
        filterData[BUSINESS_EXTENSION_START_POSITION] = (byte)(WAKE_FLAG | policy);
        return filterData;
    }

    /**
     * build different account filter message
     *
     * @param macList brMac list
     * @return br mac filter mask
     */
    private byte[] buildRandomAddressMask(int[] macList) {
        // Six bytes, one for each byte of the random MAC that buildHiPlayAdvMsg places at
        // CUST_DATA_START_POSITION.
        byte[] brMacMask = new byte[BR_MAC_TYPE + 1];
        for (int i : macList) {
            // Sets bit i of a 48-bit mask, counting from the most significant bit of byte 0. For
            // example, index 10 gives byte 1 = 0x20 (1 << (8 - 2 - 1)). Indices must be 0..47; a
            // larger one falls outside the six-byte array and throws.
            brMacMask[i / Byte.SIZE] |= (byte)(1 << ((Byte.SIZE - i % Byte.SIZE) - 1));
        }
        return brMacMask;
    }

    /**
     * check bytes is valid
     *
     * @param bytes data need to check
     * @return check result
     */
    public static boolean checkBytes(byte[] bytes) {
        // Callers treat null and empty alike as invalid input.
        if (bytes == null) {
            return false;
        }
        return bytes.length != 0;
    }

    /**
     * get device filter instance
     *
     * @param policy bluetooth policy
     * @param userId account user id
     * @param serviceUuid service uuid
     * @param isUgid is use ugid
     * @return filter
     */
    private ScanFilter getFilter(byte policy, long userId, ParcelUuid serviceUuid, boolean isUgid) {
        byte[] filterData = buildFilterData(policy, userId);
        if (!checkBytes(filterData)) {
            // Returns null when no user hash is available. The filter list builders add the result
            // as it is.
            return null;
        }
        byte[] filterMask = getFilterMask(policy, isUgid);
        Log.d(TAG, "filterData: " + CommonUtils.bytesToHexString(filterData)
                + " filterMask: " + CommonUtils.bytesToHexString(filterMask));
        return new ScanFilter.Builder()
                .setServiceData(serviceUuid, filterData, filterMask)
                .build();
    }

    /**
     * get different account device filter instance
     *
     * @param policy bluetooth policy
     * @param randomMac random mac
     * @param serviceUuid service uuid
     * @param isUgid is use ugid
     * @return filter
     */
    private ScanFilter getDifferentAccountFilter(byte policy, int[] randomMac,
                                                 ParcelUuid serviceUuid, boolean isUgid) {
        byte[] filterData = buildDifferentAccountFilterData(policy);
        if (!checkBytes(filterData)) {
            return null;
        }
        byte[] filterMask = getDifferentAccountFilterMask(policy, isUgid, randomMac);
        Log.d(TAG, "filterData: " + CommonUtils.bytesToHexString(filterData) + " filterMask: "
                + CommonUtils.bytesToHexString(filterMask));
        return new ScanFilter.Builder()
                .setServiceData(serviceUuid, filterData, filterMask)
                .build();
    }

    /**
     * get filter mask
     *
     * @param policy bluetooth policy
     * @param isUgid is use ugid
     * @return filter mask
     */
    private byte[] getFilterMask(byte policy, boolean isUgid) {
        byte[] filterMask = new byte[UGID_START_POSITION + USER_ID_BYTES_LEN];
        // Byte 0 (version) stays 0 in the mask, so adverts of any version match.
        Arrays.fill(filterMask, VERSION_START_POSITION, BUSINESS_START_POSITION, (byte)0);
        filterMask[BUSINESS_START_POSITION] = (byte)0xFF;
        if (isUgid) {
            // With ugid the mask keeps only the policy bits, so the wake bit that the data always
            // carries is ignored. Otherwise the wake bit must be set as well. Only bits set in the
            // mask are compared: ONLINE_FLAG gives data 0x03 and mask 0x02, which accepts any byte
            // with bit 0x02 set. A HEARTBEAT_FLAG mask of 0x20 also accepts 0x70.
            filterMask[BUSINESS_EXTENSION_START_POSITION] = policy;
        } else {
            filterMask[BUSINESS_EXTENSION_START_POSITION] = (byte)(policy | WAKE_FLAG);
        }
        // Both user-hash bytes are compared exactly, against the first two bytes the advert
        // builders copy from getCurUserIDHashBytes.
        byte[] ugidMask = new byte[] {(byte)0xFF, (byte)0xFF};
        System.arraycopy(ugidMask, 0, filterMask, UGID_START_POSITION, USER_ID_BYTES_LEN);
        return filterMask;
    }

    /**
     * get different account filter mask
     *
     * @param policy bluetooth policy
     * @param isUgid is use ugid
     * @param randomMac random mac
     * @return filter mask
     */
    private byte[] getDifferentAccountFilterMask(byte policy, boolean isUgid, int[] randomMac) {
        byte[] filterMask = new byte[BUSINESS_START_POSITION + BR_MAC_TYPE + BR_MAC_TYPE];
        Arrays.fill(filterMask, VERSION_START_POSITION, (BUSINESS_START_POSITION + BR_MAC_TYPE
                + BR_MAC_TYPE), (byte)0);
        filterMask[BUSINESS_START_POSITION] = (byte)0xFF;
        if (isUgid) {
            filterMask[BUSINESS_EXTENSION_START_POSITION] = policy;
        } else {
            filterMask[BUSINESS_EXTENSION_START_POSITION] = (byte)(policy | WAKE_FLAG);
        }
        byte[] brMacMask = buildRandomAddressMask(randomMac);
        // Places the MAC bit mask over bytes 5..10, where buildHiPlayAdvMsg puts the random MAC.
        // The filter data there is all 0xFF, so an advert matches only if every selected MAC bit
        // is 1. The user-hash bytes 3..4 keep mask 0, so an advert from any account passes.
        System.arraycopy(brMacMask, 0, filterMask, BR_MAC_TYPE, BR_MAC_TYPE + 1);
        return filterMask;
    }

    /**
     * get BleApi instance
     *
     * @return BleApi
     */
    public static BleApi getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads from both constructing it.
        if (sSingleton == null) {
            synchronized (BleApi.class) {
                if (sSingleton == null) {
                    sSingleton = new BleApi();
                }
            }
        }
        return sSingleton;
    }

    /**
     * init
     */
    private void init() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "this device do not support Bluetooth!");
            return;
        }
        // The scanner and advertiser are read under the instance lock. startScan and
        // startAdvertise hold the same lock when they call init() again.
        synchronized (this) {
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        // Read again on every init(), including the retries from startScan and startAdvertise.
        mDeviceType = DeviceInfoUtils.getHiPlayDeviceType().toNumber();
        mReportConstructErrorType = DeviceInfoUtils.getReportElements();
    }

    /**
     * check adapter state on
     *
     * @return is on
     */
    public boolean checkAdapterStateOn() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "mBluetoothAdapter is null");
            return false;
        }
        return (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    /**
     * start scan
     *
     * @param filters filters
     * @param settings settings
     * @param callback callback
     * @return start scan result
     */
    public int startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        synchronized (this) {
            // Checks run in this order, so a null or empty filter list returns
            // ERR_PARAMETER_INVALID even when Bluetooth is off.
            if (filters == null || filters.isEmpty()) {
                return ERR_PARAMETER_INVALID;
            }
            if (!checkAdapterStateOn()) {
                return ERR_BLUETOOTH_CLOSED;
            }
            // The scanner can be null if Bluetooth was off at construction. init() is retried once
            // here, after the adapter state check, before giving up.
            if (mBluetoothLeScanner == null) {
                init();
                if (mBluetoothLeScanner == null) {
                    Log.e(TAG, "startScan, But mBluetoothLeScanner is null !");
                    return ERR_SCANNER_NULL;
                }
            }
            Log.i(TAG, "startScan");
            try {
                mBluetoothLeScanner.startScan(filters, settings, callback);
            } catch (IllegalArgumentException more) {
                Log.e(TAG, "error in startScan" + more.getLocalizedMessage());
                return ERR_SCANNER_EXECUTE;
            } catch (IllegalStateException es) {
                Log.e(TAG, "error in startScan" + es.getLocalizedMessage());
                // Only the IllegalStateException path is reported; an IllegalArgumentException is
                // just logged.
                if (mReportConstructErrorType != null) {
                    mReportConstructErrorType
                            .reportStartScanFailed(ReportEvent.StartScanFailed.CALL_NEARBY_FUNC_FAILED.getErrorCode(),
                                    BleApi.TAG);
                }
                return ERR_SCANNER_EXECUTE;
            }
            return EXECUTE_SUCCESS;
        }
    }

    /**
     * stop scan
     *
     * @param callback callback
     * @return stop result
     */
    public int stopScan(ScanCallback callback) {
        synchronized (this) {
            // Unlike startScan, this does not check the adapter state or retry init(). Any
            // exception from the platform becomes ERR_SCANNER_EXECUTE.
            if (mBluetoothLeScanner == null) {
                return ERR_SCANNER_NULL;
            }
            Log.i(TAG, "stopScan");
            try {
                mBluetoothLeScanner.stopScan(callback);
            } catch (Exception e) {
                Log.e(TAG, "error in stopScan" + e.getLocalizedMessage());
                return ERR_SCANNER_EXECUTE;
            }
            return EXECUTE_SUCCESS;
        }
    }

    /**
     * update scan mode
     *
     * @param callback callback
     * @param scanMode scan mode
     */
    public synchronized void updateScanMode(ScanCallback callback, int scanMode) {
        Log.i(TAG, "updateScanMode");
        if (!checkAdapterStateOn()) {
            return;
        }
        if (mBluetoothLeScanner == null) {
            Log.e(TAG, "bluetoothAdapter not enabled when do updateScanMode .");
            return;
        }
        // Without the hidden method this returns silently. Reflection errors are logged and not
        // passed back to the caller.
        if (mUpdateScanParams != null) {
            try {
                Log.i(TAG, "updateScanMode to scanMode " + scanMode);
                mUpdateScanParams.invoke(mBluetoothLeScanner, callback, Integer.valueOf(scanMode));
            } catch (IllegalAccessException e) {
                Log.e(TAG, "error in updateScanMode" + e.getLocalizedMessage());
            } catch (InvocationTargetException invo) {
                Log.e(TAG, "error in updateScanMode" + invo.getLocalizedMessage());
            }
        }
    }

    /**
     * set adv interval to builder
     *
     * @param builder builder
     * @param interval interval
     */
    private void setAdvIntervalToBuilder(AdvertisingSetParameters.Builder builder, int interval) {
        // Values outside INTERVAL_MIN..INTERVAL_MAX would make setInterval throw. They are written
        // straight into the builder field instead, which skips the range check.
        if (interval < AdvertisingSetParameters.INTERVAL_MIN ||
                interval > AdvertisingSetParameters.INTERVAL_MAX) {
            // sSingleton is non-null here: the constructor is private, so any instance calling
            // this came from getInstance.
            sSingleton.setAdvIntervalWithReflect(builder, interval);
        } else {
            try {
                builder.setInterval(interval);
            } catch (IllegalArgumentException exception) {
                sSingleton.setAdvIntervalWithReflect(builder, interval);
            }
        }
    }

    /**
     * set adv interval with reflect
     *
     * @param builder builder
     * @param interval interval
     */
    private void setAdvIntervalWithReflect(AdvertisingSetParameters.Builder builder, int interval) {
        try {
            Class<? extends AdvertisingSetParameters.Builder>
                    builderClass = AdvertisingSetParameters.Builder.class;
            // Writes the hidden mInterval field. If the field is missing, the error is logged and
            // the builder keeps its previous interval.
            Field field = builderClass.getDeclaredField("mInterval");
            field.setAccessible(true);
            field.set(builder, interval);
        } catch (NoSuchFieldException es) {
            Log.e(TAG, "setAdvIntervalWithReflect " + es.getLocalizedMessage());
        } catch (IllegalAccessException localEx) {
            Log.e(TAG, "setAdvIntervalWithReflect " + localEx.getLocalizedMessage());
        }
    }

    /**
     * build advertising parameters
     *
     * @param connectable connectable
     * @param scannable scannable
     * @param interval interval
     * @return AdvertisingSetParameters
     */
    public AdvertisingSetParameters buildAdvSetParms(boolean connectable,
                                                     boolean scannable, int interval) {
        AdvertisingSetParameters.Builder builder =
                new AdvertisingSetParameters.Builder();
        // INTERVAL_LOW is set first as the default. An interval that is rejected, skipped or
        // cannot be written by reflection leaves INTERVAL_LOW in place.
        builder.setLegacyMode(true)
                .setConnectable(connectable)
                .setInterval(AdvertisingSetParameters.INTERVAL_LOW);
        if (connectable) {
            // Legacy advertising cannot be connectable without also being scannable, and build()
            // throws for that combination, so scannable is forced on.
            builder.setScannable(true);
            setAdvIntervalToBuilder(builder, interval);
        } else {
            builder.setScannable(scannable);
            if (interval >= AdvertisingSetParameters.INTERVAL_LOW) {
                builder.setInterval(interval);
            } else {
                CommonHelpers.logError("illegal non connectable advertise interval :", interval, TAG);
            }
        }
        AdvertisingSetParameters parameters = builder.build();
        Log.i(TAG, "buildAdvertisingParameters:" + parameters);
        return parameters;
    }

    /**
     * start advertising
     *
     * @param advSetParms advertising parameters
     * @param advData advertise data
     * @param respData response data
     * @param setCallback setCallback
     * @return results
     */
    public int startAdvertise(AdvertisingSetParameters advSetParms, AdvertiseData advData,
                              AdvertiseData respData, AdvertisingSetCallback setCallback) {
        synchronized (this) {
            // advData is required; respData and the parameters are passed on unchecked.
            if (advData == null) {
                return ERR_PARAMETER_INVALID;
            }
            if (!checkAdapterStateOn()) {
                Log.i(TAG, "startAdvertise, But checkAdapterState is off !");
                return ERR_BLUETOOTH_CLOSED;
            }
            if (mBluetoothLeAdvertiser == null) {
                init();
                if (mBluetoothLeAdvertiser == null) {
                    Log.e(TAG, "startAdvertise, But mBluetoothLeAdvertiser is null !");
                    return ERR_ADVERTISER_NULL;
                }
            }
            Log.i(TAG, "startAdvertise");
            try {
                // No duration is passed, so the set runs until stopAdvertise is called with the
                // same callback. The periodic parameters and data are null.
                mBluetoothLeAdvertiser.startAdvertisingSet(advSetParms,advData,respData,null,null,setCallback);
            } catch (IllegalArgumentException more) {
                Log.e(TAG, "error in startAdvertisingSet" + more.getLocalizedMessage());
                return ERR_ADVERTISER_EXECUTE;
            } catch (IllegalStateException es) {
                Log.e(TAG, "error in startAdvertisingSet" + es.getLocalizedMessage());
                if (mReportConstructErrorType !=  null) {
                    mReportConstructErrorType.reportBleBroadcastFailed(ReportEvent.BleBroadcastFailed.
                            CATCH_BLE_BROADCAST_INFO_EXCEPTION.getErrorCode(), BleApi.TAG);
                }
                return ERR_ADVERTISER_EXECUTE;
            }
            return EXECUTE_SUCCESS;
        }
    }

    /**
     * start advertise via bluetooth
     *
     * @param setParma advertising parameters
     * @param advData advertising data
     * @param respData response data
     * @param duration advertising duration, divided by 10 before use
     * @param callback callback
     * @param handler handler
     * @return respond result
     */
    public synchronized int startAdvertise(AdvertisingSetParameters setParma, AdvertiseData advData,
                              AdvertiseData respData, int duration, AdvertisingSetCallback callback, Handler handler) {
        if (advData == null) {
            return ERR_PARAMETER_INVALID;
        }
        if (!checkAdapterStateOn()) {
            Log.i(TAG, "startAdvertise, But checkAdapterState is off !");
            return ERR_BLUETOOTH_CLOSED;
        }
        if (mBluetoothLeAdvertiser == null) {
            init();
            if (mBluetoothLeAdvertiser == null) {
                Log.e(TAG, "startAdvertise, But mBluetoothLeAdvertiser is null !");
                return ERR_ADVERTISER_NULL;
            }
        }
        Log.i(TAG, "startAdvertise");
        try {
            // startAdvertisingSet takes the duration in 10 ms units, so duration here is in
            // milliseconds: 5000 becomes 500. Values below 10 become 0, which the platform treats
            // as no time limit. A maxExtendedAdvertisingEvents of 0 also means no limit.
            mBluetoothLeAdvertiser.startAdvertisingSet(setParma, advData, respData, null, null, duration / 10, 0, callback,
                    handler);
        } catch (IllegalArgumentException more) {
            Log.e(TAG, "error in startAdvertisingSet" + more.getLocalizedMessage());
            return ERR_ADVERTISER_EXECUTE;
        } catch (IllegalStateException es) {
            Log.e(TAG, "error in startAdvertisingSet" + es.getLocalizedMessage());
            if (mReportConstructErrorType !=  null) {
                mReportConstructErrorType.reportBleBroadcastFailed(ReportEvent.BleBroadcastFailed.
                        CATCH_BLE_BROADCAST_INFO_EXCEPTION.getErrorCode(), BleApi.TAG);
            }
            return ERR_ADVERTISER_EXECUTE;
        }
        return EXECUTE_SUCCESS;
    }

    /**
     * stop advertising
     *
     * @param callback callback
     * @return stop result
     */
    public int stopAdvertise(AdvertisingSetCallback callback) {
        synchronized (this) {
            if (mBluetoothLeAdvertiser == null) {
                return ERR_ADVERTISER_NULL;
            }
            Log.i(TAG, "stopAdvertise");
            try {
                mBluetoothLeAdvertiser.stopAdvertisingSet(callback);
                return EXECUTE_SUCCESS;
            }  catch (Exception e) {
                Log.e(TAG, "error in stopAdvertise" + e.getLocalizedMessage());
                return ERR_ADVERTISER_EXECUTE;
            }
        }
    }

    /**
     * build adv data
     *
     * @param serviceUuid service uuid
     * @param senddata send data
     * @return AdvertisingSetData
     */
    public AdvertiseData buildAdvData(ParcelUuid serviceUuid, byte[] senddata) {
        // Only exactly DEVICE_MESSAGE_LEN (23) bytes are accepted, the length buildDevMsg
        // produces. Anything else gives null.
        if (serviceUuid == null || senddata == null
                || senddata.length != DEVICE_MESSAGE_LEN) {
            return null;
        }
        AdvertiseData.Builder localBuilder =
                new AdvertiseData.Builder();
        localBuilder.addServiceData(serviceUuid, senddata);
        localBuilder.setIncludeDeviceName(false);
        localBuilder.setIncludeTxPowerLevel(false);
        return localBuilder.build();
    }

    /**
     * build response data
     *
     * @param sendData send data
     * @return response data
     */
    public AdvertiseData buildRespData(byte[] sendData) {
        if (sendData == null) {
            return null;
        }
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // The payload is carried as manufacturer data under MANUFACTURER_ID, for example the nine
        // bytes from buildRespMsg.
        builder.addManufacturerData(MANUFACTURER_ID, sendData);
        return builder.build();
    }

    /**
     * build advertise setting
     *
     * @param scanMode scanMode
     * @param rssiLowValue rssiLowValue
     * @param callbackType callbackType
     * @return ScanSettings
     */
    public ScanSettings buildScanSetting(int scanMode, int rssiLowValue, int callbackType) {
        Log.d(TAG, "buildScanSetting: scanMode: " + scanMode);
        ScanSettings.Builder localBuilder =
                new ScanSettings.Builder();
        try {
            localBuilder.setScanMode(scanMode);
        } catch (IllegalArgumentException e) {
            // An unrecognised mode makes setScanMode throw, so the mode is converted by HwScanMode
            // and set again. A failure on that second call is not caught.
            localBuilder.setScanMode(HwScanMode.convertScanMode(scanMode));
        }
        // This hidden setter is applied only when the constructor found it.
        if (mSetRssiLowValue != null) {
            try {
                mSetRssiLowValue.invoke(localBuilder,
                        Integer.valueOf(rssiLowValue));
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException in invoking mSetRssiLowValue");
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException in invoking mSetRssiLowValue");
            }
        }
        localBuilder.setCallbackType(callbackType);
        return localBuilder.build();
    }

    /**
     * build filter
     *
     * @param ugidEnable enable
     * @param serviceUuid service uuid
     * @param userId user id
     * @return filter list
     */
    public List<ScanFilter> buildDefaultFilters(boolean ugidEnable, ParcelUuid serviceUuid,
                                                long userId) {
        if (serviceUuid == null) {
            return Collections.emptyList();
        }
        List<ScanFilter> filters = new ArrayList<>();
        // These are the same-account online and offline filters. Each entry is null when getFilter
        // finds no user hash.
        ScanFilter onlineFilter = getFilter(ONLINE_FLAG, userId, serviceUuid, ugidEnable);
        ScanFilter offlineFilter = getFilter(OFFLINE_FLAG, userId, serviceUuid, ugidEnable);
        filters.add(onlineFilter);
        filters.add(offlineFilter);
        return filters;
    }

    /**
     * build hiPlay filters
     *
     * @param ugidEnable enable
     * @param serviceUuid service uuid
     * @param userId user id
     * @param randomMac random mac
     * @return filter list
     */
    public List<ScanFilter> buildHiPlayFilters(boolean ugidEnable, ParcelUuid serviceUuid, long userId, int[] randomMac) {
        Log.i(TAG, "buildHiPlayFilters: ");
        if (serviceUuid == null || randomMac == null) {
            return Collections.emptyList();
        }
        List<ScanFilter> filters = new ArrayList<>();
        // With userId 0 only the different-account filter is built, which matches on random MAC
        // bits instead of the user hash.
        if (userId != 0) {
            ScanFilter hiplayFilter = getFilter(HIPLAY_FLAG, userId, serviceUuid, ugidEnable);
            ScanFilter tempHiplayFilter = getFilter(HEARTBEAT_FLAG, userId, serviceUuid, ugidEnable);
            filters.add(hiplayFilter);
            filters.add(tempHiplayFilter);
        }
        // The different-account filter ignores the user hash and is built even when userId is 0.
        ScanFilter diffrentFilter = getDifferentAccountFilter(HEARTBEAT_FLAG, randomMac, serviceUuid, ugidEnable);
        filters.add(diffrentFilter);
        return filters;
    }

    /**
     * build heart beat filters
     *
     * @param ugidEnable enable
     * @param serviceUuid service uuid
     * @param userId user id
     * @return filter list
     */
    public List<ScanFilter> buildSuperTerminalFilters(boolean ugidEnable,
                                                      ParcelUuid serviceUuid, long userId) {
        Log.i(TAG, "buildSuperTerminalFilters: ");
        if (serviceUuid == null) {
            return Collections.emptyList();
        }
        List<ScanFilter> filters = new ArrayList<>();
        // With userId 0 the list is empty, and startScan rejects an empty list with
        // ERR_PARAMETER_INVALID.
        if (userId != 0) {
            ScanFilter filter = getFilter(HEARTBEAT_ST_FLAG, userId, serviceUuid, ugidEnable);
            filters.add(filter);
        }
        return filters;
    }

    /**
     * build for hiplay advertise message
     *
     * @param policy bluetooth policy
     * @param id device id
     * @param userId user id
     * @param randomMac random mac
     * @return message bytes
     */
    public byte[] buildHiPlayAdvMsg(byte policy, String id, long userId, byte[] randomMac) {
        Log.i(TAG, "buildHiPlayAdvMsg: ");
        if (TextUtils.isEmpty(id)) {
            return new byte[0];
        }
        // Layout of the 20 bytes: 0 version, 1 business, 2 policy, 3..4 user hash, 5..10 random
        // MAC, 11 device type, 12..19 short device id. randomMac needs at least six bytes and the
        // id at least eight. A shorter array makes arraycopy throw, and that exception is not
        // caught here.
        byte[] res = new byte[HIPLAY_MESSAGE_LEN];
        try {
            res[VERSION_START_POSITION] = VERSION;
            res[BUSINESS_START_POSITION] = BUSINESS;
            res[BUSINESS_EXTENSION_START_POSITION] = policy;
            res[DEVICE_TYPE_START_POSITION] = mDeviceType;
            byte[] userIdHash = CommonUtils.getCurUserIDHashBytes(userId);
            byte[] deviceId = CommonUtils.getShortDeviceIdBytes(id);
            System.arraycopy(userIdHash, 0, res, UGID_START_POSITION, USER_ID_BYTES_LEN);
            System.arraycopy(randomMac, 0, res, CUST_DATA_START_POSITION,
                    BR_MAC_TYPE + 1);
            System.arraycopy(deviceId, 0, res, DEVICE_ID_START_POSITION, DEVICE_ID_LEN);
        } catch (IllegalArgumentException is) {
            Log.e(TAG, "IllegalArgumentException in buildHiPlayAdvMsg " + is.getLocalizedMessage());
            return new byte[0];
        }
        return res;
    }

    /**
     * build device advertise message
     *
     * @param policy bluetooth policy
     * @param info publish info with ip and port
     * @param userId user id
     * @param offlineCode offline code
     * @return message bytes
     */
    public byte[] buildDevMsg(byte policy, PublishInfo info, long userId, byte[] offlineCode) {
        // offlineCode must be non-empty, and at least four bytes long or the copy throws.
        if (info == null || !checkBytes(offlineCode)) {
            Log.e(TAG, "buildDevMsg invalid para");
            return new byte[0];
        }
        // Layout of the 23 bytes: 0 version, 1 business, 2 policy, 3..10 user hash, 11 device
        // type, 12..15 IP, 16 left 0, 17..18 port, 19..22 offline code. The hash must have eight
        // bytes here, though the scan filters compare only its first two.
        byte[] res = new byte[DEVICE_MESSAGE_LEN];
        try {
            res[VERSION_START_POSITION] = VERSION;
            res[BUSINESS_START_POSITION] = BUSINESS;
            res[BUSINESS_EXTENSION_START_POSITION] = policy;
            res[DEVICE_TYPE_START_POSITION] = mDeviceType;
            byte[] ipBytes = CommonUtils.getIPBytes(info.getIp());
            byte[] portBytes = CommonUtils.getPortBytes(info.getPort());
            byte[] userIdHash = CommonUtils.getCurUserIDHashBytes(userId);
            System.arraycopy(userIdHash, 0, res, UGID_START_POSITION, UGID_BYTES_LEN);
            System.arraycopy(ipBytes, 0, res, IP_START_POSITION, IP_BYTES_LEN);
            System.arraycopy(portBytes, 0, res, PORT_START_POSITION, PORT_BYTES_LEN);
            System.arraycopy(offlineCode, 0, res, OFFLINE_CODE_START_POSITION, OFFLINE_CODE_BYTES_LEN);
            Log.i(TAG, "buildDevMsg");
        } catch (IllegalArgumentException is) {
            Log.e(TAG, "IllegalArgumentException in buildDevMsg " + is.getLocalizedMessage());
            return new byte[0];
        }
        return res;
    }

    /**
     * build super terminal advertise message
     *
     * @param ugid user id
     * @param payLoad payload bytes
     * @param nodeId node id
     * @param score score byte
     * @param gid gid hash bytes
     * @return message bytes
     */
    public byte[] buildSuperTerminalAdvMsg(long ugid, byte[] payLoad, String nodeId, byte score, byte[] gid) {
        if (TextUtils.isEmpty(nodeId)) {
            return new byte[0];
        }
        List<Byte> localList = new ArrayList<>();
        try {
            // The message has variable length. It holds three header bytes with policy
            // HEARTBEAT_ST_FLAG, two hash bytes and the raw payload. Then follow the TLVs 0x12
            // (device type), 0x81 with the 8-byte id, 0x17 (score) and 0x26 with the 2-byte gid,
            // for 21 + payload bytes in all.
            localList.add((byte) VERSION);
            localList.add(BUSINESS);
            localList.add(HEARTBEAT_ST_FLAG);

            byte[] userId = new byte[2];
            byte[] ugIdBytes = CommonUtils.getCurUserIDHashBytes(ugid);
            // Only the first GID_HASH_LEN (2) hash bytes are sent, the same two bytes the scan
            // filters compare.
            System.arraycopy(ugIdBytes, 0, userId, 0, GID_HASH_LEN);

            localList.addAll(Arrays.asList(CommonUtils.toObjects(userId)));
            localList.addAll(Arrays.asList(CommonUtils.toObjects(payLoad)));

            localList.addAll(Arrays.asList(CommonUtils.toObjects(getTLV(DEVICE_TYPE_TYPE, DEVICE_TYPE_LEN, mDeviceType))));
            localList.addAll(Arrays.asList(CommonUtils.toObjects(getTLV(DEVICE_ID_TYPE, DEVICE_ID_LEN,
                    CommonUtils.getShortDeviceIdBytes(nodeId)))));

            localList.addAll(Arrays.asList(CommonUtils.toObjects(getTLV(
                    SCORE_TYPE, SCORE_LEN, score))));
            localList.addAll(Arrays.asList(CommonUtils.toObjects(getTLV(GID_TYPE, GID_HASH_LEN, gid))));

            byte[] result = CommonUtils.toPrimitives(localList.toArray(new Byte[0]));
            Log.i(TAG, "buildSuperTerminalAdvMsg: " + CommonUtils.bytesToHexString(result));
            return result;
        } catch (IllegalArgumentException is) {
            Log.e(TAG, "IllegalArgumentException in buildHyperTeminalAdvMsg " + is.getLocalizedMessage());
            Log.e(TAG, "buildSuperTerminalAdvMsg: error");
            return new byte[0];
        }
    }

    /**
     * build super terminal offline message
     *
     * @param ugid user id
     * @param payLoad payload bytes
     * @param nodeId node id
     * @param openCodeBytes offline code bytes
     * @return message bytes
     */
    public byte[] buildSuperTerminalOfflineMsg(long ugid, byte[] payLoad, String nodeId, byte[] openCodeBytes) {
        if (TextUtils.isEmpty(nodeId)) {
            return new byte[0];
        }
        List<Byte> localList = new ArrayList<>();
        try {
            // Same header and hash as buildSuperTerminalAdvMsg, then the TLVs 0x81 with the 8-byte
            // id and 0x4A with the 4-byte offline code, for 19 + payload bytes. openCodeBytes must
            // hold at least four bytes.
            localList.add((byte) VERSION);
            localList.add(BUSINESS);
            localList.add(HEARTBEAT_ST_FLAG);
            byte[] userId = new byte[2];
            byte[] userBytes = CommonUtils.getCurUserIDHashBytes(ugid);
            System.arraycopy(userBytes, 0, userId, 0, GID_HASH_LEN);
            localList.addAll(Arrays.asList(CommonUtils.toObjects(userId)));
            localList.addAll(Arrays.asList(CommonUtils.toObjects(payLoad)));
            localList.addAll(Arrays.asList(CommonUtils.toObjects(getTLV(DEVICE_ID_TYPE, DEVICE_ID_LEN,
                    CommonUtils.getShortDeviceIdBytes(nodeId)))));
            localList.addAll(Arrays.asList(CommonUtils.toObjects(getTLV(
                    OFFLINE_CODE_BYTES_TYPE, OFFLINE_CODE_BYTES_LEN, openCodeBytes))));
            byte[] result = CommonUtils.toPrimitives(localList.toArray(new Byte[0]));
            Log.i(TAG, "buildSuperTerminalOfflineMsg: " + CommonUtils.bytesToHexString(result));
            return result;
        } catch (IllegalArgumentException is) {
            Log.e(TAG, "IllegalArgumentException in buildHyperTeminalAdvMsg " + is.getLocalizedMessage());
            Log.e(TAG, "buildSuperTerminalOfflineMsg: error");
            return new byte[0];
        }
    }

    /**
     * build for hiplay advertise data
     *
     * @param serviceUuid service uuid
     * @param sendbytes send data
     * @return advertise data
     */
    public AdvertiseData buildHiPlayAdvData(ParcelUuid serviceUuid, byte[] sendbytes) {
        Log.i(TAG, "buildHiPlayAdvData: ");
        // Unlike buildAdvData, this accepts any non-empty length; the HiPlay message is 20 bytes.
        if (serviceUuid == null || !checkBytes(sendbytes)) {
            return null;
        }
        AdvertiseData.Builder localBuilder =
                new AdvertiseData.Builder();
        localBuilder.addServiceData(serviceUuid, sendbytes);
        localBuilder.setIncludeDeviceName(false);
        localBuilder.setIncludeTxPowerLevel(false);
        return localBuilder.build();
    }

    /**
     * build for super terminal advertise data
     *
     * @param serviceUuid service uuid
     * @param sendbytes send data
     * @return advertise data
     */
    public AdvertiseData buildSuperTerminalAdvData(ParcelUuid serviceUuid, byte[] sendbytes) {
        Log.i(TAG, "buildSuperTerminalAdvData: ");
        // Any non-empty length is accepted, since super terminal messages vary with the payload
        // size.
        if (serviceUuid == null || !checkBytes(sendbytes)) {
            return null;
        }
        AdvertiseData.Builder localBuilder =
                new AdvertiseData.Builder();
        localBuilder.addServiceData(serviceUuid, sendbytes);
        localBuilder.setIncludeDeviceName(false);
        localBuilder.setIncludeTxPowerLevel(false);
        return localBuilder.build();
    }


    /**
     * build for hiplay respond message
     *
     * @param nodeId node id
     * @return respond message
     */
    public byte[] buildRespMsg(String nodeId) {
        if (nodeId == null || nodeId.length() == 0) {
            Log.e(TAG, "buildRespMsg invalid para");
            return new byte[0];
        }
        byte[] bytes = CommonUtils.getShortDeviceIdBytes(nodeId);
        byte[] result = new byte[RESP_DATA_LENGTH];
        // Byte 0 is the constant 24, and the short id follows from byte 1, using SCORE_LEN (1) as
        // the offset. The nine bytes fit an id of at most eight bytes; a longer one throws.
        result[0] = DEVICE_ID_LENGTH;
        System.arraycopy(bytes, 0, result, SCORE_LEN, bytes.length);
        return result;
    }

    /**
     * get request byte
     *
     * @param request whether it is a request
     * @return request byte
     */
    public byte getRequestByte(boolean request) {
        if (request) {
            // These values equal REQUEST_FLAG (3) and ONLINE_FLAG (2).
            return (byte) 3;
        } else {
            return (byte) 2;
        }
    }

    /**
     * is unlock capability
     *
     * @param capabilityData capability data
     */
    public boolean getIsUnlockCapability(byte[] capabilityData) {
        // Reads bit 0 of byte 1 (IS_UNLOCK_CAPABILITY), so the array needs at least two bytes.
        return ((capabilityData[1] & 0x01)== 0x01);
    }

    /**
     * set unlock capability
     *
     * @param capabilityData capability data
     */
    public byte[] setIsUnlockCapability(byte[] capabilityData, boolean canUnlock) {
        if (canUnlock) {
            // Only sets the bit and never clears it. The passed array is changed in place, and the
            // same array is returned.
            capabilityData[1] |= 0x01;
        }
        return capabilityData;
    }

    /**
     * get score byte
     *
     * @param nodeScore node score, high nibble
     * @param centerScore center score, low nibble
     */
    public byte getScoreByte(int nodeScore, int centerScore) {
        // Both scores must be 0..15, or a larger center score spills into the node nibble. For
        // example, node 3 and center 5 give 0x35.
        return (byte)((nodeScore << 4)|centerScore);
    }

    /**
     * get node score
     *
     * @param nodeScore score byte
     */
    public int getNodeScore(byte nodeScore) {
        // Masking before the shift avoids sign extension. Byte 0xA5 gives 0xA0 >> 4 = 10, while
        // shifting the signed byte directly would give -6.
        return (nodeScore & 0xf0) >> 4;
    }

    /**
     * get node score
     *
     * @param nodeScore score byte array
     */
    public int getNodeScore(byte[] nodeScore) {
        if (nodeScore.length != SCORE_LEN) {
            Log.e(TAG, "score byte array length should be one");
            // 0 is also a valid score, so a wrong length cannot be told apart from a score of 0.
            return 0;
        }
        return (nodeScore[0] & 0xf0) >> 4;
    }

    /**
     * get center score
     *
     * @param centerScore score byte
     */
    public int getCenterScore(byte centerScore) {
        return centerScore & 0x0f;
    }

    /**
     * get center score
     *
     * @param centerScore score byte array
     */
    public int getCenterScore(byte[] centerScore) {
        if (centerScore.length != SCORE_LEN) {
            Log.e(TAG, "score byte array length should be one");
            return 0;
        }
        return centerScore[0] & 0x0f;
    }

    /**
     * get TLV
     *
     * @param type tlv type
     * @param length tlv length
     * @param value tlv value
     */
    public byte[] getTLV(int type, int length, byte value) {
        if (length != SCORE_LEN) {
            Log.e(TAG, "Illegal length for TLV, length should be 1");
            return new byte[0];
        }
        // The header byte holds the length in the high nibble and the type in the low nibble;
        // SCORE_TYPE 7 with length 1 gives 0x17. type must be 0..15, or its bits overwrite the
        // length.
        byte temp = (byte) (length << 4 | type);
        return new byte[]{temp, value};
    }

    /**
     * get TLV
     *
     * @param type tlv type
     * @param length tlv length
     * @param value tlv value
     */
    public byte[] getTLV(int type, int length, byte[] value) {
        // The length is capped at 15 because it must fit the four high bits of the header. value
        // must hold at least length bytes, or the copy throws.
        if (length > 15 || length < 1) {
            Log.e(TAG, "Illegal length for TLV\uff0clength should be 1 to 15");
            return new byte[0];
        }
        byte[] tlv = new byte[length + 1];
        byte temp = (byte) (length << 4 | type);
        tlv[0] = temp;
        System.arraycopy(value, 0, tlv, 1, length);
        return tlv;
    }

    /**
     * get TLV type
     *
     * @param tlv tlv header byte
     */
    public int getTypeOfTLV(byte tlv) {
        // This is the inverse of the header built by getTLV: the low nibble holds the type.
        return tlv & 0x0f;
    }

    /**
     * get TLV length
     *
     * @param tlv tlv header byte
     */
    public int getLengthOfTLV(byte tlv) {
        // Masking first keeps the result in 0..15 even when the header byte is negative. For
        // example, 0x81 gives length 8, and getTypeOfTLV gives 1.
        return (tlv & 0xf0) >> 4;
    }
}
