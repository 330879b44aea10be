/*
 * Collects the outcome of one blocking printer search. onFound stores each reported printer whose
 * ipAddress equals the requested name, so the last match wins. onFinished releases the latch that
 * findPrinter waits on.
 */
package jp.co.fenrovex.android.print.ij.util;

import java.util.concurrent.CountDownLatch;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.api.SearchListener;

/**
 * Callback class for CompositeSearcher
 * (mainly used for running sync search)
 */
class LatchSearchCallback implements SearchListener {

    public final SearchResult result;
    public final CountDownLatch latch;

    public LatchSearchCallback(SearchResult result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void onFound(PrinterCapabilities info) {

        // If the requested printer matches
        if (result.printerName.equals(info.ipAddress)) {
            this.result.result = info;
        }
    }

    @Override
    public void onFinished(int totalCount) {
        // findPrinter's latch starts at one, so this single count-down wakes the waiting caller.
        latch.countDown();
    }
}
