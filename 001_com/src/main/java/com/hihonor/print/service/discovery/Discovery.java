package com.hihonor.print.service.discovery;

import android.os.Handler;

import com.hihonor.print.service.HnPrintServiceAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of discovered printers. It runs (onStart) while at least one listener is registered
 * and stops (onStop) when the last one leaves; every printer it finds goes to all listeners.
 */
public abstract class Discovery {
    private final HnPrintServiceAdapter mPrintServiceAdapter;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mIsStarted;

    Discovery(HnPrintServiceAdapter printServiceAdapter) {
        mPrintServiceAdapter = printServiceAdapter;
    }

    /**
     * Adds a listener and starts the discovery if it is not running.
     *
     * @param listener told of every printer found from now on
     */
    public void start(Listener listener) {
        boolean isFirst;
        synchronized (this) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
            isFirst = !mIsStarted;
            mIsStarted = true;
        }
        if (isFirst) {
            onStart();
        }
    }

    /**
     * Removes a listener and stops the discovery when no listener is left.
     *
     * @param listener the listener to remove
     */
    public void stop(Listener listener) {
        boolean isLast;
        synchronized (this) {
            mListeners.remove(listener);
            isLast = mIsStarted && mListeners.isEmpty();
            if (isLast) {
                mIsStarted = false;
            }
        }
        if (isLast) {
            onStop();
        }
    }

    boolean isStarted() {
        return mIsStarted;
    }

    abstract void onStart();

    abstract void onStop();

    void printerFound(DiscoveredPrinter printer) {
        for (Listener listener : mListeners) {
            listener.onPrinterFound(printer);
        }
    }

    Handler getHandler() {
        return mPrintServiceAdapter.getMainHandler();
    }

    HnPrintServiceAdapter getPrintServiceAdapter() {
        return mPrintServiceAdapter;
    }

    /**
     * Told of each printer a discovery finds.
     */
    public interface Listener {
        void onPrinterFound(DiscoveredPrinter printer);
    }
}
