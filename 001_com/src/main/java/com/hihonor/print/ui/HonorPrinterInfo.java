/*
 * Pairs a printer's info with a changeable last-known status for display. Equality and hash use
 * only the printer id, so an entry with a newer status still matches the old one in lists and
 * sets.
 */
package com.hihonor.print.ui;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.PrinterId;

import java.util.Objects;

/**
 * A printer shown on the screens, with its last known status. Two are equal when their printer
 * ids are.
 */
public class HonorPrinterInfo {
    private final HnPrinterInfo mPrinterInfo;
    /**
     * Changing the status leaves equals and hashCode unchanged, so it may be updated while the
     * object sits in a hash set.
     */
    private HnPrinterStatus mHnPrinterStatus;

    public HonorPrinterInfo(HnPrinterInfo printerInfo) {
        this(printerInfo, null);
    }

    public HonorPrinterInfo(HnPrinterInfo printerInfo, HnPrinterStatus hnPrinterStatus) {
        mPrinterInfo = printerInfo;
        mHnPrinterStatus = hnPrinterStatus;
    }

    public HnPrinterInfo getPrinterInfo() {
        return mPrinterInfo;
    }

    public PrinterId getPrinterId() {
        return mPrinterInfo.getId();
    }

    public HnPrinterStatus getHnPrinterStatus() {
        return mHnPrinterStatus;
    }

    public void setHnPrinterStatus(HnPrinterStatus hnPrinterStatus) {
        mHnPrinterStatus = hnPrinterStatus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HonorPrinterInfo)) {
            return false;
        }
        // Two null ids count as equal.
        return Objects.equals(getPrinterId(), ((HonorPrinterInfo) obj).getPrinterId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getPrinterId());
    }
}
