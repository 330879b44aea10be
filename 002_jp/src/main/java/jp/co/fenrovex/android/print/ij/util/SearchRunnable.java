/*
 * SearchHandler.prepareSearch runs this on a new thread. It starts a CompositeSearcher with the
 * handler's saved context and sends results back through a SearchCallback.
 */
package jp.co.fenrovex.android.print.ij.util;

import sellania.printer.canon.search.CompositeSearcher;

/**
 *  Peripheral class of search (Search thread)
 */
class SearchRunnable implements Runnable {

    public final SearchHandler handler;

    public SearchRunnable(final SearchHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Start printer search
        new CompositeSearcher(handler.context).startSearch(new SearchCallback(this));
    }
}
