package jp.co.fenrovex.android.print.ij.util;

import android.annotation.SuppressLint;

import java.util.Map;

import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDevice;

/**
 * PrintableStatus mapping class
 */
public class PrintableStatusMapper {
    /**
     * These use HashMap rather than SparseArray, hence the suppressed lint warning. Both maps are
     * filled once, when the class loads.
     */
    @SuppressLint("UseSparseArrays")
    public static final Map<Integer, Integer> statusMap = new StatusCodeMap();
    @SuppressLint("UseSparseArrays")
    public static final Map<Integer, Integer> secondaryStatusMap = new SecondaryCodeMap();

    /**
     * Convert code to PrintStatus
     * @param code result code
     * @return printable status
     */
    public static CanonPrintDevice.PrintableStatus toPrintableStatus(final int code) {

        // Resolve the enumeration status from the result code
        switch (code) {
            // The order of the cases is not numeric. Any code not listed, including every positive
            // code, maps to OTHER.
            case 0:
                return CanonPrintDevice.PrintableStatus.OK;
            case -19:
                return CanonPrintDevice.PrintableStatus.CONFLICT_BORDERLESS; // Borderless not valid
            case -21:
                return CanonPrintDevice.PrintableStatus.CONFLICT_DUPLEX; // Double-sided not valid
            case -20:
                return CanonPrintDevice.PrintableStatus.CONFLICT_COLOR; // Mono not valid
            case -22:
                return CanonPrintDevice.PrintableStatus.CONFLICT_QUALITY; // Resolution not valid
            case -23:
                return CanonPrintDevice.PrintableStatus.INAPPLICABLE_MEDIA; // Not valid paper type
            case -24:
                return CanonPrintDevice.PrintableStatus.INAPPLICABLE_SIZE; // Not valid paper size
            case -25:
                return CanonPrintDevice.PrintableStatus.INAPPLICABLE_COPIES; // Print copies not valid
            case -26:
                return CanonPrintDevice.PrintableStatus.NULL_CAPABILITY; // PrinterCapabilities is null
            case -27:
                return CanonPrintDevice.PrintableStatus.ERROR_CONFIGURATION; // Configuration is not provided
            case -28:
                return CanonPrintDevice.PrintableStatus.ERROR_USER_DEFINITION; // User defined error
            default:
                return CanonPrintDevice.PrintableStatus.OTHER;
        }
    }
}
