/*
 * Wraps the platform Bluetooth LE advertiser and scanner behind one lazily created singleton, and
 * turns each failure into an integer code from the ERR_ constants, with EXECUTE_SUCCESS as 0. The
 * build methods assemble advertise data, advertising-set parameters, scan filters and scan
 * settings, returning null when the bytes are invalid, and their results are what startAdvertise
 * and startScan take. Advertiser and scanner handles are fetched by init, and a start call that
 * finds one null fetches it again. The start and stop calls do their work under the instance lock.
 * When SystemUtils.isOwnSystem is false, scans go through the scan manager from UtilsFactory
 * instead of the platform scanner.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

import com.hihonor.hwddmp.ble.HwScanMode;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.discover.commom.bluetooth.factory.UtilsFactory;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import unnamed.CommonHelpers;

public class UniBleApi {
    public static final int ERR_ADVERTISER_EXECUTE = 10005;

    public static final int ERR_ADVERTISER_NULL = 10003;

    public static final int ERR_BLUETOOTH_CLOSED = 10002;

    public static final int ERR_NO_PERMISSION = 10007;

    public static final int ERR_PARAMETER_INVALID = 10001;

    public static final int ERR_SCANNER_EXECUTE = 10006;

    public static final int ERR_SCANNER_NULL = 10004;

    public static final int ERR_SCANNER_NULL_WHILE_STOP = 10009;

    public static final int ERR_SCAN_FAIL = 10008;

    public static final int EXECUTE_SUCCESS = 0;

    private static final String TAG = "UniBleApi";

    /**
     * Volatile so that threads taking the lock-free path in getInstance see a fully constructed
     * instance.
     */
    private static volatile UniBleApi sSingleton;

    private BluetoothLeAdvertiser mBluetoothLeAdvertiser = null;

    private BluetoothLeScanner mBluetoothLeScanner = null;

    private ReportConstructErrorType mReportConstructErrorType;

    /**
     * Resolved by reflection once in the constructor. It stays null when the platform builder has
     * no such method, and buildScanSetting then skips the RSSI setting.
     */
    private Method mSetRssiLowValue = null;

    private UniBleApi() {
        // May be null; startAdvertise checks it before reporting a Bluetooth-off failure.
        mReportConstructErrorType = DeviceInfoUtils.getReportElements();
        // If no adapter exists, both handles stay null here, and the start calls retry init later.
        init();
        try {
            mSetRssiLowValue = ScanSettings.Builder.class.getMethod("setRssiLowValue", int.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "cannot find setRssiLowValue");
        }
    }

    /**
     * Maps scan manager results onto this class's codes: 0 becomes EXECUTE_SUCCESS, 1 becomes
     * ERR_NO_PERMISSION (10007), 2 becomes ERR_SCAN_FAIL (10008), and any other value passes
     * through unchanged, so 5 comes back as 5.
     */
    private int convertResult(int result) {
        switch (result) {
            case 0:
                return EXECUTE_SUCCESS;
            case 1:
                return ERR_NO_PERMISSION;
            case 2:
                return ERR_SCAN_FAIL;
            default:
                return result;
        }
    }

    /**
     * getInstance
     *
     * @return UniBleApi
     */
    public static UniBleApi getInstance() {
        // Double-checked locking. The outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from building two instances.
        if (sSingleton == null) {
            synchronized (UniBleApi.class) {
                if (sSingleton == null) {
                    sSingleton = new UniBleApi();
                    return sSingleton;
                }
            }
        }
        return sSingleton;
    }

    /**
     * Gives the constant's name for log lines; EXECUTE_SUCCESS (0) and any unlisted value yield
     * ERR_UNKNOWN.
     */
    static String getReasonString(int reason) {
        switch (reason) {
            case ERR_BLUETOOTH_CLOSED:
                return "ERR_BLUETOOTH_CLOSED";
            case ERR_NO_PERMISSION:
                return "ERR_NO_PERMISSION";
            case ERR_PARAMETER_INVALID:
                return "ERR_PARAMETER_INVALID";
            case ERR_ADVERTISER_NULL:
                return "ERR_ADVERTISER_NULL";
            case ERR_SCANNER_NULL:
                return "ERR_SCANNER_NULL";
            case ERR_ADVERTISER_EXECUTE:
                return "ERR_ADVERTISER_EXECUTE";
            case ERR_SCANNER_EXECUTE:
                return "ERR_SCANNER_EXECUTE";
            case ERR_SCAN_FAIL:
                return "ERR_SCAN_FAIL";
            case ERR_SCANNER_NULL_WHILE_STOP:
                return "ERR_SCANNER_NULL_WHILE_STOP";
            default:
                return "ERR_UNKNOWN";
        }
    }

    /**
     * getScanParameter
     *
     * @param freq ExchangeFreq
     * @return int
     */
    public static int getScanParameter(ExchangeFreq freq) {
        // A null frequency falls back to the LOW entry of the table.
        if (freq == null) {
            return UniBleConstants.SCAN_PARAMETER[ExchangeFreq.LOW.ordinal()];
        } else {
            // The ordinal indexes the five-entry SCAN_PARAMETER table, so an ordinal of 5 or more
            // would throw ArrayIndexOutOfBoundsException.
            return UniBleConstants.SCAN_PARAMETER[freq.ordinal()];
        }
    }

    private void init() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "this device do not support Bluetooth!");
            return;
        }
        // Handles are written under the instance lock, and the start and stop methods read them
        // under the same lock. startAdvertise and startScan call init while already holding this
        // lock, which works because Java monitors are reentrant.
        synchronized (this) {
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
    }

    private void setAdvIntervalToBuilder(
            AdvertisingSetParameters.Builder builder, final int advertiseInterval) {
        // 160 and 16777215 match the platform's INTERVAL_MIN and INTERVAL_MAX, the range outside
        // which setInterval throws. Values outside that range go straight to the reflective write,
        // so 32, for example, never reaches setInterval.
        if (advertiseInterval < 160 || advertiseInterval > 16777215) {
            sSingleton.setAdvIntervalWithReflect(builder, advertiseInterval);
        } else {
            try {
                builder.setInterval(advertiseInterval);
            } catch (IllegalArgumentException e) {
                // A value in range that the builder still rejects falls back to the same
                // reflective write.
                sSingleton.setAdvIntervalWithReflect(builder, advertiseInterval);
            }
        }
    }

    /**
     * setAdvIntervalWithReflect: writes the builder's interval field directly,
     * bypassing the range check of setInterval().
     *
     * @param builder AdvertisingSetParameters.Builder
     * @param advertiseInterval int
     */
    private void setAdvIntervalWithReflect(
            AdvertisingSetParameters.Builder builder, final int advertiseInterval) {
        try {
            // If the field is missing or inaccessible, only a log line results and the builder
            // keeps its earlier interval, which in buildAdvSetParms is INTERVAL_LOW.
            Field mInterval = AdvertisingSetParameters.Builder.class.getDeclaredField("mInterval");
            mInterval.setAccessible(true);
            mInterval.set(builder, advertiseInterval);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "setAdvIntervalWithReflect " + e.getLocalizedMessage());
        }
    }

    /**
     * buildAdvData
     *
     * @param mUuid ParcelUuid
     * @param manufacturerData byte[]
     * @return AdvertiseData
     */
    public AdvertiseData buildAdvData(ParcelUuid mUuid, final byte[] manufacturerData) {
        // A null result here later makes startAdvertise return ERR_PARAMETER_INVALID, because it
        // rejects null advertise data.
        if (mUuid == null || !UniBleUtils.checkBytes(manufacturerData)) {
            return null;
        }
        AdvertiseData.Builder mBuilder = new AdvertiseData.Builder();
        // The bytes are stored as service data under the given UUID, not as manufacturer data.
        mBuilder.addServiceData(mUuid, manufacturerData);
        // Leaving out the device name and TX power keeps the limited legacy payload for the
        // service data alone.
        mBuilder.setIncludeDeviceName(false);
        mBuilder.setIncludeTxPowerLevel(false);
        return mBuilder.build();
    }

    /**
     * buildAdvSetParms
     *
     * @param isConnectable boolean
     * @param isScannable boolean
     * @param advsInterval int
     * @return AdvertisingSetParameters
     */
    public AdvertisingSetParameters buildAdvSetParms(
            final boolean isConnectable, final boolean isScannable, final int advsInterval) {
        AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder();
        // INTERVAL_LOW is a starting value, so a branch below that declines to set an interval
        // still builds valid parameters.
        builder.setLegacyMode(true)
                .setConnectable(isConnectable)
                .setInterval(AdvertisingSetParameters.INTERVAL_LOW);
        if (isConnectable) {
            // Legacy advertising may not be connectable and non-scannable at once, so isScannable
            // is ignored on this branch.
            builder.setScannable(true);
            setAdvIntervalToBuilder(builder, advsInterval);
        } else {
            builder.setScannable(isScannable);
            // A value below INTERVAL_MIN is only logged, and INTERVAL_LOW stays in place.
            if (advsInterval >= AdvertisingSetParameters.INTERVAL_MIN) {
                builder.setInterval(advsInterval);
            } else {
                CommonHelpers.logError(
                        "illegal non connectable advertise interval :", advsInterval, TAG);
            }
        }
        AdvertisingSetParameters advSetParms = builder.build();
        Log.i(TAG, "buildAdvertisingParameters: " + advSetParms);
        return advSetParms;
    }

    /**
     * buildRespData
     *
     * @param mUuid int
     * @param manufacturerData byte[]
     * @return AdvertiseData
     */
    public AdvertiseData buildRespData(int mUuid, final byte[] manufacturerData) {
        // The int argument goes to addManufacturerData as the manufacturer ID, not as a UUID.
        if (!UniBleUtils.checkBytes(manufacturerData)) {
            return null;
        }
        AdvertiseData.Builder mBuilder = new AdvertiseData.Builder();
        mBuilder.addManufacturerData(mUuid, manufacturerData);
        mBuilder.setIncludeDeviceName(false);
        mBuilder.setIncludeTxPowerLevel(false);
        return mBuilder.build();
    }

    /**
     * buildScanFilter
     *
     * @param serviceUuid ParcelUuid
     * @param serviceData byte[]
     * @param serviceDataMask byte[]
     * @return ScanFilter
     */
    public ScanFilter buildScanFilter(ParcelUuid serviceUuid, final byte[] serviceData,
            final byte[] serviceDataMask) {
        // Both arrays must pass checkBytes and have equal length, because the mask is applied byte
        // for byte; 4 data bytes with 3 mask bytes returns null. serviceUuid is not checked here.
        if (!UniBleUtils.checkBytes(serviceData)) {
            return null;
        }
        if (!UniBleUtils.checkBytes(serviceDataMask)) {
            return null;
        }
        if (serviceData.length != serviceDataMask.length) {
            return null;
        }
        ScanFilter.Builder mScanFilterBuilder = new ScanFilter.Builder();
        mScanFilterBuilder.setServiceData(serviceUuid, serviceData, serviceDataMask);
        return mScanFilterBuilder.build();
    }

    /**
     * buildScanSetting
     *
     * @param scanMode int
     * @param rssiLowValue int
     * @param callbackType int
     * @return ScanSettings
     */
    public ScanSettings buildScanSetting(final int scanMode, final int rssiLowValue,
            final int callbackType) {
        Log.d(TAG, "buildScanSetting: scanMode: " + scanMode);
        ScanSettings.Builder builder = new ScanSettings.Builder();
        try {
            // setScanMode throws IllegalArgumentException for modes the platform does not know.
            // The mode is then passed through HwScanMode.convertScanMode and set again, and if
            // that value is also rejected, the exception reaches the caller.
            builder.setScanMode(scanMode);
        } catch (IllegalArgumentException e) {
            builder.setScanMode(HwScanMode.convertScanMode(scanMode));
        }
        // Failures of the reflective call are only logged, and the settings are still built
        // without the RSSI value.
        if (mSetRssiLowValue != null) {
            try {
                mSetRssiLowValue.invoke(builder, rssiLowValue);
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
     * startAdvertise
     *
     * @param params AdvertisingSetParameters
     * @param advertiseData AdvertiseData
     * @param scanResponse AdvertiseData
     * @param callback AdvertisingSetCallback
     * @return int
     */
    public int startAdvertise(AdvertisingSetParameters params, AdvertiseData advertiseData,
            AdvertiseData scanResponse, AdvertisingSetCallback callback) {
        // Only advertiseData is checked before taking the lock; the other arguments go to the
        // platform as they are.
        int code = ERR_PARAMETER_INVALID;
        if (advertiseData == null) {
            return code;
        }
        synchronized (this) {
            // The adapter check comes before the handle refresh, so with Bluetooth off the caller
            // gets ERR_BLUETOOTH_CLOSED and a discovery failure is reported, rather than
            // ERR_ADVERTISER_NULL.
            if (!UniBleUtils.checkAdapterStateOn()) {
                Log.i(TAG, "startAdvertise, But checkAdapterState is off !");
                if (null != mReportConstructErrorType) {
                    mReportConstructErrorType.reportDiscoveryFailed(
                            ReportEvent.DiscoveryErrorCode.BLUETOOTH_SWITCH_OFF.getErrorCode());
                }
                return ERR_BLUETOOTH_CLOSED;
            }
            if (mBluetoothLeAdvertiser == null) {
                // The adapter gives no advertiser while Bluetooth is off, so a handle that was
                // missing at construction is fetched again now that the adapter is on.
                init();
                if (mBluetoothLeAdvertiser == null) {
                    Log.e(TAG, "startAdvertise, But mBluetoothLeAdvertiser is null !");
                    return ERR_ADVERTISER_NULL;
                }
            }
            Log.i(TAG, "startAdvertise");
            try {
                // Periodic parameters and periodic data are passed as null. The set's outcome
                // arrives later on the callback, so EXECUTE_SUCCESS only means the request was
                // made without an exception.
                mBluetoothLeAdvertiser
                        .startAdvertisingSet(params, advertiseData, scanResponse, null, null, callback);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.e(TAG, "error in startAdvertisingSet" + e.getLocalizedMessage());
                return ERR_ADVERTISER_EXECUTE;
            }
            code = EXECUTE_SUCCESS;
            return code;
        }
    }

    /**
     * startScan
     *
     * @param filters List<ScanFilter>
     * @param settings ScanSettings
     * @param callback ScanCallback
     * @return int
     */
    public int startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        synchronized (this) {
            // The filter check runs before the adapter check, so an empty list reports
            // ERR_PARAMETER_INVALID even while Bluetooth is off.
            if (filters == null || filters.isEmpty()) {
                return ERR_PARAMETER_INVALID;
            }
            if (!UniBleUtils.checkAdapterStateOn()) {
                Log.i(TAG, "startScan, But checkAdapterState is off !");
                return ERR_BLUETOOTH_CLOSED;
            }
            // Delegation happens before the platform scanner handle is touched, so a null
            // mBluetoothLeScanner does not matter on this path.
            if (!SystemUtils.isOwnSystem()) {
                Log.i(TAG, "startScan: out device, " + callback);
                return convertResult(UtilsFactory.getScanManager().startScan(filters, settings, callback));
            }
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
            } catch (Exception e) {
                Log.e(TAG, "error in startScan" + e.getLocalizedMessage());
                return ERR_SCANNER_EXECUTE;
            }
            return EXECUTE_SUCCESS;
        }
    }

    /**
     * stopAdvertise
     *
     * @param callback AdvertisingSetCallback
     * @return int
     */
    public int stopAdvertise(AdvertisingSetCallback callback) {
        int code = ERR_ADVERTISER_NULL;
        synchronized (this) {
            // Unlike the start calls, this does not retry init. The handle check also comes before
            // the adapter check, so a null handle gives ERR_ADVERTISER_NULL even with Bluetooth
            // off.
            if (mBluetoothLeAdvertiser == null) {
                return code;
            }
            if (!UniBleUtils.checkAdapterStateOn()) {
                Log.i(TAG, "stopAdvertise, But checkAdapterState is off !");
                return ERR_BLUETOOTH_CLOSED;
            }
            Log.i(TAG, "stopAdvertise");
            try {
                mBluetoothLeAdvertiser.stopAdvertisingSet(callback);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.e(TAG, "error in stopAdvertise" + e.getLocalizedMessage());
                code = ERR_ADVERTISER_EXECUTE;
                return code;
            }
            code = EXECUTE_SUCCESS;
            return code;
        }
    }

    /**
     * stopScan
     *
     * @param callback ScanCallback
     * @return int
     */
    public int stopScan(ScanCallback callback) {
        int code = ERR_SCANNER_NULL_WHILE_STOP;
        synchronized (this) {
            // The handle is only needed on the own system. A stop meant for the scan manager
            // goes on without it, as startScan does.
            if (mBluetoothLeScanner == null && SystemUtils.isOwnSystem()) {
                return code;
            }
            if (!UniBleUtils.checkAdapterStateOn()) {
                Log.i(TAG, "stopScan, But checkAdapterState is off !");
                return ERR_BLUETOOTH_CLOSED;
            }
            if (!SystemUtils.isOwnSystem()) {
                Log.i(TAG, "stopScan: out device, " + callback);
                // Returns the scan manager's own result code.
                return UtilsFactory.getScanManager().stopScan(callback);
            }
            Log.i(TAG, "stopScan");
            try {
                mBluetoothLeScanner.stopScan(callback);
            } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
                Log.e(TAG, "error in stopScan" + e.getLocalizedMessage());
                code = ERR_SCANNER_EXECUTE;
                return code;
            }
            code = EXECUTE_SUCCESS;
            return code;
        }
    }
}
