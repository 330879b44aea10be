package com.hihonor.print.util;

import android.util.Log;

/**
 * PrinterService sdk log tools class
 */
public class HnPrintSdkLog {
    /**
     * The trailing space separates this prefix from the caller's tag, as in "HonorPrintSdk
     * FileUtils".
     */
    private static final String TAG = "HonorPrintSdk ";
    /**
     * Shared by every caller in the process; setLogLevel replaces it for all later calls. Defaults
     * to DEBUG.
     */
    private static HnPrintLogLevel LOG_LEVEL = HnPrintLogLevel.DEBUG;

    /**
     * Throws even when invoked by reflection, so the class is only a holder of static methods.
     */
    private HnPrintSdkLog() throws InstantiationException {
        throw new InstantiationException("u can't instantiated me...");
    }

    /**
     * Send a DEBUG log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void d(String tag, String msg) {
        // Each method checks the shared level's code against its own level's code before passing
        // the message to Log.
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.DEBUG.getLevelCode()) {
            return;
        }
        Log.d(TAG + tag, msg);
    }

    /**
     * Send an ERROR log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void e(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.ERROR.getLevelCode()) {
            return;
        }
        Log.e(TAG + tag, msg);
    }

    /**
     * Gets the current log level
     *
     * @return The log level
     */
    public static HnPrintLogLevel getCurrentLogLevel() {
        return LOG_LEVEL;
    }

    /**
     * Send an INFO log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void i(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.INFO.getLevelCode()) {
            return;
        }
        Log.i(TAG + tag, msg);
    }

    /**
     * Sets the log level
     *
     * @param level log level
     */
    public static void setLogLevel(HnPrintLogLevel level) {
        // No null check: a null level makes every later log call throw NullPointerException. No
        // synchronization either, so other threads may keep seeing the old level for a while.
        LOG_LEVEL = level;
    }

    /**
     * Send a VERBOSE log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void v(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.VERBOSE.getLevelCode()) {
            return;
        }
        Log.v(TAG + tag, msg);
    }

    /**
     * Send a WARN log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.WARN.getLevelCode()) {
            return;
        }
        Log.w(TAG + tag, msg);
    }

    /**
     * send a DEBUG log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param tr An exception to log.
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.DEBUG.getLevelCode()) {
            return;
        }
        Log.d(TAG + tag, msg, tr);
    }

    /**
     * send an ERROR log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param tr An exception to log.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.ERROR.getLevelCode()) {
            return;
        }
        Log.e(TAG + tag, msg, tr);
    }

    /**
     * send an INFO log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param tr An exception to log.
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.INFO.getLevelCode()) {
            return;
        }
        Log.i(TAG + tag, msg, tr);
    }

    /**
     * send a VERBOSE log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param tr An exception to log.
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.VERBOSE.getLevelCode()) {
            return;
        }
        Log.v(TAG + tag, msg, tr);
    }

    /**
     * send a WARN log message and log the exception to the system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param tr An exception to log.
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (LOG_LEVEL.getLevelCode() > HnPrintLogLevel.WARN.getLevelCode()) {
            return;
        }
        Log.w(TAG + tag, msg, tr);
    }
}
