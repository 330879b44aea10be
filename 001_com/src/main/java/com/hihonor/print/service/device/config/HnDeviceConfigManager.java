package com.hihonor.print.service.device.config;

import android.os.RemoteException;

import com.hihonor.print.PrinterId;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.IHnConfigCallback;
import com.hihonor.print.service.device.HnLocalPrinter;
import com.hihonor.print.service.wrapper.NearbyCloudDeviceWrapper;
import com.hihonor.print.util.HnPrintSdkLog;

/**
 * Sets up the Wi-Fi network of a printer found by the print engine, through the cloud device
 * manager. One set-up runs at a time; a cancelled set-up tells its caller nothing more.
 */
public class HnDeviceConfigManager {
    private static final String TAG = "HnDeviceConfigManager";

    /**
     * The printer is not known to the print engine.
     */
    private static final int ERROR_PRINTER_NOT_FOUND = -1;

    private final HnPrintServiceAdapter mPrintServiceAdapter;
    private IHnConfigCallback mCurrentCallback;

    public HnDeviceConfigManager(HnPrintServiceAdapter printServiceAdapter) {
        mPrintServiceAdapter = printServiceAdapter;
    }

    /**
     * Sends the network to the printer.
     *
     * @param printerId the printer
     * @param ssid the network name
     * @param password the network password
     * @param callback told of progress and result
     */
    public void configDevice(PrinterId printerId, String ssid, String password, IHnConfigCallback callback) {
        HnLocalPrinter printer = mPrintServiceAdapter.getHnPrinterCache().getPrinterByPrinterId(printerId);
        if (printer == null) {
            HnPrintSdkLog.e(TAG, "configDevice: printer not found");
            notifyFailure(callback, ERROR_PRINTER_NOT_FOUND, "printer not found");
            return;
        }
        String printerIp = printer.getPrinterDeviceInfo() != null ? printer.getPrinterDeviceInfo().getIp()
                : printer.getDiscoveredPrinter().getHost();
        mCurrentCallback = callback;
        mPrintServiceAdapter.getNearbyCloudDeviceWrapper().configDevice(printer.getNodeId(), printerIp, ssid,
                password, new NearbyCloudDeviceWrapper.ConfigCallback() {
                    @Override
                    public void onSuccess() {
                        if (isCurrent(callback)) {
                            mCurrentCallback = null;
                            try {
                                callback.onSuccess();
                            } catch (RemoteException e) {
                                HnPrintSdkLog.e(TAG, "onSuccess error, " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onProcess(int progress) {
                        if (isCurrent(callback)) {
                            try {
                                callback.onProcess(progress);
                            } catch (RemoteException e) {
                                HnPrintSdkLog.e(TAG, "onProcess error, " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (isCurrent(callback)) {
                            mCurrentCallback = null;
                            notifyFailure(callback, code, msg);
                        }
                    }
                });
    }

    /**
     * Stops reporting the running set-up to its caller.
     */
    public void cancelConfigDevice() {
        HnPrintSdkLog.i(TAG, "cancelConfigDevice");
        mCurrentCallback = null;
    }

    private boolean isCurrent(IHnConfigCallback callback) {
        return callback != null && callback == mCurrentCallback;
    }

    private static void notifyFailure(IHnConfigCallback callback, int code, String msg) {
        if (callback == null) {
            return;
        }
        try {
            callback.onFailure(code, msg);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "onFailure error, " + e.getMessage());
        }
    }
}
