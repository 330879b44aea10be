/*
 * Holds the details of one scan job for reporting: printer name and type, start and end times,
 * result and error text. Unlike PrintJobRecord it has no shared registry. Callers create an
 * instance and fill it through setters, and the printer type is stored as a text label rather than
 * as the numeric code.
 */
package com.hihonor.print.report;

/**
 * 扫描任务结构体
 */
public class ScanJobRecord {
    /**
     * These are the type codes that setPrinterType accepts. There is no bluetooth entry, so code
     * 5, which PrintJobRecord labels "bluetooth", becomes "unknown" here.
     */
    private static final int TYPE_PRINTER_UNKNOWN = -1;
    private static final int TYPE_PRINTER_MOPRIA = 0;
    private static final int TYPE_PRINTER_P2P = 1;
    private static final int TYPE_PRINTER_SDK = 2;
    private static final int TYPE_PRINTER_SDK_USB = 3;
    private static final int TYPE_PRINTER_HOTSPOT = 4;
    /**
     * This is the only result code defined here; any other value passed to setResult is stored
     * exactly as given.
     */
    public static final int SCAN_CANCELED = 2;
    private String errorMsg;
    private String printerName;
    private String printerType;
    private long startTime;
    private long endTime;
    private int result;

    /**
     * 获取扫描结束时间
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 获取扫描失败信息
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 获取扫描打印机名称
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * 获取扫描打印机类型
     * mopria / p2p / sdk / usb / hotspot / unknown
     */
    public String getPrinterType() {
        return printerType;
    }

    /**
     * 获取扫描任务结果，2 是取消
     */
    public int getResult() {
        return result;
    }

    /**
     * 获取扫描开始时间
     */
    public long getStartTime() {
        return startTime;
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
     * Maps the numeric type to a label: 3 gives "usb", and -1 or 7 gives "unknown". Until this
     * method is called, getPrinterType returns null.
     */
    public void setPrinterType(int printerType) {
        switch (printerType) {
            case TYPE_PRINTER_MOPRIA:
                this.printerType = "mopria";
                break;
            case TYPE_PRINTER_P2P:
                this.printerType = "p2p";
                break;
            case TYPE_PRINTER_SDK:
                this.printerType = "sdk";
                break;
            case TYPE_PRINTER_SDK_USB:
                this.printerType = "usb";
                break;
            case TYPE_PRINTER_HOTSPOT:
                this.printerType = "hotspot";
                break;
            default:
                this.printerType = "unknown";
                break;
        }
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
