/*
 * Tracks the printer ids a client wants status for and forwards their device status to the
 * observer given to setObserver. Adding an id registers a status callback at once when the printer
 * is in both the local cache and the nearby wrapper's cache; otherwise the configured discovery is
 * started, and each monitored printer it finds has its capabilities fetched and is cached as a
 * local printer before its callback is registered. The public add and delete calls and each status
 * update are posted to the main-looper handler instead of running on the caller's thread.
 * Discovery is stopped when the monitoring list empties or on destroy.
 */
package com.hihonor.print.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.InkStatus;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.device.HnLocalPrinter;
import com.hihonor.print.service.device.HnLocalPrinterCache;
import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.service.discovery.Discovery;
import com.hihonor.print.service.wrapper.NearbyPrinterWrapper;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * HnPrinter Status Manager
 *
 */
public class HnPrinterStatusManager implements Discovery.Listener {
    private static final String TAG = "HnPrinterStatusManager";

    /**
     * True while this manager holds a start on the configured discovery, so start and stop are
     * each issued once per monitoring cycle.
     */
    private boolean mDiscoveryStarted = false;

    private HnPrintServiceAdapter mPrintServiceAdapter;

    private IHnPrintServiceClient mObserver;

    /**
     * Ids currently monitored; adds check contains first, so it holds no duplicates.
     */
    private final java.util.List<PrinterId> mMonitoringPrinterList = new ArrayList<>();

    private Handler sMainHandler;

    public HnPrinterStatusManager(HnPrintServiceAdapter printServiceAdapter) {
        mPrintServiceAdapter = printServiceAdapter;
    }

    private Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Each new id is registered straight away only when both caches know the printer; otherwise
     * discovery is started if not already running, and the printer is handled later through
     * onPrinterFound. Ids already in the list are skipped, so a repeated add neither registers
     * twice nor restarts discovery.
     */
    private void handleAddMonitoringPrinters(List<PrinterId> printerIds) {
        if (mPrintServiceAdapter == null) {
            return;
        }
        HnLocalPrinterCache printerCache = mPrintServiceAdapter.getHnPrinterCache();
        NearbyPrinterWrapper printerWrapper = mPrintServiceAdapter.getNearbyPrinterWrapper();
        for (PrinterId id : printerIds) {
            if (!mMonitoringPrinterList.contains(id)) {
                mMonitoringPrinterList.add(id);
                HnLocalPrinter printer = printerCache.getPrinterByPrinterId(id);
                // A null id is still added to the list and is checked against the nearby cache
                // with an empty local id.
                String localId = id == null ? "" : id.getLocalId();
                boolean isNearByCachedPrinter = printerWrapper
                        .isNearByCachedPrinter(localId);
                boolean isCachedDevice = printer != null && isNearByCachedPrinter;
                if (isCachedDevice) {
                    handleOnDeviceVerifyPass(printer.getId());
                } else if (!mDiscoveryStarted) {
                    mDiscoveryStarted = true;
                    mPrintServiceAdapter.getConfiguredDiscovery().start(this);
                }
            }
        }
    }

    // Entry point of the shared dispatcher runnable (unnamed package)
    @SuppressWarnings("unchecked")
    public static void dispatchDeleteMonitoringPrinters(HnPrinterStatusManager manager, List printerIds) {
        manager.handleDeleteMonitoringPrinters(printerIds);
    }

    /**
     * Unregisters every given id even if it was not monitored, then stops discovery only if it had
     * been started here and the list is now empty.
     */
    private void handleDeleteMonitoringPrinters(List<PrinterId> printerIds) {
        if (mPrintServiceAdapter == null) {
            return;
        }
        for (PrinterId id : printerIds) {
            mMonitoringPrinterList.remove(id);
            unregisterStatusCallback(id);
        }
        if (mDiscoveryStarted && mMonitoringPrinterList.isEmpty()) {
            mDiscoveryStarted = false;
            mPrintServiceAdapter.getConfiguredDiscovery().stop(this);
        }
    }

