/*
 * Filters Android log calls by a minimum level fixed once at class load, and prefixes every tag
 * with a shared global tag. Each method compares that level's code with its own and returns
 * without logging when the minimum is higher. debug, info and error append the caller's tag, while
 * verbose and warn use fixed suffixes.
 */
package com.hihonor.nearbyprint.util;

import android.util.Log;

/**
 * Log helper.
 */
public final class HnLog {

    /**
     * Resolved when the class initialises and never changed. With the shown enum this is DEBUG, so
     * verbose output is dropped and the other four levels are printed.
     */
    private static final HnLogLevel minLevel = resolveMinLevel();

    private enum HnLogLevel {
        VERBOSE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4);

        private final int levelCode;

        HnLogLevel(int code) {
            this.levelCode = code;
        }

        public static HnLogLevel defaultLevel() {
            // Searches for the level whose code is 1, which is DEBUG. INFO is returned only if no
            // such level exists.
            for (HnLogLevel err : values()) {
                if (err.levelCode == 1) {
                    return err;
                }
            }
            return INFO;
        }

        public final int getLevelCode() {
            return levelCode;
        }
    }

    private static HnLogLevel resolveMinLevel() {
        HnLogLevel tempLever = HnLogLevel.defaultLevel();
        HnLogLevel verbose = HnLogLevel.VERBOSE;
        // Clamps the level so it is no lower than VERBOSE. DEBUG has code 1, above VERBOSE's 0, so
        // DEBUG is kept.
        return tempLever.getLevelCode() < verbose.getLevelCode() ? verbose : tempLever;
    }

    private static final String GLOBAL_TAG = "[ProtocolShelf][ExampleVendor]";
    private static final String VERBOSE_TAG = "Scanner";
    private static final String WARN_TAG = "ScanJob";

    /**
     * print debug log.
     *
     * @param tag tag
     * @param msg msg
     */
    public static void debug(String tag, String msg) {
        if (minLevel.getLevelCode() > HnLogLevel.DEBUG.getLevelCode()) {
            return;
        }
        Log.d(GLOBAL_TAG.concat(tag), msg);
    }

    /**
     * print error log.
     *
     * @param tag tag
     * @param msg msg
     */
    public static void error(String tag, String msg) {
        if (minLevel.getLevelCode() > HnLogLevel.ERROR.getLevelCode()) {
            return;
        }
        Log.e(GLOBAL_TAG.concat(tag), msg);
    }

    /**
     * print info log.
     *
     * @param tag tag
     * @param msg msg
     */
    public static void info(String tag, String msg) {
        if (minLevel.getLevelCode() > HnLogLevel.INFO.getLevelCode()) {
            return;
        }
        Log.i(GLOBAL_TAG.concat(tag), msg);
    }

    /**
     * verbose info
     * @param msg msg
     */
    public static void verbose(String msg) {
        if (minLevel.getLevelCode() > HnLogLevel.VERBOSE.getLevelCode()) {
            return;
        }
        Log.v(GLOBAL_TAG + VERBOSE_TAG, msg);
    }

    /**
     * print warn log.
     *
     * @param msg msg
     */
    public static void warn(String msg) {
        if (minLevel.getLevelCode() > HnLogLevel.WARN.getLevelCode()) {
            return;
        }
        Log.w(GLOBAL_TAG + WARN_TAG, msg);
    }
}
