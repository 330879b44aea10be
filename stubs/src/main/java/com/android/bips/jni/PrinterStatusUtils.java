/*
 * Stand-in for the built-in print service's PrinterStatusUtils: the highest state among the ink
 * (type 1) or toner (type 2) supplies of a LocalPrinterStatus; 0 when there is none.
 */
package com.android.bips.jni;

public class PrinterStatusUtils {
    static final int TYPE_INK = 1;

    static final int TYPE_TONER = 2;

    private PrinterStatusUtils() {
    }

    public static int getPrinterInkState(int[] suppliesStates) {
        return worst(suppliesStates, TYPE_INK);
    }

    public static int getPrinterTonerState(int[] suppliesStates) {
        return worst(suppliesStates, TYPE_TONER);
    }

    private static int worst(int[] suppliesStates, int type) {
        int state = 0;
        if (suppliesStates != null) {
            for (int entry : suppliesStates) {
                if ((entry >> 8) == type) {
                    state = Math.max(state, entry & 0xff);
                }
            }
        }
        return state;
    }
}
