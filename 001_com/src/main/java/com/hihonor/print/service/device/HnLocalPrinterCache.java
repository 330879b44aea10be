/*
 * Keeps the HnLocalPrinter objects known so far, keyed by their PrinterId. Putting a printer whose
 * id is already present replaces the old one, and null arguments are ignored.
 */
package com.hihonor.print.service.device;

import com.hihonor.print.PrinterId;
import com.hihonor.print.service.HnPrintServiceAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Local Printer Cache Classes
 */
public class HnLocalPrinterCache {
    private static final String TAG = "HnLocalPrinterCache";

    private HnPrintServiceAdapter mPrintServiceAdapter;

    /**
     * Lookups by node id reach this map only through generatePrinterId, so they find an entry only
     * when that id equals the key that getId produced when the printer was stored.
     */
    private Map<PrinterId, HnLocalPrinter> mHnPrinterMap = new HashMap<>();

    public HnLocalPrinterCache(HnPrintServiceAdapter printServiceAdapter) {
        mPrintServiceAdapter = printServiceAdapter;
    }

    /**
     * Destroy printer cache class
     */
    public void destroy() {
        mHnPrinterMap.clear();
    }

    /**
     * Get the corresponding printer through node ID.
     *
     * @param localId node ID
     * @return {@link HnLocalPrinter}
     */
    public HnLocalPrinter getPrinterByNodeId(String localId) {
        // Turns the node id into the same key type the map uses before looking it up.
        PrinterId printerId =
                mPrintServiceAdapter.getHnPrintService().generatePrinterId(localId);
        return mHnPrinterMap.get(printerId);
    }

    public HnLocalPrinter getPrinterByPrinterId(PrinterId printerId) {
        return mHnPrinterMap.get(printerId);
    }

    public void putLocalPrinter(HnLocalPrinter hnPrinter) {
        if (hnPrinter != null) {
            mHnPrinterMap.put(hnPrinter.getId(), hnPrinter);
        }
    }

    public void removeLocalPrinter(HnLocalPrinter hnPrinter) {
        if (hnPrinter != null) {
            mHnPrinterMap.remove(hnPrinter.getId());
        }
    }
}
