package jp.co.fenrovex.android.print.ij.util;

import java.util.concurrent.CountDownLatch;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.listener.SearchListener;

/**
 * Callback class for CompositeSearcher
 * (mainly used for running sync search)
 */
class LatchSearchCallback implements SearchListener {

    /**
     * Shared with the thread waiting in findPrinter.
     */
    public final SearchResult result;
    public final CountDownLatch latch;

    public LatchSearchCallback(SearchResult result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void onPrinterFound(PrinterCapabilities info) {

        // If the requested printer matches
        if (result.printerName.equals(info.commandName)) {
            // A later match overwrites an earlier one.
            this.result.result = info;
        }
    }

    @Override
    public void onSearchFinished(int totalCount) {
        // Releases findPrinter. Further calls have no effect.
        latch.countDown();
    }
}
