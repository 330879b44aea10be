/*
 * Keeps the registry of active ScanCaller objects, keyed by the client's ScanCallback, and fans
 * each platform scan result out to every one of them. Each method is also synchronized, so adding,
 * removing and fan-out never overlap, even though the map itself is concurrent.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ScanCallerManager {
    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "Utils";

    private static final String CLASS = "ScanCallerManager";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private static final String TAG = "MagicLink";

    private final ConcurrentHashMap<ScanCallback, ScanCaller> mScanCallerMap = new ConcurrentHashMap<>();

    public synchronized boolean addScanCaller(@NonNull ScanCaller scanCaller) {
        ScanCallback scanCallback = scanCaller.getScanCallback();
        // A second add with the same callback replaces the earlier caller in the map; the replaced
        // caller is not stopped here.
        mScanCallerMap.put(scanCallback, scanCaller);
        LogUtil.i(TAG, String.format("%s addScanCaller: ", LOG_TITLE) + scanCallback);
        return true;
    }

    public synchronized ScanCaller getScanCaller(@NonNull ScanCallback scanCallback) {
        LogUtil.i(TAG, String.format(Locale.ROOT, "%s getScanCaller: ", LOG_TITLE) + scanCallback);
        return mScanCallerMap.get(scanCallback);
    }

    public synchronized boolean isEmpty() {
        return mScanCallerMap.size() == 0;
    }

    public synchronized void onScanResult(int callbackType, ScanResult result) {
        if (result == null) {
            LogUtil.e(TAG, String.format("%s onScanResult: result null", LOG_TITLE));
            return;
        }
        // The lock is held for the whole loop; this stays short only because
        // ScanCaller.onScanResult just deduplicates and queues the result.
        for (ScanCaller scanCaller : mScanCallerMap.values()) {
            scanCaller.onScanResult(callbackType, result);
        }
    }

    public synchronized boolean removeScanCaller(@NonNull ScanCallback scanCallback) {
        // Removing a callback that is not registered does nothing and still returns true.
        mScanCallerMap.remove(scanCallback);
        LogUtil.i(TAG, String.format("%s removeScanCaller: ", LOG_TITLE) + scanCallback);
        return true;
    }
}
