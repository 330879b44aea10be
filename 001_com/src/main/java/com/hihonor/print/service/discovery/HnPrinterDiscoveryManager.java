/*
 * Turns raw discovery hits into HnPrinterInfo objects and reports them to every registered
 * callback. startDiscovery and stopDiscovery keep a callback list and a started flag. The first
 * registration posts a start of the adapter's Discovery to the main looper, and removing the last
 * callback posts a stop. Each hit from onPrinterFound is reposted to the main thread. It is then
 * resolved from cached capabilities, taken directly for types 3 and 5, or resolved after an
 * asynchronous capabilities request. Every resolved printer is created in or refreshed in the
 * local printer cache before it is reported.
 */
package com.hihonor.print.service.discovery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.device.HnLocalPrinter;
import com.hihonor.print.service.device.HnLocalPrinterCache;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * HnPrinterDiscoveryManager
 */
public class HnPrinterDiscoveryManager implements Discovery.Listener {
    private static final String TAG = "HnPrinterDiscoveryManager";
    /**
     * Callers iterate over copies of this list, so a callback may register or unregister itself
     * while printers are being dispatched.
     */
    private final List<DiscoveryCallback> mCallbacks = new ArrayList<>();

    private final HnPrintServiceAdapter mPrintServiceAdapter;

    /**
     * Created on first use and bound to the main looper, so all posted handling, cache access and
     * callback dispatch run on the main thread.
     */
    private Handler sMainHandler;

    /**
     * True from the first startDiscovery until the last stopDiscovery or destroy. Posted tasks
     * check it again when they run, so hits queued before a stop are dropped.
     */
    private boolean mDiscoveryStarted = false;

    /**
     * DiscoveryCallback
     */
    public interface DiscoveryCallback {
        /**
         * onPrinterFound
         *
         * @param hnPrinterInfo printerInfo
         */
        void onPrinterFound(HnPrinterInfo hnPrinterInfo);
    }

    /**
     * HnPrinterDiscoveryManager
     *
     * @param printServiceAdapter HnPrintServiceAdapter
     */
    public HnPrinterDiscoveryManager(HnPrintServiceAdapter printServiceAdapter) {
        mPrintServiceAdapter = printServiceAdapter;
    }

    private Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Looks up the local printer by node id, creating and caching it if absent or refreshing its
     * device info if present. Runs on the main thread, either directly for cached capabilities or
     * from the posted capabilities result.
     */
    private void handleOnCapabilities(PrinterDeviceInfo deviceInfo, DiscoveredPrinter discoveredPrinter) {
        HnPrintSdkLog.i(TAG, "handleOnCapabilities, deviceName = " + deviceInfo.getDeviceName()
            + ", scanCapabilitiesInfo: " + deviceInfo.getScanCapabilitiesInfo());
        HnLocalPrinterCache localPrinterCache = mPrintServiceAdapter.getHnPrinterCache();
        HnLocalPrinter localPrinter = localPrinterCache.getPrinterByNodeId(deviceInfo.getNodeId());
        if (localPrinter == null) {
            PrinterId printerId = mPrintServiceAdapter.getHnPrintService().generatePrinterId(deviceInfo.getNodeId());
            localPrinter = new HnLocalPrinter(mPrintServiceAdapter, printerId, deviceInfo, discoveredPrinter);
            localPrinterCache.putLocalPrinter(localPrinter);
        } else {
            localPrinter.updatePrinterDeviceInfo(deviceInfo);
        }

        HnPrinterInfo printerInfo = localPrinter.createPrinterInfo();
        // A null printer info is not reported, but the cache entry created or updated above is
        // kept.
        if (printerInfo == null) {
            return;
        }
        // Checked again because a capabilities request can complete after discovery was stopped.
        if (mDiscoveryStarted) {
            for (DiscoveryCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onPrinterFound(printerInfo);
            }
        }
    }

