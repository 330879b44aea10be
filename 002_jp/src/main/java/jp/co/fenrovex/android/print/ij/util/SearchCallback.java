/*
 * Passes results from a background printer search to the SearchHandler. Each found printer is sent
 * as MSG_FOUND unless cancellation has been flagged, and the end of the search is sent as
 * MSG_STOP_SEARCH. Both are posted under the handler's lock, which is the same lock cancelSearch
 * sets the flag under.
 */
package jp.co.fenrovex.android.print.ij.util;

import android.os.Message;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.api.SearchListener;

/**
 * Peripheral class of search (Callback from printer search)
 */
class SearchCallback implements SearchListener {

    public final SearchRunnable outer;

    public SearchCallback(final SearchRunnable runnable) {
        outer = runnable;
    }

    @Override
    public void onFound(final PrinterCapabilities info) {
        synchronized (outer.handler.lock) {
            // ignore if cancellation request is made
            if (outer.handler.cancelRequested) return;

            // Send message
            Message msg = outer.handler.obtainMessage(SearchHandler.MSG_FOUND, info);
            outer.handler.sendMessage(msg);
        }
    }

    @Override
    public void onFinished(final int totalCount) {
        // This is sent even after a cancellation, so the handler still clears its flags and
        // notifies the listener.
        synchronized (outer.handler.lock) {
            // Send message
            outer.handler.sendEmptyMessage(SearchHandler.MSG_STOP_SEARCH);
        }
    }
}
