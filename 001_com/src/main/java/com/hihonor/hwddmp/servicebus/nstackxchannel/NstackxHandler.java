package com.hihonor.hwddmp.servicebus.nstackxchannel;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The thread that nstackx channel events are handled on, in order.
 */
public final class NstackxHandler {
    private static Handler handler;

    private NstackxHandler() {
    }

    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("NstackxHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * @return 0 when queued, -1 otherwise
     */
    public static int postRunnable(Runnable runnable) {
        if (runnable == null) {
            return -1;
        }
        return getHandler().post(runnable) ? 0 : -1;
    }
}
