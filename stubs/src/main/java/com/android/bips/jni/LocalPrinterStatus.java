/*
 * Stand-in for the built-in print service's LocalPrinterStatus: the printer state code and the
 * supply states (each entry: supply type << 8 | state; type 1 ink, 2 toner).
 */
package com.android.bips.jni;

public class LocalPrinterStatus {
    /** The state code the app reads as idle (its Mopria printer manager). */
    public static final int STATE_IDLE = 7;

    private final int printerState;

    private final int[] suppliesStates;

    public LocalPrinterStatus(int printerState, int[] suppliesStates) {
        this.printerState = printerState;
        this.suppliesStates = suppliesStates == null ? new int[0] : suppliesStates.clone();
    }

    public int getPrinterState() {
        return printerState;
    }

    public int[] getSuppliesStates() {
        return suppliesStates.clone();
    }
}
