/*
 * Pairs a blocking search's target name with the matching printer, which stays null when none
 * matches.
 */
package jp.co.fenrovex.android.print.ij.util;

import sellania.printer.canon.capability.PrinterCapabilities;

class SearchResult {
    public final String printerName;
    public PrinterCapabilities result = null;

    public SearchResult(final String printerName) {
        this.printerName = printerName;
    }
}
