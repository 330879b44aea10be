package com.hihonor.print.service.device;

import android.text.TextUtils;

import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.service.wrapper.NearbyDeviceWrapper;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Device capability cache manager.
 */
public class HnCapabilitiesCache {
    private static final String TAG = "HnCapabilitiesCache";
    private boolean mDestroyed = false;
    private HnPrintServiceAdapter mPrintServiceAdapter;
    /**
     * Keyed by DiscoveredPrinter device id, not by node id. An entry is added only after both
     * verification and the node-id lookup succeed. A later request for the same device overwrites
     * it.
     */
    private Map<String, PrinterDeviceInfo> mCacheMap = new HashMap<>();

    public HnCapabilitiesCache(HnPrintServiceAdapter printServiceAdapter) {
        mPrintServiceAdapter = printServiceAdapter;
    }

    /**
     * Device capability request callback.
     */
    public interface OnCapabilitiesCallback {
        /**
         * Callback for successful device capability request.
         *
         * @param deviceInfo device info
         */
        void onCapabilities(PrinterDeviceInfo deviceInfo);

        /**
         * Callback for failed device capability request.
         *
         * @param errmsg error message
         */
        void onCapabilitiesFail(String errmsg);
    }

    /**
     * Handles a passed verification. With no node id it reports failure; after destroy it returns
     * without calling either callback method, so the caller hears nothing.
     */
    private void handleOnDeviceVerifyPass(DiscoveredPrinter printer, BasicInfo info,
                                          OnCapabilitiesCallback callback) {
        if (info == null || TextUtils.isEmpty(info.getNodeId())) {
            HnPrintSdkLog.e(TAG, "handleOnDeviceVerifyPass, can not get node id.");
            if (callback != null) {
                callback.onCapabilitiesFail("can not get node id");
            }
            return;
        }
        if (mDestroyed) {
            HnPrintSdkLog.e(TAG, "handleOnDeviceVerifyPass, has destroyed");
            return;
        }
        // The device info arrives asynchronously. destroy() may run before it does, so
        // applyDeviceInfo checks the flag again.
        mPrintServiceAdapter.getNearbyPrinterWrapper().getDeviceInfoByNodeId(info.getNodeId(),
                deviceInfo -> applyDeviceInfo(info, printer, callback, deviceInfo));
    }

    // Entry point of the shared dispatcher consumer (unnamed package)
    public static void onPrinterDeviceInfo(HnCapabilitiesCache cache, BasicInfo info, DiscoveredPrinter printer,
            OnCapabilitiesCallback callback, PrinterDeviceInfo deviceInfo) {
        cache.applyDeviceInfo(info, printer, callback, deviceInfo);
    }

    private void applyDeviceInfo(BasicInfo info, DiscoveredPrinter printer, OnCapabilitiesCallback callback,
            PrinterDeviceInfo deviceInfo) {
        if (mDestroyed) {
            HnPrintSdkLog.e(TAG, "getDeviceInfoByNodeId, has destroyed");
            return;
        }
        HnPrintSdkLog.i(TAG, "onDeviceVerifyPass nodeId: " + info.getNodeId());
        mCacheMap.put(printer.getDeviceId(), deviceInfo);
        callback.onCapabilities(deviceInfo);
    }

    /**
     * Destroy the cache manager.
     */
    public void destroy() {
        mCacheMap.clear();
        // Set after clearing so lookups still pending are dropped instead of refilling the emptied
        // map.
        mDestroyed = true;
    }

    /**
     * Get cached device capability information.
     *
     * @param deviceId device ID
     * @return device information
     */
    public PrinterDeviceInfo get(String deviceId) {
        return mCacheMap.get(deviceId);
    }

    /**
     * Verify the printer device and request its capabilities.
     *
     * @param printer printer device information
     * @param callback device capability callback
     */
    public void requestCapabilities(DiscoveredPrinter printer, OnCapabilitiesCallback callback) {
        // Two asynchronous steps: verify the device, then fetch its info by the node id that
        // verification returns. A verification failure or a missing node id reaches onCapabilitiesFail.
        mPrintServiceAdapter.getNearbyDeviceWrapper().verifyDevice(printer.getDeviceInfo(),
                new NearbyDeviceWrapper.OnVerifyCallback() {
                    @Override
                    public void onDeviceVerifyPass(BasicInfo basicInfo) {
                        handleOnDeviceVerifyPass(printer, basicInfo, callback);
                    }

                    @Override
                    public void onDeviceVerifyFail(String errorMessage) {
                        if (callback != null) {
                            callback.onCapabilitiesFail(errorMessage);
                        }
                        HnPrintSdkLog.e(TAG, "onDeviceVerifyFail, failReason: " + errorMessage);
                    }
                });
    }
}
