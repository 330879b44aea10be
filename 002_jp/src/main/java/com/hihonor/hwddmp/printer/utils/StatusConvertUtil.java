/*
 * Turns printer SDK reports into the app's own status objects: printer state with battery and ink
 * into DeviceStatus, ink entries into InkStatus, and a print job into PrintStatus. The device
 * conversion hands its ink array to the ink conversion, so both produce the same ink levels. The
 * methods are static, keep no state, and can be called in any order.
 */
package com.hihonor.hwddmp.printer.utils;

import android.util.Log;

import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.InkStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;

import jp.co.fenrovex.android.print.ij.sdk.CanonPrintJob;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrinterBatteryInfo;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrinterInkInfo;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrinterStatus;

/**
 * Status convert util
 */
public class StatusConvertUtil {
    private static final String TAG = StatusConvertUtil.class.getSimpleName();

    /**
     * Private so the class is used only through its static methods.
     */
    private StatusConvertUtil() {
    }

    public static DeviceStatus convertCanonPrinterStatusToDeviceStatus(CanonPrinterStatus canonPrinterStatus) {
        DeviceStatus deviceStatus = new DeviceStatus();
        // Busy and Printing share one branch. Idle sets a status but no reason. Any state not
        // listed, including ones added to the SDK later, leaves status and reason as a new
        // DeviceStatus has them.
        switch (canonPrinterStatus.getStatus()) {
            case Busy:
            case Printing:
                deviceStatus.setPrintStatusReason(100);
                deviceStatus.setPrintStatus(2);
                break;
            case Idle:
                deviceStatus.setPrintStatus(1);
                break;
            case PaperEmpty:
                deviceStatus.setPrintStatus(4);
                deviceStatus.setPrintStatusReason(101);
                // Only PaperEmpty sets the out-of-paper flag. Jams, cover and general errors give
                // an error status but leave the flag unchanged.
                deviceStatus.setOutOfPaper(true);
                break;
            case Unknown:
                deviceStatus.setPrintStatus(3);
                deviceStatus.setPrintStatusReason(0);
                break;
            case PaperJammed:
                deviceStatus.setPrintStatus(4);
                deviceStatus.setPrintStatusReason(107);
                break;
            case GeneralError:
                deviceStatus.setPrintStatus(4);
                deviceStatus.setPrintStatusReason(111);
                break;
            case CoverOpened:
                deviceStatus.setPrintStatus(4);
                deviceStatus.setPrintStatusReason(106);
                break;
            default:
                break;
        }
        // Missing battery or ink data is only logged, and the result is still returned without
        // that field, so a partial status does not stop the whole conversion.
        CanonPrinterBatteryInfo batteryInfo = canonPrinterStatus.getBatteryInfo();
        if (batteryInfo == null) {
            Log.e(TAG, "get battery info fail");
        } else {
            deviceStatus.setBatteryLevel(batteryInfo.getLevel());
        }
        CanonPrinterInkInfo[] inkInfos = canonPrinterStatus.getInkInfos();
        if (inkInfos == null) {
            Log.e(TAG, "get ink info fail");
        } else {
            deviceStatus.setInkStatus(convertCanonPrinterInkInfoToInkStatus(inkInfos));
        }
        return deviceStatus;
    }

    /**
     * The result has the same length and order as the input. The argument must not be null,
     * because inkInfos.length would throw; the device conversion checks for null before calling
     * here.
     */
    public static InkStatus[] convertCanonPrinterInkInfoToInkStatus(CanonPrinterInkInfo[] inkInfos) {
        InkStatus[] inkStatuses = new InkStatus[inkInfos.length];
        for (int i = 0; i < inkInfos.length; i++) {
            inkStatuses[i] = new InkStatus();
            // SDK levels do not map in order: 0 stays 0, 1 becomes 2, 2 becomes 1, 3 becomes 4,
            // and any other value becomes 3. For example, an SDK level of 2 is stored as level 1.
            switch (inkInfos[i].getLevel()) {
                case 0:
                    inkStatuses[i].setLevel(0);
                    break;
                case 1:
                    inkStatuses[i].setLevel(2);
                    break;
                case 2:
                    inkStatuses[i].setLevel(1);
                    break;
                case 3:
                    inkStatuses[i].setLevel(4);
                    break;
                default:
                    inkStatuses[i].setLevel(3);
                    break;
            }
            // The color is copied as the SDK reports it, with no mapping.
            inkStatuses[i].setColor(inkInfos[i].getColor());
            // the printers of this ink-jet SDK report ink
            inkStatuses[i].setType("INK_JET");
        }
        return inkStatuses;
    }

    public static PrintStatus convertCanonPrintJobToPrintStatus(CanonPrintJob canonPrintJob) {
        PrintStatus printStatus = new PrintStatus();
        printStatus.setJobId(canonPrintJob.getJobId());
        // Guards the two divisions below: with zero pages per copy, both copy counts are reported
        // as 0 instead of dividing by zero.
        if (canonPrintJob.getPagePerCopy() == 0) {
            printStatus.setCopies(0);
            printStatus.setCurrentCopy(0);
        } else {
            // Integer division drops a partial copy: 7 total pages at 2 per copy gives 3 copies.
            printStatus.setCopies(canonPrintJob.getTotalPage() / canonPrintJob.getPagePerCopy());
            // If progress is fractional, the copy in progress is rounded up. With progress 0.5, 6
            // pages and 2 per copy, 1.5 becomes copy 2.
            printStatus.setCurrentCopy((int) Math.ceil(canonPrintJob.getJobProgress() * canonPrintJob.getTotalPage() / canonPrintJob.getPagePerCopy()));
        }
        printStatus.setPages(canonPrintJob.getTotalPage());
        // Keep the displayed page from going past the total page count
        printStatus.setCurrentPage(Math.min(canonPrintJob.getTotalPrintedPage() + 1, canonPrintJob.getTotalPage()));
        CanonPrintJob.PrintJobStatus status = canonPrintJob.getStatus();
        // Most reasons are 10000 plus the enum constant's position, so an ordinal of 3 reports
        // 10003. Reordering the SDK enum changes the reasons reported.
        int reason = status.ordinal();
        switch (status) {
            case Succeeded:
                printStatus.setStatus(5);
                printStatus.setReason(10000 + reason);
                break;
            case Canceled:
                printStatus.setStatus(7);
                printStatus.setReason(10000 + reason);
                break;
            case Canceling:
                printStatus.setStatus(6);
                printStatus.setReason(10000 + reason);
                break;
            case Failed_InvalidConfig:
            case Failed_PaperJam:
            case Failed_Rendering:
            case Failed:
                printStatus.setStatus(4);
                printStatus.setReason(10000 + reason);
                break;
            // A connection failure has a fixed reason code rather than an ordinal-based one,
            // unlike the other failures.
            case Failed_Connection:
                printStatus.setStatus(4);
                printStatus.setReason(108);
                break;
            case Preparing:
            case Printing:
                printStatus.setStatus(1);
                printStatus.setReason(10000 + reason);
                break;
            case Idle:
                // Idle is the only case whose status itself depends on the ordinal.
                printStatus.setStatus(100 + reason);
                printStatus.setReason(10000 + reason);
                break;
            default:
                printStatus.setStatus(8);
                printStatus.setReason(0);
                break;
        }
        return printStatus;
    }
}
