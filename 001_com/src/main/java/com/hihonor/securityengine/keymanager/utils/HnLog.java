package com.hihonor.securityengine.keymanager.utils;

import android.util.Log;

import unnamed.ExceptionFormatter;

/**
 * A class that write logs about keymanager
 *
 */
public class HnLog {
    private static final String STRING_NULL = "NULL";

    private static final String TAG = "KeyManagerService";

    private static final String COLON = String.valueOf(':');

    /**
     * Each thread reuses its own builder, so buildLogContents neither allocates per call nor
     * shares a builder across threads.
     */
    private static final ThreadLocal<StringBuilder> BUILDER_BUFFER =
        new ThreadLocal<StringBuilder>() {
            @Override
            protected StringBuilder initialValue() {
                return new StringBuilder();
            }
        };

    /**
     * Debug switch
     */
    private static boolean sIsHnDebug;

    /**
     * Info switch
     */
    private static boolean sIsHnInfo = true;

    static {
        // Both switches are read once when the class loads. Later changes to the tag's log level
        // are not seen.
        try {
            sIsHnDebug = Log.isLoggable(TAG, Log.DEBUG);
            sIsHnInfo = Log.isLoggable(TAG, Log.INFO);
        } catch (IllegalArgumentException e) {
            // If isLoggable throws, debug stays off and info stays on. error() ignores both
            // switches, so it works here too.
            error(TAG, "error:getLogField--IllegalArgumentException");
        }
    }

    private HnLog() {
    }

    private static String buildLogContents(Object... contents) {
        // A null or empty varargs array is logged as "NULL".
        if (contents == null || contents.length == 0) {
            return STRING_NULL;
        }

        // The thread's builder still holds the previous message, so it must be cleared before
        // appending.
        StringBuilder builder = getClearedBuffer();
        for (Object o : contents) {
            // append(Object) writes a null element as "null".
            builder.append(o);
        }

        // replace tabs and line separators with '-'
        String logContent = builder.toString().replaceAll("[\t" + System.lineSeparator() + "]", "-");
        // For example, "a\tb\nc" becomes "a-b-c", which keeps the entry on one line.
        return logContent;
    }

    /**
     * Debug logs.
     *
     * @param subTag  Subtag. Can be [method name].
     * @param content Log contents
     */
    public static void debug(String subTag, String content) {
        if (sIsHnDebug) {
            Log.d(TAG, new StringBuilder(subTag).append(COLON).append(content).toString());
        }
    }

    /**
     * Error logs.
     *
     * @param subTag  Subtag. Can be [method name].
     * @param content Log contents
     */
    public static void error(String subTag, String content) {
        // Error logs ignore both switches and are always written.
        Log.e(TAG,
            new StringBuilder(subTag).append(COLON).append(content).toString()
            );
    }

    private static StringBuilder getClearedBuffer() {
        StringBuilder clearedBuilder = BUILDER_BUFFER.get();
        clearedBuilder.setLength(0);
        return clearedBuilder;
    }

    /**
     * Info logs.
     *
     * @param subTag  Subtag. Can be [method name].
     * @param content Log contents
     */
    public static void info(String subTag, String content) {
        if (sIsHnInfo) {
            Log.i(TAG, new StringBuilder(subTag).append(COLON).append(content).toString());
        }
    }

    /**
     * Verbose logs.
     *
     * @param subTag  Subtag. Can be [method name].
     * @param content Log contents
     */
    public static void verbose(String subTag, String content) {
        // Verbose uses the debug switch; there is no separate verbose switch.
        if (sIsHnDebug) {
            Log.v(TAG, new StringBuilder(subTag).append(COLON).append(content).toString());
        }
    }

    /**
     * Warning logs.
     *
     * @param subTag  Subtag. Can be [method name].
     * @param content Log contents
     */
    public static void warn(String subTag, String content) {
        // Warning logs ignore both switches and are always written.
        Log.w(TAG,
            new StringBuilder(subTag).append(COLON).append(content).toString()
            );
    }

    /**
     * info level logs
     *
     * @param subTag   Subtag. Can be [method name].
     * @param contents The objects defined by the user, such as Object, String, int.
     */
    public static void info(String subTag, Object... contents) {
        if (sIsHnInfo) {
            // Only this varargs overload replaces tabs and line breaks. The String overloads log
            // content unchanged.
            String logContent = buildLogContents(contents);
            ExceptionFormatter.print(new StringBuilder(subTag).append(COLON), logContent,
                TAG);
        }
    }
}
