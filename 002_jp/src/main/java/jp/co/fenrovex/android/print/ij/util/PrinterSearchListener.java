package jp.co.fenrovex.android.print.ij.util;

import sellania.printer.canon.capability.PrinterCapabilities;

/**
 * <pre>Listener class for Printer Search Result
 * (mainly used for running async search)</pre>
 */
public interface PrinterSearchListener {

    /**
     * Notifies about found printer
     *
     * @param info Printer's information
     */
    void onPrinterFound(PrinterCapabilities info);

    /**
     * Notifies about search finished
     *
     * @param cancelled true if search was cancelled
     */
    void onSearchFinished(boolean cancelled);
}
