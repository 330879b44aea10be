/*
 * Holds the state of one network-configuration attempt: times, result code, method, printer
 * details, error text and the stage reached. Callers fill it through the setters and store it with
 * HonorPrintReportData.setNetworkConfigRecord; reportNetworkConfigResult then reads it and chooses
 * fields by stepType and result. The printer type is kept as a report string, converted from an
 * int code when it is set.
 */
package com.hihonor.print.report;

/**
 * configNetwork related info
 *
 */
public class NetworkConfigRecord {
    private static final int TYPE_PRINTER_UNKNOWN = -1;

    private static final int TYPE_PRINTER_MOPRIA = 0;

    private static final int TYPE_PRINTER_P2P = 1;

    private static final int TYPE_PRINTER_SDK = 2;

    private static final int TYPE_PRINTER_SDK_USB = 3;

    private static final int TYPE_PRINTER_HOTSPOT = 4;

    private long startTime;

    private long endTime;

    /**
     * Compared with 0 by reportNetworkConfigResult to choose which fields it sends.
     */
    private int result;

    private String configMethod;

    private String printerName;

    /**
     * Holds the mapped name, never the int code passed to setPrinterType.
     */
    private String printerType;

    private String errorMsg;

    /**
     * Must be set before reporting, because reportNetworkConfigResult calls equals on it.
     */
    private NetworkConfigStepType stepType;

    public String getConfigMethod() {
        return configMethod;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getPrinterType() {
        return printerType;
    }

    public int getResult() {
        return result;
    }

    public long getStartTime() {
        return startTime;
    }

    public NetworkConfigStepType getStepType() {
        return stepType;
    }

    public void setConfigMethod(String configMethod) {
        this.configMethod = configMethod;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    /**
     * printer type, mapped to its report name
     *
     * @param printerType printer type
     */
    public void setPrinterType(int printerType) {
        String netPrinterType;
        // Maps the int code to its report name; for example, 1 becomes "p2p", and -1 or any
        // unlisted code such as 7 becomes "unknown".
        switch (printerType) {
            case TYPE_PRINTER_MOPRIA:
                netPrinterType = "mopria";
                break;
            case TYPE_PRINTER_P2P:
                netPrinterType = "p2p";
                break;
            case TYPE_PRINTER_SDK:
                netPrinterType = "sdk";
                break;
            case TYPE_PRINTER_SDK_USB:
                netPrinterType = "usb";
                break;
            case TYPE_PRINTER_HOTSPOT:
                netPrinterType = "hotspot";
                break;
            case TYPE_PRINTER_UNKNOWN:
            default:
                netPrinterType = "unknown";
                break;
        }
        this.printerType = netPrinterType;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStepType(NetworkConfigStepType stepType) {
        this.stepType = stepType;
    }
}