    /**
     * Runs on the main looper via mDeviceStatusConsumer. It converts the nearby DeviceStatus into
     * an HnPrinterStatus keyed by the id the print service generates from the node id, then passes
     * it to the observer.
     */
    private void handleDeviceStatusUpdate(DeviceStatus deviceStatus) {
        if (mPrintServiceAdapter == null) {
            return;
        }
        HnPrintSdkLog.i(TAG, "handleDeviceStatusUpdate, nodeId = " + CommonUtils.getSecureDeviceID(deviceStatus.getNodeId())
                + ", deviceStatus: printStatus = " + deviceStatus.getPrintStatus() + ", deviceStatus: printStatusReason = "
                + deviceStatus.getPrintStatusReason() + ", scanStatus = " + deviceStatus.getScanStatus() + ", isOutOfPaper = "
                + deviceStatus.isOutOfPaper() + ", batteryLevel = " + deviceStatus.getBatteryLevel());
        String nodeId = deviceStatus.getNodeId();
        PrinterId id = mPrintServiceAdapter.getHnPrintService().generatePrinterId(nodeId);
        HnPrinterStatus.Builder statusBuilder = new HnPrinterStatus.Builder(id);

        // BUSY and ERROR both map to 3, and any code not listed maps to 0.
        int printStatus;
        switch (deviceStatus.getPrintStatus()) {
            case DeviceStatus.STATUS_IDLE:
                printStatus = 1;
                break;
            case DeviceStatus.STATUS_BUSY:
                printStatus = 3;
                break;
            case DeviceStatus.STATUS_UNAVAILABLE:
                printStatus = 4;
                break;
            case DeviceStatus.STATUS_ERROR:
                printStatus = 3;
                break;
            default:
                printStatus = 0;
                break;
        }

        InkStatus[] inkStatusArr = deviceStatus.getInkStatus();
        int inkState = 0;
        int tonerState = 0;
        // inkState keeps the highest level seen across cartridges, ranking 1 below 2 below 3,
        // while tonerState follows the last cartridge with a recognized level. For levels [0, 1],
        // inkState becomes 3 and stays 3, but tonerState goes 2 then 1. Levels other than 0, 1 and
        // 2 change neither, and a null or empty array leaves both at 0.
        if (inkStatusArr != null && inkStatusArr.length > 0) {
            for (InkStatus inkStatus : inkStatusArr) {
                int inkLevel = inkStatus.getLevel();
                switch (inkLevel) {
                    case 1:
                        if (inkState != 3 && inkState != 2) {
                            inkState = 1;
                        }
                        tonerState = 1;
                        break;
                    case 2:
                        if (inkState != 3) {
                            inkState = 2;
                        }
                        tonerState = 1;
                        break;
                    case 0:
                        inkState = 3;
                        tonerState = 2;
                        break;
                }
            }

            // Ink-jet printers report the ink state only, other printers the toner state only
            if (inkStatusArr[0].getType().equals("INK_JET")) {
                tonerState = 0;
            } else {
                inkState = 0;
            }
        }

        statusBuilder.setStatus(printStatus)
                .setInkState(inkState)
                .setTonerState(tonerState)
                .setOutOfPaper(deviceStatus.isOutOfPaper())
                .setBatteryLevel(deviceStatus.getBatteryLevel())
                .setPrintStatusReason(deviceStatus.getPrintStatusReason());
        // With no observer the built status is dropped; a RemoteException from the client is
        // logged, not rethrown.
        if (mObserver != null) {
            try {
                mObserver.onPrinterStatusUpdate(statusBuilder.build());
            } catch (RemoteException e) {
                HnPrintSdkLog.i(TAG, "onPrinterStatusUpdate" + e.getMessage());
            }
        }
    }

    /**
     * Rechecking membership drops devices that were removed from monitoring while discovery or the
     * capability request was in flight.
     */
    private void handleOnDeviceVerifyPass(PrinterId deviceId) {
        HnPrintSdkLog.i(TAG, "handleOnDeviceVerifyPass");
        if (mMonitoringPrinterList.contains(deviceId)) {
            registerStatusCallback(deviceId);
        }
    }

    /**
     * Only monitored printers trigger a capability request; a failed request registers nothing.
     */
    private void handleOnPrinterFound(DiscoveredPrinter printer) {
        if (mPrintServiceAdapter == null) {
            return;
        }
        HnPrintSdkLog.i(TAG, "handleOnPrinterFound, deviceId = " + CommonUtils.getSecureDeviceID(printer.getDeviceId()));
        PrinterId id = printer.getId(mPrintServiceAdapter.getHnPrintService());
        if (mMonitoringPrinterList.contains(id)) {
            mPrintServiceAdapter.getHnCapabilitiesCache().requestCapabilities(printer,
                    new HnCapabilitiesCache.OnCapabilitiesCallback() {
                        @Override
                        public void onCapabilities(PrinterDeviceInfo printerDeviceInfo) {
                            handleOnDeviceVerifyPass(printer, printerDeviceInfo);
                        }

                        @Override
                        public void onCapabilitiesFail(String errorCode) {
                            // Nothing to do
                        }
                    });
        }
    }

