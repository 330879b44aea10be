/*
 * Holds one printer-search measurement: start and end times in milliseconds, the printer found and
 * a result code. HonorPrintReportData.reportFindPrinterDelay reads it; a result of 0 sends end
 * minus start, otherwise the time from start to now.
 */
package com.hihonor.print.report;

/**
 * stay time before connected printer
 *
 */
public class FindPrinterDelayRecord {
    private long startTime;

    private long endTime;

    private String printerName;

    private int result;

    public long getEndTime() {
        return endTime;
    }

    public String getPrinterName() {
        return printerName;
    }

    public int getResult() {
        return result;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
