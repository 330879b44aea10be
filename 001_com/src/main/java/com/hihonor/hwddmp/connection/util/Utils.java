package com.hihonor.hwddmp.connection.util;

import android.util.Log;

/**
 * Logging of the connection layer: every line goes to logcat under the connection tag, with the
 * caller's tag in front of the message.
 */
public final class Utils {
    private static final String LOG_TAG = "DDMP_Connection";

    private Utils() {
    }

    public static void logd(String tag, String msg) {
        Log.d(LOG_TAG, tag + ": " + msg);
    }

    public static void logi(String tag, String msg) {
        Log.i(LOG_TAG, tag + ": " + msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(LOG_TAG, tag + ": " + msg);
    }
}