    private void handleOnPrinterFound(final DiscoveredPrinter discoveredPrinter) {
        HnPrintSdkLog.i(TAG, "handleOnPrinterFound, deviceID: "
            + CommonUtils.getSecureDeviceID(discoveredPrinter.getDeviceId()));

        if (!mDiscoveryStarted) {
            return;
        }
        HnCapabilitiesCache capabilitiesCache = mPrintServiceAdapter.getHnCapabilitiesCache();
        // The cached entry is used only when both print and scan capabilities are present;
        // otherwise the printer falls through to the type check or a fresh request.
        PrinterDeviceInfo cacheCapabilities = capabilitiesCache.get(discoveredPrinter.getDeviceId());
        if (cacheCapabilities != null && cacheCapabilities.getPrintCapabilitiesInfo() != null &&
            cacheCapabilities.getScanCapabilitiesInfo() != null) {
            handleOnCapabilities(cacheCapabilities, discoveredPrinter);
        } else if (discoveredPrinter.getType() == 3
            || discoveredPrinter.getType() == 5) {
            // Types 3 and 5 skip the capabilities request. A new entry is created with null device
            // info, and an existing entry is reused without being updated.
            HnLocalPrinterCache localPrinterCache = mPrintServiceAdapter.getHnPrinterCache();
            // The device id is used as the node id key here, so this lookup shares the cache with
            // entries stored by handleOnCapabilities.
            HnLocalPrinter localPrinter = localPrinterCache.getPrinterByNodeId(discoveredPrinter.getDeviceId());
            if (localPrinter == null) {
                PrinterId printerId = mPrintServiceAdapter.getHnPrintService()
                    .generatePrinterId(discoveredPrinter.getDeviceId());
                localPrinter = new HnLocalPrinter(mPrintServiceAdapter, printerId, null,
                    discoveredPrinter);
                localPrinterCache.putLocalPrinter(localPrinter);
            }

            HnPrinterInfo printerInfo = localPrinter.createPrinterInfo();
            if (mDiscoveryStarted && printerInfo != null) {
                for (DiscoveryCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onPrinterFound(printerInfo);
                }
            }
        } else {
            HnPrintSdkLog.i(TAG, "requestCapabilities, deviceName = "
                + discoveredPrinter.getDeviceInfo().getDeviceName());
            // The result may arrive on another thread, so it is reposted to the main handler.
            // onCapabilitiesFail does nothing, so a failed request means the printer is not
            // reported.
            capabilitiesCache.requestCapabilities(discoveredPrinter,
                new HnCapabilitiesCache.OnCapabilitiesCallback() {
                    @Override
                    public void onCapabilities(PrinterDeviceInfo deviceInfo) {
                        HnPrintSdkLog.i(TAG, "onCapabilities");
                        if (deviceInfo == null || !mDiscoveryStarted) {
                            return;
                        }
                        Message.obtain(getMainHandler(), () -> {
                            handleOnCapabilities(deviceInfo, discoveredPrinter);
                        }).sendToTarget();
                    }

                    @Override
                    public void onCapabilitiesFail(String printerId) {
                    }
                });
        }
    }

    // Entry point of the shared dispatcher runnable (unnamed package)
    public static void dispatchStartDiscovery(HnPrinterDiscoveryManager manager) {
        // Runs the same path as the task posted by startDiscovery, so it starts nothing unless
        // mDiscoveryStarted is already true.
        manager.handleStartDiscovery();
    }

    private void handleStartDiscovery() {
        HnPrintSdkLog.i(TAG, "handleStartDiscovery");
        // The flag is set before this task is posted. If stopDiscovery clears it before the task
        // runs, nothing is started.
        if (mDiscoveryStarted) {
            Discovery discovery = mPrintServiceAdapter.getDiscovery();
            discovery.start(this);
        }
    }

    private void handleStopDiscovery() {
        HnPrintSdkLog.i(TAG, "handleStopDiscovery");
        // Skipped if startDiscovery set the flag again before this posted task ran.
        if (!mDiscoveryStarted) {
            Discovery discovery = mPrintServiceAdapter.getDiscovery();
            discovery.stop(this);
        }
    }

    /**
     * clear discovery callbacks and stop discovery
     */
    public void destroy() {
        HnPrintSdkLog.i(TAG, "destroy");
        // Acts only while started. It clears every callback, then stops on the calling thread
        // instead of posting.
        if (mDiscoveryStarted) {
            mDiscoveryStarted = false;
            mCallbacks.clear();
            handleStopDiscovery();
        }
    }

    @Override
    public void onPrinterFound(DiscoveredPrinter discoveredPrinter) {
        HnPrintSdkLog.i(TAG, "onPrinterFound");
        if (discoveredPrinter == null || !mDiscoveryStarted) {
            return;
        }
        // Reposted so that cache and callback work happen on the main thread, whatever thread
        // reported the hit.
        Message.obtain(getMainHandler(), () -> {
            handleOnPrinterFound(discoveredPrinter);
        }).sendToTarget();
    }

    /**
     * startDiscovery
     *
     * @param callback DiscoveryCallback
     */
    public void startDiscovery(DiscoveryCallback callback) {
        HnPrintSdkLog.i(TAG, "startDiscovery");
        // Duplicates are ignored, so a callback registered twice needs only one stopDiscovery.
        if (mCallbacks.contains(callback)) {
            return;
        }
        mCallbacks.add(callback);
        // A later callback joins the running discovery and receives only printers reported from
        // then on.
        if (mDiscoveryStarted) {
            HnPrintSdkLog.i(TAG, "Discovery already started , return");
            return;
        }
        // Set immediately, so a second call made before the posted task runs does not post another
        // start.
        mDiscoveryStarted = true;
        Message.obtain(getMainHandler(), () -> {
            handleStartDiscovery();
        }).sendToTarget();
    }

    /**
     * stopDiscovery
     *
     * @param callback DiscoveryCallback
     */
    public void stopDiscovery(DiscoveryCallback callback) {
        HnPrintSdkLog.i(TAG, "stopDiscovery");
        mCallbacks.remove(callback);
        // Discovery stops only when the list becomes empty. Removing an unregistered callback
        // while others remain has no effect.
        if (mDiscoveryStarted && mCallbacks.isEmpty()) {
            mDiscoveryStarted = false;
            Message.obtain(getMainHandler(), () -> {
                handleStopDiscovery();
            }).sendToTarget();
        }
    }
}
