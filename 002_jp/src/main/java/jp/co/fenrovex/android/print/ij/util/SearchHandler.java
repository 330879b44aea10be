package jp.co.fenrovex.android.print.ij.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import sellania.printer.canon.capability.PrinterCapabilities;

/**
 * Peripheral class of search (Handler)
 */
class SearchHandler extends Handler {
    /**
     * Guards printing and cancelRequested, which are used both here and on the search thread.
     */
    public final Object lock = new Object();
    // In process of search
    public boolean printing;
    // Cancellation
    public boolean cancelRequested;

    public Context context;
    public PrinterSearchListener listener;

    static final int MSG_START_SEARCH = 0;
    static final int MSG_STOP_SEARCH = 1;
    static final int MSG_FOUND = 2;
    static final int MSG_CANCELLED = 3;

    /**
     * Runs on the handler's looper thread, so every listener callback in this class runs there.
     */
    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case SearchHandler.MSG_START_SEARCH:
                prepareSearch(msg);
                break;

            case SearchHandler.MSG_STOP_SEARCH:
                prevStopSearch();
                break;

            case SearchHandler.MSG_FOUND:
                processFound(msg);
                break;

            case SearchHandler.MSG_CANCELLED:
                cancelSearch();
                break;

            default:
        }
    }

    /**
     * Prepare to start search
     *
     * @param msg Request details
     */
    private void prepareSearch(final Message msg) {
        final SearchRequest request = (SearchRequest) msg.obj;

        // A request is refused while a search runs or when it has no context. The refusal goes to
        // the new request's listener, not the running one.
        synchronized (lock) {
            // conditions check
            if (printing || request.context == null) {
                // Message to indicate search in progress
                Log.w("b", "#thread is processing or parameter is invalid");
                request.listener.onSearchFinished(false);
                return;
            }

            // Activate search in progress
            printing = true;
            // A cancellation left from the previous search must not suppress this one's results.
            cancelRequested = false;

            // Save parameters
            context = request.context;
            // Replaces the previous listener. It stays set after the search ends.
            listener = request.listener;
        }

        // Thread creation
        new Thread(new SearchRunnable(this)).start();
    }

    /**
     * Prepare to stop search
     */
    private void prevStopSearch() {
        // printing is cleared before notifying, so found messages still queued behind this one are
        // dropped.
        synchronized (lock) {
            // Deactivate search in progress
            printing = false;
            cancelRequested = false;
        }

        // Send stop message
        if (listener != null) {
            // Always reports false, even after a cancellation was requested.
            listener.onSearchFinished(false);
        }
    }

    /**
     * Process found printer
     * @param msg Signal objects
     */
    private void processFound(final Message msg) {
        // Found messages that arrive after the stop are ignored.
        synchronized (lock) {
            // ignore if no search is in progress
            if (!printing) return;
        }

        // Received Notifications
        final PrinterCapabilities info = (PrinterCapabilities) msg.obj;

        // Any exception from reading info or from the listener is swallowed, so it never reaches
        // the looper.
        try {
            String logDevice = info.modelName + "(" + info.ipAddress + ")";
            Log.i("b", "#found　printer: " + logDevice);

            // Send notification
            listener.onPrinterFound(info);

        } catch (Exception ignore) {}
    }

    /**
     * Flags a cancellation request for the running search
     */
    private void cancelSearch() {

        // Only stops found printers from being forwarded. The search keeps running and its finish
        // is still reported.
        synchronized (lock) {
            // ignore if idle
            if (!printing) return;

            // Flag cancellation request
            cancelRequested = true;
        }
    }
}
