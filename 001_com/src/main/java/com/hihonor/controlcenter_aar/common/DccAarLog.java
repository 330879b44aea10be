/*
 * Static Android logging wrapper that writes every line under the fixed tag DccAarLog, with a
 * caller-supplied mode string in front of the message. When the class is first used, the static
 * block reads two boolean fields of android.util.Log by reflection. Those values decide whether
 * debug and verbose produce anything; info, warn and error always log. Variadic arguments for
 * debug and verbose are joined with spaces in a per-thread reusable StringBuilder.
 */
package com.hihonor.controlcenter_aar.common;

import android.util.Log;

import java.lang.reflect.Field;

import unnamed.LogFormatter;

public class DccAarLog {
    /**
     * One builder per thread, so concurrent callers never share a buffer. It must be declared
     * above the static block so that it is already set when the debug call inside initLog runs.
     */
    private static final ThreadLocal<StringBuilder> BUFFER = ThreadLocal.withInitial(
            () -> new StringBuilder(DccAarLog.LOG_DEFAULT_LENGTH));

    private static final String HN_INFO = "HWINFO";

    private static final String HN_MODULE_LOG = "HWModuleLog";

    private static final String LOG_CONNECT_ARROW = ": ";

    private static final int LOG_DEFAULT_LENGTH = 256;

    private static final String NULL_VALUE_REPLACE = "NULL";

    private static final String TAG = "DccAarLog";

    /**
     * Gates debug and verbose. It is true when the info field is set, or when module debug is open
     * and the tag is loggable at INFO. It stays false if any reflective step in initLog throws.
     */
    private static boolean sIsHnDetailLog;

    /**
     * Read from the module-log field. Its only use is inside isLogEnabled.
     */
    private static boolean sIsHnModuleDebugOpen;

    private DccAarLog() {
    }

    static {
        initLog();
    }

    /**
     * A null or empty array yields "NULL". Otherwise each argument is appended after a space, so
     * ("a", 1) gives " a 1" and a null element prints as "null".
     */
    private static String buildLogContents(Object... args) {
        if (args == null || args.length == 0) {
            return NULL_VALUE_REPLACE;
        }
        StringBuilder builder = getClearedBuffer();
        for (Object object : args) {
            builder.append(" ").append(object);
        }
        return builder.toString();
    }

    public static void debug(String mode, Object... args) {
        if (sIsHnDetailLog) {
            Log.d(
                    TAG, LogFormatter.startLine(mode, LOG_CONNECT_ARROW)
                            .append(buildLogContents(args))
                            .toString());
        }
    }

    public static void error(String mode, String log) {
        Log.e(TAG, mode + LOG_CONNECT_ARROW + log);
    }

    private static StringBuilder getClearedBuffer() {
        StringBuilder builder = BUFFER.get();

        // null will not appear here
        if (builder != null) {
            // Drops the text left from this thread's previous call while keeping the buffer's
            // capacity.
            builder.setLength(0);
        }
        return builder;
    }

    public static void info(String mode, String log) {
        Log.i(TAG, mode + LOG_CONNECT_ARROW + log);
    }

    private static void initLog() {
        try {
            Field hwModuleLogField = Log.class.getField(HN_MODULE_LOG);
            Field hwInfoField = Log.class.getField(HN_INFO);
            // Both fields are fetched and this value is read before either flag is assigned, so
            // any exception leaves both flags false.
            boolean isHnLog = hwInfoField.getBoolean(null);
            sIsHnModuleDebugOpen = hwModuleLogField.getBoolean(null);
            sIsHnDetailLog = isHnLog || isLogEnabled();
            // This only appears when the detail flag just came out true.
            debug(TAG, "sIsHnDetailLog:" + sIsHnDetailLog + " HnModuleDebug:" + sIsHnModuleDebugOpen);
        } catch (IllegalArgumentException e) {
            error(TAG, "error:getLogField--IllegalArgumentException" + e.getMessage());
        } catch (IllegalAccessException e) {
            error(TAG, "error:getLogField--IllegalAccessException" + e.getMessage());
        } catch (NoSuchFieldException e) {
            error(TAG, "error:getLogField--NoSuchFieldException" + e.getMessage());
        }
    }

    private static boolean isLogEnabled() {
        return (sIsHnModuleDebugOpen && Log.isLoggable(TAG, Log.INFO));
    }

    public static void verbose(String mode, Object... args) {
        if (sIsHnDetailLog) {
            Log.v(
                    TAG, LogFormatter.startLine(mode, LOG_CONNECT_ARROW)
                            .append(buildLogContents(args))
                            .toString());
        }
    }

    public static void warn(String mode, String log) {
        Log.w(TAG, mode + LOG_CONNECT_ARROW + log);
    }

    /**
     * Unlike the two-argument error, this passes the throwable so the stack trace is logged. The
     * tag argument only prefixes the message; the Android tag stays DccAarLog.
     */
    public static void error(String tag, String log, Throwable tr) {
        Log.e(TAG, tag + ": " + log, tr);
    }
}
