/*
 * Stand-in for the vendor network kit's Logger: prints to the Android log.
 */
package com.hihonor.framework.common;

import android.util.Log;

import java.util.Locale;

public class Logger {
    private Logger() {
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(Locale.ROOT, format, args));
    }
}
