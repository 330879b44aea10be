/*
 * Collects statistics for one data transfer to a printer: start, end and last times, the total
 * package count, and the printer name and type. It is a plain mutable holder filled through
 * setters. Only setPrinterType does any work, turning a numeric type code into a text label the
 * same way ScanJobRecord does.
 */
package com.hihonor.print.report;

/**
 * 传输记录
 */
public class TransferRecord {
    /**
     * These are the codes setPrinterType understands; -1 matches no case and falls to the default
     * along with any other unlisted value.
     */
    private static final int TYPE_PRINTER_UNKNOWN = -1;
    private static final int TYPE_PRINTER_MOPRIA = 0;
    private static final int TYPE_PRINTER_P2P = 1;
    private static final int TYPE_PRINTER_SDK = 2;
    private static final int TYPE_PRINTER_SDK_USB = 3;
    private static final int TYPE_PRINTER_HOTSPOT = 4;

    private long startTime;
    private long endTime;
    /**
     * Stored and returned as given; nothing in this class relates it to startTime or endTime.
     */
    private long lastTime;
    /**
     * Stays 0 until setTotalPackages is called, and no check is made against negative values.
     */
    private long totalPackages;
    private String printerName;
    private String printerType;

    /**
     * 获取传输结束时间
     */
    public long getEndTime() {
        return endTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * 获取打印机名称
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * 获取打印机类型
     * mopria / p2p / sdk / usb / hotspot / unknown
     */
    public String getPrinterType() {
        return printerType;
    }

    /**
     * 获取传输开始时间
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 获取传输总包数
     */
    public long getTotalPackages() {
        return totalPackages;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    /**
     * For example, 0 stores "mopria" and 4 stores "hotspot", while 5 or any other unlisted code
     * stores "unknown". printerType is null until this runs.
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

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTotalPackages(long totalPackages) {
        this.totalPackages = totalPackages;
    }
}