    /**
     * Status may arrive on any thread, so each non-null update is re-posted to the main looper.
     * Keeping one consumer instance lets unregisterStatusCallback pass the same object that was
     * registered.
     */
    private final Consumer<DeviceStatus> mDeviceStatusConsumer = deviceStatus -> {
        if (deviceStatus != null) {
            Message.obtain(getMainHandler(), () -> handleDeviceStatusUpdate(deviceStatus)).sendToTarget();
        }
    };

    /**
     * Uses the printer's local id as the nearby device id, and does nothing if the nearby wrappers
     * have not been initialized.
     */
    private void registerStatusCallback(PrinterId id) {
        HnPrintSdkLog.i(TAG, "registerStatusCallback");
        String deviceId = id.getLocalId();
        NearbyPrinterWrapper printerWrapper = mPrintServiceAdapter.getNearbyPrinterWrapper();
        if (printerWrapper != null) {
            printerWrapper.registerStatusCallback(deviceId, mDeviceStatusConsumer);
        }
    }

    private void unregisterStatusCallback(PrinterId id) {
        HnPrintSdkLog.i(TAG, "unregisterStatusCallback");
        String deviceId = id == null ? "" : id.getLocalId();
        NearbyPrinterWrapper printerWrapper = mPrintServiceAdapter.getNearbyPrinterWrapper();
        if (printerWrapper != null) {
            printerWrapper.unregisterStatusCallback(deviceId, mDeviceStatusConsumer);
        }
    }

    /**
     * The list is not copied; it is read later on the main looper, so changes the caller makes
     * before then are seen.
     */
    public void addMonitoringPrinters(List<PrinterId> printerIds) {
        Message.obtain(getMainHandler(), () -> handleAddMonitoringPrinters(printerIds)).sendToTarget();
    }

    public void deleteMonitoringPrinters(List<PrinterId> printerIds) {
        Message.obtain(getMainHandler(), () -> handleDeleteMonitoringPrinters(printerIds)).sendToTarget();
    }

    /**
     * Resets this object's state and stops discovery if it was started. It does not unregister
     * status callbacks.
     */
    public void destroy() {
        HnPrintSdkLog.i(TAG, "destroy");
        if (mDiscoveryStarted && mPrintServiceAdapter != null) {
            mPrintServiceAdapter.getConfiguredDiscovery().stop(this);
        }
        mObserver = null;
        // With the adapter nulled, handlers still queued on the main looper return early instead
        // of reaching released components.
        mPrintServiceAdapter = null;
        mDiscoveryStarted = false;
        mMonitoringPrinterList.clear();
    }

    @Override
    public void onPrinterFound(DiscoveredPrinter printer) {
        if (printer != null) {
            handleOnPrinterFound(printer);
        }
    }

    public void setObserver(IHnPrintServiceClient observer) {
        mObserver = observer;
    }

    /**
     * Reuses the local printer cached for this node id, or creates and caches one so that a later
     * add finds it in the local cache, then registers its status callback if it is still
     * monitored.
     */
    private void handleOnDeviceVerifyPass(DiscoveredPrinter printer,
            PrinterDeviceInfo printerDeviceInfo) {
        if (mPrintServiceAdapter == null) {
            return;
        }
        HnLocalPrinterCache localPrinterCache
                = mPrintServiceAdapter.getHnPrinterCache();
        HnLocalPrinter localPrinter = localPrinterCache.getPrinterByNodeId(printerDeviceInfo.getNodeId());
        if (localPrinter == null) {
            String nodeId = printerDeviceInfo.getNodeId();
            PrinterId localId = mPrintServiceAdapter.getHnPrintService().generatePrinterId(nodeId);
            localPrinter = new HnLocalPrinter(mPrintServiceAdapter, localId, printerDeviceInfo, printer);
            localPrinterCache.putLocalPrinter(localPrinter);
        }
        handleOnDeviceVerifyPass(localPrinter.getId());
    }
}
