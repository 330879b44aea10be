package com.hihonor.hwddmp.printer.dfx;

import android.content.Context;

import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.LinkedHashMap;

/**
 * Big-data events of print and scan jobs on printers (module "p_shelf"): results, failures
 * and failed cancellations, with the printer's product and model.
 */
public final class PrinterDfxReporter {
    private static final String MODULE = "p_shelf";

    /**
     * Print status: finished.
     */
    private static final int STATUS_SUCCEEDED = 5;

    /**
     * Print status: failed.
     */
    private static final int STATUS_FAILED = 4;

    /**
     * Print status: cancelled.
     */
    private static final int STATUS_CANCELED = 7;

    private PrinterDfxReporter() {
    }

    /**
     * A stand-in device for reports on a printer that is not (or no longer) known.
     *
     * @param nodeId the printer's node id, may be null
     * @return a device with only the id set
     */
    public static PrinterDevice getFakeData(String nodeId) {
        PrinterDevice device = new PrinterDevice();
        device.setDeviceId(nodeId == null ? "" : nodeId);
        return device;
    }

    public static void reportPrintFail(PrinterDevice device, int code, String message, int jobId) {
        BigDataReporter.reportPrintFailed(getContext(), failMap(device, code, message, jobId));
    }

    public static void reportCancelPrintFail(PrinterDevice device, int code, String message, int jobId) {
        BigDataReporter.reportCancelPrintFailed(getContext(), failMap(device, code, message, jobId));
    }

    public static void reportScanFail(PrinterDevice device, int code, String message) {
        BigDataReporter.reportScanFailed(getContext(), failMap(device, code, message, -1));
    }

    public static void reportCancelScanFail(PrinterDevice device, int code, String message) {
        BigDataReporter.reportCancelScanFailed(getContext(), failMap(device, code, message, -1));
    }

    /**
     * Reports a finished, failed or cancelled print job; other states are not reported.
     *
     * @param device the printer
     * @param status the job's last status
     */
    public static void reportPrintResult(PrinterDevice device, PrintStatus status) {
        if (status == null) {
            return;
        }
        switch (status.getStatus()) {
            case STATUS_SUCCEEDED:
                BigDataReporter.reportPrintSuccess(getContext(), baseMap(device, status.getJobId()).build());
                break;
            case STATUS_FAILED:
                reportPrintFail(device, status.getReason(), status.getReasonStr(), status.getJobId());
                break;
            case STATUS_CANCELED:
                BigDataReporter.reportCancelPrintSuccess(getContext(), baseMap(device, status.getJobId()).build());
                break;
            default:
                break;
        }
    }

    /**
     * Reports a finished, failed or cancelled scan job; other states are not reported.
     *
     * @param device the printer
     * @param status the job's last status
     */
    public static void reportScanResult(PrinterDevice device, ScanStatus status) {
        if (status == null) {
            return;
        }
        switch (status.getStatus()) {
            case STATUS_SUCCEEDED:
                BigDataReporter.reportScanSuccess(getContext(), baseMap(device, status.getJobId()).build());
                break;
            case STATUS_FAILED:
                reportScanFail(device, status.getReason(), status.getReasonStr());
                break;
            case STATUS_CANCELED:
                BigDataReporter.reportCancelScanSuccess(getContext(), baseMap(device, status.getJobId()).build());
                break;
            default:
                break;
        }
    }

    private static BigDataReporter.ReportMapBuilder baseMap(PrinterDevice device, int jobId) {
        BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder().setModule(MODULE);
        if (jobId >= 0) {
            builder.setJobId(String.valueOf(jobId));
        }
        if (device != null) {
            builder.setHonorPrdId(device.getPrdId())
                    .setAndHideUdid(device.getDeviceId())
                    .setDeviceModel(device.getDeviceModel())
                    .setManufacturer(device.getManufacturer());
        }
        return builder;
    }

    private static LinkedHashMap<String, String> failMap(PrinterDevice device, int code, String message,
            int jobId) {
        return baseMap(device, jobId)
                .setFuncResult(BigDataErrorCodeMapper.getErrorCode(MODULE, code))
                .setErrorCode(String.valueOf(code))
                .setExceptionInfo(message)
                .build();
    }

    private static Context getContext() {
        return SystemUtils.getMyContext();
    }
}
