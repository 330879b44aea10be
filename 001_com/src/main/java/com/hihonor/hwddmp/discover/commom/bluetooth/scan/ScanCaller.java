/*
 * Wraps one client's scan callback together with its filter list: each result is deduplicated by
 * device address plus a hash of the raw advertisement bytes, then queued on a private executor.
 * The queued work reaches dispatchScanResult through the static invokeOnScanResult, and that
 * method applies the filters in software by comparing masked service data, calling the client at
 * most once per result. stop clears the dedup set and shuts the executor down, after which new
 * results are rejected and only logged.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.CommonHelpers;
import unnamed.DispatchRunnable2;

/**
 * use ScanFilter to filter result
 */
public class ScanCaller {

    private static final String MODULE = "D";

    private static final String SUB_MODULE = "U";

    private static final String CLASS = "ScanCaller";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private static final String TAG = "MagicLink";

    private final List<ScanFilter> mScanFilterList;

    private final ScanSettings mScanSettings;

    private final ScanCallback mScanCallback;

    private final String mCallbackModule;

    // 线程池 用于给外部回调onScanResult
    private final ExecutorService exec = new ThreadPoolExecutor(0, 10,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    // 用于判断蓝牙广播重复
    private final Set<String> set = new HashSet<>();

    private static final int MAC_LENGTH = 17;

    private static final int SAFE_PRINT_MAC_LEN = 2;

    public ScanCaller(List<ScanFilter> scanFilterList, ScanSettings scanSettings, ScanCallback scanCallback) {
        mScanFilterList = scanFilterList;
        mScanSettings = scanSettings;
        mScanCallback = scanCallback;
        mCallbackModule = createCallbackModule();
    }

    /**
     * Static entry point that lets code outside this class reach the private dispatchScanResult.
     */
    public static void invokeOnScanResult(ScanCaller scanCaller, int callbackType, ScanResult result) {
        scanCaller.dispatchScanResult(callbackType, result);
    }

    // 取回调 toString() 的最后一段作为模块名
    private String createCallbackModule() {
        // Example: a toString of "com.a.Foo@1b2c" yields "Foo@1b2c"; if the split gives no parts,
        // for example for a string made only of dots, the whole string is used.
        String[] callbackModules = mScanCallback.toString().split("\\.");
        if (callbackModules.length < 1) {
            return mScanCallback.toString();
        }
        return callbackModules[callbackModules.length - 1];
    }

    private String getKey(@NonNull ScanResult result) {
        String mac = "";
        int hashCode = 0;
        if (result.getDevice() != null) {
            mac = result.getDevice().getAddress();
        }
        ScanRecord record = result.getScanRecord();
        if (record != null) {
            hashCode = Arrays.hashCode(record.getBytes());
        }
        // A result with neither a device nor a scan record gets the key "_0", so only the first
        // such result is dispatched.
        return mac + "_" + hashCode;
    }

    // dispatchScanResult 进行 scanFilter业务逻辑
    private void dispatchScanResult(int callbackType, ScanResult result) {
        String shortUuid;
        // A null filter list means the client wants every result; an empty list is treated
        // differently and drops every result.
        if (mScanFilterList == null) {
            LogUtil.i(TAG, String.format(Locale.ROOT, "%s onScanResult: this module need all result, ", LOG_TITLE) + mCallbackModule);
            mScanCallback.onScanResult(callbackType, result);
            return;
        }

        if (mScanFilterList.isEmpty()) {
            LogUtil.e(TAG, String.format(Locale.ROOT, "%s onScanResult: mScanFilterList empty", LOG_TITLE));
            return;
        }

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            LogUtil.e(TAG, String.format(Locale.ROOT, "%s onScanResult: ScanRecord null", LOG_TITLE));
            return;
        }

        for (ScanFilter scanFilter : mScanFilterList) {
            // Takes characters 4 to 7 of the filter's UUID string and passes them through
            // DeviceInfoUtils.toBehindHalfStrForPrint, for the debug log only.
            shortUuid = DeviceInfoUtils.toBehindHalfStrForPrint(scanFilter.getServiceDataUuid().toString().substring(4, 8));
            LogUtil.d(TAG, String.format(Locale.ROOT, "%s onScanResult: %s, ", LOG_TITLE, shortUuid) + mCallbackModule);
            byte[] deviceData;
            try {
                deviceData = scanRecord.getServiceData(scanFilter.getServiceDataUuid());
            } catch (NullPointerException e) {
                LogUtil.e(TAG, "null pointer exception when parse the scan result");
                // An exception here ends filtering for the whole result, not only for this filter.
                return;
            }
            if (deviceData == null) {
                LogUtil.d(TAG, String.format(Locale.ROOT, "%s onScanResult: ServiceData null", LOG_TITLE));
                continue;
            }
            byte[] filterData = scanFilter.getServiceData();
            byte[] mMaskData = scanFilter.getServiceDataMask();

            // Only the first maskLength bytes are compared, so extra trailing bytes in the device
            // data never affect the match.
            final int maskLength = mMaskData.length;

            LogUtil.d(TAG, String.format(Locale.ROOT,
                    "%s onScanResult: filterServiceData: %s, filterServiceDataMask: %s", LOG_TITLE,
                    HexUtils.byteToHex(filterData), HexUtils.byteToHex(mMaskData)));

            // A too-short payload or filter skips only this filter; the next one is tried.
            if (maskLength > deviceData.length || maskLength > filterData.length) {
                LogUtil.i(TAG, String.format(Locale.ROOT,
                        "%s onScanResult: maskLength longer than serviceData or filterServiceData", LOG_TITLE));
                continue;
            }

            final byte[] scannedFilterData = new byte[maskLength];
            final byte[] scannedDeviceData = new byte[maskLength];

            // Example: filter {0x12,0x34}, mask {0xFF,0x00}, device {0x12,0x99,0x01} gives
            // {0x12,0x00} on both sides, so the result is reported.
            for (int index = 0; index < maskLength; index++) {
                scannedFilterData[index] = (byte) (filterData[index] & mMaskData[index]);
                scannedDeviceData[index] = (byte) (deviceData[index] & mMaskData[index]);
            }

            LogUtil.d(TAG, String.format(Locale.ROOT,
                    "%s onScanResult: filterData: %s, deviceData: %s", LOG_TITLE,
                    HexUtils.byteToHex(scannedFilterData), HexUtils.byteToHex(scannedDeviceData)));
            // The result is reported once, for the first matching filter.
            if (Arrays.equals(scannedDeviceData, scannedFilterData)) {
                LogUtil.i(TAG, String.format(Locale.ROOT, "%s onScanResult: report this result, ", LOG_TITLE) + mCallbackModule);
                mScanCallback.onScanResult(callbackType, result);
                break;
            }
        }
    }

