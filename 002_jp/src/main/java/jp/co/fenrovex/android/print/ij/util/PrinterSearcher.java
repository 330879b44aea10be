package jp.co.fenrovex.android.print.ij.util;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.CountDownLatch;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.search.CompositeSearcher;

/**
 * Printer search class
 */
public class PrinterSearcher {

    /**
     * Created when the class loads and bound to that thread's looper, so that thread must have
     * one. All async searches share it.
     */
    public static final Handler handler = new SearchHandler();

    /**
     * <pre>Searches for compatible printer asynchronously.</pre>
     *
     * @param context Context(Application)
     * @param listener Search listener
     */
    public static void startPrinterSearch(final Context context,
                                          final PrinterSearchListener listener) {

        // The request is checked on the handler thread. An invalid or overlapping request gets
        // onSearchFinished(false).
        final SearchRequest request = new SearchRequest();
        request.context = context;
        request.listener = listener;

        handler.sendMessage(handler.obtainMessage(SearchHandler.MSG_START_SEARCH, request));
    }

    /**
     * <pre>Searches for compatible printer corresponding to SSID obtained from WiFiManager.
     * Blocks until the search finishes.</pre>
     *
     * @param ssid SSID of target printer
     * @return instance of details of found printer or null
     */
    public static PrinterCapabilities findPrinter(final String ssid) {
        // Compares ssid with each printer's commandName. The last matching printer reported wins.
        final SearchResult result = new SearchResult(ssid);
        final CountDownLatch latch = new CountDownLatch(1);

        // Start the printer search.
        final CompositeSearcher searcher = new CompositeSearcher(ssid);
        searcher.startSearch(new LatchSearchCallback(result, latch));
        
        // Blocks until the search reports finished. If it never does, this never returns.
        try {
            // Wait for search termination
            latch.await();
        } catch (InterruptedException e) {
            searcher.stopSearch();
            Thread.currentThread().interrupt();
            return null;
        }

        // null when nothing matched. An interrupt ends the wait early, stops the search, returns
        // null and keeps the interrupt status set.
        return result.result;
    }
}
