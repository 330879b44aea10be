/*
 * Writes every line under one fixed Android log tag and puts the caller's tag in front of the
 * message, as "tag: msg". debugWithMask builds its masked hex text and then passes it to debug.
 */
package com.hihonor.deviceauthengine.utils;

import android.util.Log;

/**
 * Logging of the device auth engine under one tag.
 */
public final class LogUtils {
    private static final String TAG = "DeviceAuthEngine";

    private LogUtils() {
    }

    public static void debug(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    /**
     * Logs an id with only its first half shown.
     */
    public static void debugWithMask(String tag, String prefix, byte[] data) {
        if (data == null) {
            debug(tag, prefix + "null");
            return;
        }
        StringBuilder builder = new StringBuilder(prefix);
        // For a 4-byte id, the first 2 bytes show as hex and the last 2 as "**", giving
        // "0a1b****". An odd length rounds the shown half down, so 5 bytes show 2. An empty array
        // logs only the prefix.
        for (int i = 0; i < data.length; i++) {
            builder.append(i < data.length / 2 ? String.format("%02x", data[i]) : "**");
        }
        debug(tag, builder.toString());
    }

    public static void info(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }
}