    private String toSafePrintMac(String mac) {
        // Example: for a 17-character address key ending in "_99", the output keeps the first two
        // characters, then ":*:*:*:*:", then the last two address characters and "_99"; shorter
        // keys are printed unchanged.
        if (mac.isEmpty() || mac.length() < MAC_LENGTH) {
            return mac;
        }
        return mac.substring(0, SAFE_PRINT_MAC_LEN) + ":*:*:*:*:" + mac.substring(MAC_LENGTH - SAFE_PRINT_MAC_LEN);
    }

    @NonNull
    public ScanCallback getScanCallback() {
        return mScanCallback;
    }

    // ScanCaller 自身处理重复，并发送给线程池
    public void onScanResult(int callbackType, ScanResult result) {
        try {
            String key = getKey(result);
            LogUtil.d(TAG, String.format(Locale.ROOT, "%s onScanResult:", LOG_TITLE) + toSafePrintMac(key));
            if (set.contains(key)) {
                return;
            }
            // The key is recorded before the task is queued, so a rejected task still marks the
            // result as seen.
            set.add(key);

            // Only the dedup check runs on the calling thread, which holds ScanCallerManager's
            // lock; filtering and the client callback run later on the executor thread.
            exec.execute(new DispatchRunnable2(callbackType, 1, this, result));
        } catch (Exception e) {
            LogUtil.w(TAG, CommonHelpers.appendError(e, new StringBuilder("thread execute exception:")));
        }
    }

    public void stop() {
        LogUtil.i(TAG, String.format(Locale.ROOT, "%s stop", LOG_TITLE));
        // After shutdownNow, execute throws RejectedExecutionException, which the catch above logs
        // as a warning instead of passing on.
        set.clear();
        exec.shutdownNow();
    }
}
