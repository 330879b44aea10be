/*
 * Hands out one process-wide Handler on the main looper, so any work posted to it runs on the main
 * thread.
 */
package com.hihonor.hwddmp.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The process-wide handler of the main thread.
 */
public final class MainHandler extends Handler {
    private static volatile MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        // The volatile field and the double-checked lock build just one handler, even when threads
        // race on the first call.
        if (instance == null) {
            synchronized (MainHandler.class) {
                if (instance == null) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }
}
