/*
 * Wraps the default Bluetooth adapter's LE advertiser and scanner behind a lazily created
 * singleton, and builds the advertising parameters, advertise data, scan settings and scan filters
 * that are passed to them. buildSuperTerminalAdvConnMsg assembles a service-data message.
 * buildSuperTerminalAdvConnFilters builds a masked filter that accepts packets with the same
 * business byte, selected flag bits and user-ID hash at the same offsets. The start and stop
 * methods lock on the instance, so init() can refill a null advertiser or scanner handle. They
 * report results as the integer codes declared below and catch the framework's
 * IllegalArgumentException and IllegalStateException. Hidden framework hooks (updateScanParams,
 * setRssiLowValue and the builder's mInterval field) are reached by reflection and skipped when
 * absent.
 */
package com.hihonor.hwddmp.servicebus.superbroadcast;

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
import android.util.Log;

import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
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

public class BleSuperBroadcastApi {
    /**
     * Byte offsets into the seven-byte service-data prefix shared by buildAdvConnFilterData,
     * getAdvConnFilterMask and buildSuperTerminalAdvConnMsg: version at 0, business at 1, control
     * flag at 2, two user-ID hash bytes at 3, and two capability bytes at 5.
     */
    public static final int BUSINESS_EXTENSION_START_POSITION = 2;
    public static final int BUSINESS_START_POSITION = 1;
    public static final int CAPABILITIES_BYTES_LEN = 2;
    public static final int CAPABILITIES_START_POSITION = 5;
    public static final byte HEARTBEAT_FLAG = (byte) 32;
    public static final byte HYPER_TERMINAL_FLAG = (byte) 64;
    /**
     * Company ID used as the manufacturer-data key in buildRespData.
     */
    public static final int MANUFACTURER_ID = 637;
    public static final byte TLV_FLAG = (byte) 16;
    public static final int UGID_START_POSITION = 3;
    public static final int USER_ID_BYTES_LEN = 2;
    public static final int VERSION_START_POSITION = 0;
    public static final byte WAKE_FLAG = (byte) 1;
    public static final Set<Integer> VALID_ID_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(637, 2502)));
    private static final byte BUSINESS = (byte) 5;
    /**
     * Result codes returned by the start and stop methods; only EXECUTE_SUCCESS (10000) means the
     * framework call was made without throwing.
     */
    public static final int ERR_ADVERTISER_EXECUTE = 10005;
    public static final int ERR_ADVERTISER_NULL = 10003;
    public static final int ERR_BLUETOOTH_CLOSED = 10002;
    public static final int ERR_PARAMETER_INVALID = 10001;
    public static final int ERR_SCANNER_EXECUTE = 10006;
    public static final int ERR_SCANNER_NULL = 10004;
    public static final int ERR_UPDATE_ADVERTISERSET = 10007;
    public static final int EXECUTE_SUCCESS = 10000;
    private static final String TAG = "BleSuperBroadcastApi";
    /**
     * Written as the first byte of every message from buildSuperTerminalAdvConnMsg; the filter
     * mask ignores byte 0, so a scanner also matches messages with other version bytes.
     */
    private static final int VERSION = 3;
    /**
     * Volatile so the double-checked locking in getInstance does not publish a partly constructed
     * instance.
     */
    private static volatile BleSuperBroadcastApi sSingleton;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ReportConstructErrorType mReportConstructErrorType;
    /**
     * Hidden framework methods looked up once in the constructor; they stay null when the platform
     * lacks them, which turns the RSSI setting and scan-mode updates into no-ops.
     */
    private Method mSetRssiLowValue;
    private Method mUpdateScanParams;

    private BleSuperBroadcastApi() {
        this.mBluetoothAdapter = null;
        this.mBluetoothLeAdvertiser = null;
        this.mBluetoothLeScanner = null;
        this.mUpdateScanParams = null;
        this.mSetRssiLowValue = null;
        this.mReportConstructErrorType = DeviceInfoUtils.getReportElements();
        // init() fills the adapter, advertiser and scanner; on a device without Bluetooth they
        // stay null, so the start methods later return ERR_BLUETOOTH_CLOSED and the stop methods
        // return their NULL codes.
        init();
        try {
            // Lookup failures are only logged; every caller checks the field for null before
            // invoking it.
            this.mUpdateScanParams = BluetoothLeScanner.class.getMethod("updateScanParams",  new Class[]{ScanCallback.class, Integer.TYPE});
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "cannot find updateScanParams");
        }
        try {
            this.mSetRssiLowValue = ScanSettings.Builder.class.getMethod("setRssiLowValue",  new Class[]{Integer.TYPE});
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "cannot find setRssiLowValue");
        }
    }

    /**
     * Builds the expected seven-byte filter value: byte 0 stays 0, byte 1 is BUSINESS, byte 2 is
     * the control flag, bytes 3 and 4 are the first two bytes of the user-ID hash, and bytes 5 and
     * 6 are zero capabilities. It returns an empty array when the hash is null or empty, and
     * getAdvConnFilter turns that into no filter. The hash must hold at least two bytes for the
     * copy.
     */
    private byte[] buildAdvConnFilterData(byte controlFlag, long secUserId) {
        byte[] advConnFilterData = new byte[7];
        for (int i = 0; i < advConnFilterData.length; i++) {
            advConnFilterData[i] = (byte) 0;
        }
        advConnFilterData[BUSINESS_START_POSITION] = BUSINESS;
        advConnFilterData[BUSINESS_EXTENSION_START_POSITION] = controlFlag;
        byte[] userIdHexBytes = CommonUtils.getCurUserIDHashBytes(secUserId);
        if (!checkBytes(userIdHexBytes)) {
            return new byte[0];
        }
        System.arraycopy(userIdHexBytes, 0, advConnFilterData, UGID_START_POSITION, USER_ID_BYTES_LEN);
        System.arraycopy(new byte[]{(byte) 0, (byte) 0}, 0, advConnFilterData, CAPABILITIES_START_POSITION, CAPABILITIES_BYTES_LEN);
        return advConnFilterData;
    }

    /**
     * True only for a non-null array with at least one element; the builders signal failure by
     * returning new byte[0], and this is the test that detects it.
     */
    public static boolean checkBytes(byte[] bytesArray) {
        if (bytesArray == null) {
            return false;
        }
        if (bytesArray.length != 0) {
            return true;
        }
        return false;
    }

    /**
     * Pairs the data from buildAdvConnFilterData with its mask, so the filter matches service data
     * under furParcelUuid; it returns null instead of a filter when the data could not be built.
     */
    private ScanFilter getAdvConnFilter(byte controlFlag, long secUserId, ParcelUuid furParcelUuid) {
        byte[] advConnFilterData = buildAdvConnFilterData(controlFlag, secUserId);
        if (!checkBytes(advConnFilterData)) {
            return null;
        }
        byte[] advConnFilterMask = getAdvConnFilterMask();
        Log.d(TAG, "AdvConnFilterData: " + CommonUtils.bytesToHexString(advConnFilterData) + " AdvConnFilterMask: " + CommonUtils.bytesToHexString(advConnFilterMask));
        return new ScanFilter.Builder().setServiceData(furParcelUuid, advConnFilterData, advConnFilterMask).build();
    }

    /**
     * Mask value 0 ignores byte 0 (version), and -1 (0xFF) compares bytes 1, 3, 4, 5 and 6
     * exactly. The value 112 (0x70) compares only those three bits of the control byte. Example:
     * expected flag 80 (0x50) and received 0x51 both give 0x50 after masking, so the packet
     * matches.
     */
    private byte[] getAdvConnFilterMask() {
        byte[] mask = new byte[7];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = (byte) 0;
        }
        mask[BUSINESS_START_POSITION] = (byte) -1;
        mask[BUSINESS_EXTENSION_START_POSITION] = (byte) 112;
        System.arraycopy(new byte[]{(byte) -1, (byte) -1}, 0, mask, UGID_START_POSITION, USER_ID_BYTES_LEN);
        System.arraycopy(new byte[]{(byte) -1, (byte) -1}, 0, mask, CAPABILITIES_START_POSITION, CAPABILITIES_BYTES_LEN);
        return mask;
    }

    /**
     * Double-checked lazy creation, so the constructor runs init() and the reflective lookups once
     * per class loader.
     */
    public static BleSuperBroadcastApi getInstance() {
        if (sSingleton == null) {
            synchronized (BleSuperBroadcastApi.class) {
                if (sSingleton == null) {
                    sSingleton = new BleSuperBroadcastApi();
                }
            }
        }
        return sSingleton;
    }

    /**
     * Re-reads the default adapter and its advertiser and scanner; called from the constructor,
     * and again by startAdvertise and startScan to retry a handle that is still null.
     */
    private void init() {
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.mBluetoothAdapter == null) {
            Log.e(TAG, "this device do not support Bluetooth!");
            return;
        }
        synchronized (this) {
            this.mBluetoothLeAdvertiser = this.mBluetoothAdapter.getBluetoothLeAdvertiser();
            this.mBluetoothLeScanner = this.mBluetoothAdapter.getBluetoothLeScanner();
        }
        this.mReportConstructErrorType = DeviceInfoUtils.getReportElements();
    }

    /**
     * Uses the public setter only within 160..INTERVAL_MAX and only when it does not throw;
     * otherwise it writes the field by reflection. Example: 100 is below 160, so setInterval is
     * skipped and the reflective write is used.
     */
    private void setAdvIntervalToBuilder(AdvertisingSetParameters.Builder builder, int interval) {
        if (interval < 160 || interval > AdvertisingSetParameters.INTERVAL_MAX) {
            sSingleton.setAdvIntervalWithReflect(builder, interval);
            return;
        }
        try {
            builder.setInterval(interval);
        } catch (IllegalArgumentException e) {
            sSingleton.setAdvIntervalWithReflect(builder, interval);
        }
    }

    // Writes the interval directly, bypassing the builder's range check.
    private void setAdvIntervalWithReflect(AdvertisingSetParameters.Builder builder, int interval) {
        try {
            Field intervalField = AdvertisingSetParameters.Builder.class.getDeclaredField("mInterval");
            intervalField.setAccessible(true);
            intervalField.set(builder, Integer.valueOf(interval));
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "setAdvIntervalWithReflect " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "setAdvIntervalWithReflect " + e.getLocalizedMessage());
        }
    }

    /**
     * Starts from legacy mode at interval 160, so the builder has a valid value before any
     * override. Connectable sets are forced scannable and can take any interval through
     * setAdvIntervalToBuilder. Non-connectable sets keep 160 and only log when asked for less;
     * larger values go through the public setInterval.
     */
    public AdvertisingSetParameters buildAdvSetParms(boolean isConnectable, boolean isScannable, int interval) {
        AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder();
        builder.setLegacyMode(true).setConnectable(isConnectable).setInterval(160);
        if (isConnectable) {
            builder.setScannable(true);
            setAdvIntervalToBuilder(builder, interval);
        } else {
            builder.setScannable(isScannable);
            if (interval < 160) {
                CommonHelpers.logError("illegal non connectable advertise interval :", interval, TAG);
            } else {
                builder.setInterval(interval);
            }
        }
        AdvertisingSetParameters parms = builder.build();
        Log.i(TAG, "buildAdvertisingParameters:" + parms);
        return parms;
    }

    /**
     * Wraps serviceData as manufacturer data under MANUFACTURER_ID; a null input yields null
     * rather than an empty payload.
     */
    public AdvertiseData buildRespData(byte[] serviceData) {
        if (serviceData == null) {
            return null;
        }
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.addManufacturerData(MANUFACTURER_ID, serviceData);
        return builder.build();
    }

    /**
     * A mode that setScanMode rejects with IllegalArgumentException is mapped through
     * BleSuperBroadcastHwScanMode.convertScanMode and set again. rssiLowValue is applied only when
     * the hidden setRssiLowValue was found; otherwise it is ignored.
     */
    public ScanSettings buildScanSetting(int scanMode, int rssiLowValue, int callbackType) {
        Log.d(TAG, "buildScanSetting: scanMode: " + scanMode);
        ScanSettings.Builder builder = new ScanSettings.Builder();
        try {
            builder.setScanMode(scanMode);
        } catch (IllegalArgumentException e) {
            builder.setScanMode(BleSuperBroadcastHwScanMode.convertScanMode(scanMode));
        }
        if (this.mSetRssiLowValue != null) {
            try {
                this.mSetRssiLowValue.invoke(builder, new Object[]{Integer.valueOf(rssiLowValue)});
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException in invoking mSetRssiLowValue");
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException in invoking mSetRssiLowValue");
            }
        }
        builder.setCallbackType(callbackType);
        return builder.build();
    }

    /**
     * Returns an empty list for a null UUID or a zero user ID. Otherwise it returns at most one
     * filter, for control flag 80 and the hashed user ID. startScan rejects an empty list with
     * ERR_PARAMETER_INVALID.
     */
    public List<ScanFilter> buildSuperTerminalAdvConnFilters(ParcelUuid furParcelUuid, long secTransferUserId) {
        Log.i(TAG, "buildSuperTerminalAdvConnFilters");
        if (furParcelUuid == null) {
            return Collections.emptyList();
        }
        List<ScanFilter> advConnFilters = new ArrayList();
        if (secTransferUserId != 0) {
            ScanFilter advConnFilter = getAdvConnFilter((byte) 80, secTransferUserId, furParcelUuid);
            if (advConnFilter != null) {
                advConnFilters.add(advConnFilter);
            }
        }
        return advConnFilters;
    }

    /**
     * Lays out the message so its first seven bytes line up with the filter from
     * buildSuperTerminalAdvConnFilters: VERSION, BUSINESS, flag 80, two hash bytes, then two zero
     * bytes at the capability offsets. Then come requestId, the payload bytes, version,
     * payloadLength as two big-endian bytes and the first shareKeyLength bytes of
     * shareKeyHexBytes. It returns an empty array when the hash is shorter than two bytes or an
     * IllegalArgumentException is raised.
     */
    public byte[] buildSuperTerminalAdvConnMsg(long secTransferUserId, byte requestId, byte[] payloadHexBytes, byte version, byte[] shareKeyHexBytes, int shareKeyLength, int payloadLength) {
        Log.i(TAG, "buildSuperTerminalAdvConnMsg");
        List<Byte> advConnHexMsg = new ArrayList();
        try {
            byte[] hashUserIdHexFromUA = new byte[]{(byte) 0, (byte) 0};
            advConnHexMsg.add(Byte.valueOf((byte) VERSION));
            advConnHexMsg.add(Byte.valueOf(BUSINESS));
            advConnHexMsg.add(Byte.valueOf((byte) 80));
            byte[] hashUserIdHexTwoBytes = new byte[2];
            byte[] userIdHashBytes = CommonUtils.getCurUserIDHashBytes(secTransferUserId);
            if (userIdHashBytes == null || userIdHashBytes.length < hashUserIdHexTwoBytes.length) {
                Log.e(TAG, "user id hash is invalid in buildSuperTerminalAdvConnMsg");
                return new byte[0];
            }
            System.arraycopy(userIdHashBytes, 0, hashUserIdHexTwoBytes, 0, hashUserIdHexTwoBytes.length);
            advConnHexMsg.addAll(Arrays.asList(CommonUtils.toObjects(hashUserIdHexTwoBytes)));
            advConnHexMsg.addAll(Arrays.asList(CommonUtils.toObjects(hashUserIdHexFromUA)));
            advConnHexMsg.add(Byte.valueOf(requestId));
            advConnHexMsg.addAll(Arrays.asList(CommonUtils.toObjects(payloadHexBytes)));
            advConnHexMsg.add(Byte.valueOf(version));
            // Example: payloadLength 300 (0x012C) gives 0x01 then 0x2C; values above 65535 lose
            // their high bits.
            advConnHexMsg.add(Byte.valueOf((byte) ((payloadLength >> 8) & 255)));
            advConnHexMsg.add(Byte.valueOf((byte) (payloadLength & 255)));
            // shareKeyLength must lie between 0 and shareKeyHexBytes.length for this copy to
            // succeed.
            byte[] shareKeyHexTwoBytes = new byte[shareKeyLength];
            System.arraycopy(shareKeyHexBytes, 0, shareKeyHexTwoBytes, 0, shareKeyLength);
            advConnHexMsg.addAll(Arrays.asList(CommonUtils.toObjects(shareKeyHexTwoBytes)));
            return CommonUtils.toPrimitives(advConnHexMsg.toArray(new Byte[0]));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException in buildSuperTerminalAdvControlMsg " + e.getLocalizedMessage());
            return new byte[0];
        }
    }

    /**
     * Puts controlData as service data under the UUID and leaves out the device name and TX power,
     * so only the service data fills the payload. It returns null for a null UUID or empty data,
     * and startAdvertise reports that as ERR_PARAMETER_INVALID.
     */
    public AdvertiseData buildSuperTerminalAdvData(ParcelUuid furParcelUuid, byte[] controlData) {
        Log.i(TAG, "buildSuperTerminalAdvData");
        if (furParcelUuid == null || !checkBytes(controlData)) {
            return null;
        }
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.addServiceData(furParcelUuid, controlData);
        builder.setIncludeDeviceName(false);
        builder.setIncludeTxPowerLevel(false);
        return builder.build();
    }

    /**
     * False both when no adapter exists and when the adapter is in any state other than STATE_ON,
     * including while it is turning on or off.
     */
    public boolean checkAdapterStateOn() {
        if (this.mBluetoothAdapter == null) {
            Log.e(TAG, "mBluetoothAdapter is null");
            return false;
        }
        if (this.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            return true;
        }
        return false;
    }

    /**
     * Returns ERR_PARAMETER_INVALID for null data, ERR_BLUETOOTH_CLOSED when the adapter is not
     * on, ERR_ADVERTISER_NULL when init() still yields no advertiser, and ERR_ADVERTISER_EXECUTE
     * when the framework throws. Success only means the request was accepted; the outcome arrives
     * on callback.
     */
    public synchronized int startAdvertise(AdvertisingSetParameters parameters, AdvertiseData advertiseData, AdvertiseData scanResponse, int durationMs, AdvertisingSetCallback callback, Handler handler) {
        if (advertiseData == null) {
            return ERR_PARAMETER_INVALID;
        }
        if (checkAdapterStateOn()) {
            if (this.mBluetoothLeAdvertiser == null) {
                init();
                if (this.mBluetoothLeAdvertiser == null) {
                    Log.e(TAG, "startAdvertise, But mBluetoothLeAdvertiser is null !");
                    return ERR_ADVERTISER_NULL;
                }
            }
            Log.i(TAG, "startAdvertise");
            try {
                // The framework takes the duration in 10 ms units, so 5000 ms becomes 500. A
                // maxExtendedAdvertisingEvents of 0 sets no event limit, and the periodic
                // parameters and data are left null.
                this.mBluetoothLeAdvertiser.startAdvertisingSet(parameters, advertiseData, scanResponse, null, null, durationMs / 10, 0, callback, handler);
                return EXECUTE_SUCCESS;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "error in startAdvertisingSet" + e.getLocalizedMessage());
                return ERR_ADVERTISER_EXECUTE;
            } catch (IllegalStateException e) {
                Log.e(TAG, "error in startAdvertisingSet" + e.getLocalizedMessage());
                if (this.mReportConstructErrorType != null) {
                    this.mReportConstructErrorType.reportBleBroadcastFailed(ReportEvent.BleBroadcastFailed.CATCH_BLE_BROADCAST_INFO_EXCEPTION.getErrorCode(), TAG);
                }
                return ERR_ADVERTISER_EXECUTE;
            }
        }
        Log.i(TAG, "startAdvertise, But checkAdapterState is off !");
        return ERR_BLUETOOTH_CLOSED;
    }

    /**
     * Follows the same order of checks as startAdvertise, but first rejects a null or empty filter
     * list, so this method never starts an unfiltered scan.
     */
    public int startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        synchronized (this) {
            if (filters == null || filters.isEmpty()) {
                return ERR_PARAMETER_INVALID;
            }
            if (checkAdapterStateOn()) {
                if (this.mBluetoothLeScanner == null) {
                    init();
                    if (this.mBluetoothLeScanner == null) {
                        Log.e(TAG, "startScan, But mBluetoothLeScanner is null !");
                        return ERR_SCANNER_NULL;
                    }
                }
                Log.i(TAG, "startScan");
                try {
                    this.mBluetoothLeScanner.startScan(filters, settings, callback);
                    return EXECUTE_SUCCESS;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "error in startScan" + e.getLocalizedMessage());
                    return ERR_SCANNER_EXECUTE;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "error in startScan" + e.getLocalizedMessage());
                    // As in startAdvertise, only the IllegalStateException path reports the
                    // failure event.
                    if (this.mReportConstructErrorType != null) {
                        this.mReportConstructErrorType.reportStartScanFailed(ReportEvent.StartScanFailed.CALL_NEARBY_FUNC_FAILED.getErrorCode(), TAG);
                    }
                    return ERR_SCANNER_EXECUTE;
                }
            }
            return ERR_BLUETOOTH_CLOSED;
        }
    }

    /**
     * Neither checks the adapter state nor calls init(). With no advertiser handle it returns
     * ERR_ADVERTISER_NULL, and framework exceptions map to ERR_ADVERTISER_EXECUTE.
     */
    public int stopAdvertise(AdvertisingSetCallback callback) {
        synchronized (this) {
            if (this.mBluetoothLeAdvertiser == null) {
            } else {
                Log.i(TAG, "stopAdvertise");
                try {
                    this.mBluetoothLeAdvertiser.stopAdvertisingSet(callback);
                    return EXECUTE_SUCCESS;
                } catch (IllegalArgumentException|IllegalStateException e) {
                    Log.e(TAG, "error in stopAdvertise" + e.getLocalizedMessage());
                    return ERR_ADVERTISER_EXECUTE;
                }
            }
        }
        return ERR_ADVERTISER_NULL;
    }

    /**
     * Neither checks the adapter state nor calls init(). With no scanner handle it returns
     * ERR_SCANNER_NULL, and framework exceptions map to ERR_SCANNER_EXECUTE.
     */
    public int stopScan(ScanCallback callback) {
        synchronized (this) {
            if (this.mBluetoothLeScanner == null) {
            } else {
                Log.i(TAG, "stopScan");
                try {
                    this.mBluetoothLeScanner.stopScan(callback);
                    return EXECUTE_SUCCESS;
                } catch (IllegalArgumentException|IllegalStateException e) {
                    Log.e(TAG, "error in stopScan" + e.getLocalizedMessage());
                    return ERR_SCANNER_EXECUTE;
                }
            }
        }
        return ERR_SCANNER_NULL;
    }

    /**
     * Changes the mode of the running scan identified by callback through the hidden
     * updateScanParams. It does nothing when the adapter is off, the scanner is null or the method
     * was not found. Reflection failures are only logged, so callers get no signal that the mode
     * was not changed.
     */
    public synchronized void updateScanMode(ScanCallback callback, int scanMode) {
        Log.i(TAG, "updateScanMode");
        if (!checkAdapterStateOn()) {
            return;
        }
        if (this.mBluetoothLeScanner == null) {
            Log.e(TAG, "bluetoothAdapter not enabled when do updateScanMode .");
        } else if (this.mUpdateScanParams != null) {
            try {
                Log.i(TAG, "updateScanMode to scanMode " + scanMode);
                this.mUpdateScanParams.invoke(this.mBluetoothLeScanner, new Object[]{callback, Integer.valueOf(scanMode)});
            } catch (IllegalAccessException e) {
                Log.e(TAG, "error in updateScanMode" + e.getLocalizedMessage());
            } catch (InvocationTargetException e) {
                Log.e(TAG, "error in updateScanMode" + e.getLocalizedMessage());
            }
        }
    }
}
