/*
 * Wraps android.util.Log. The fixed-text methods log a constant text under one shared tag, and the
 * pass-through methods log the caller's tag and message. No state is kept, so the order of calls
 * does not matter.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * The analytics and cloud helpers' logger: fixed-text log lines for each outcome, and tagged or
 * formatted messages, all under the SDK's tag.
 */
public final class ErrorLogger {
    /**
     * Used by every fixed-text method and by logFormatted; the methods that take a tag parameter
     * do not use it.
     */
    private static final String TAG = "HianalyticsSDK";

    private ErrorLogger() {
    }

    public static void logError() {
        Log.e(TAG, "error");
    }

    public static void logInfo() {
        Log.i(TAG, "info");
    }

    public static void logException() {
        Log.e(TAG, "exception");
    }

    public static void logStep() {
        Log.i(TAG, "step");
    }

    public static void logWarning() {
        Log.w(TAG, "warning");
    }

    public static void logNotice() {
        Log.i(TAG, "notice");
    }

    public static void logNotInitialized() {
        Log.w(TAG, "SDK was not init.");
    }

    public static void logJsonError() {
        Log.e(TAG, "json error");
    }

    public static void logDebug() {
        Log.d(TAG, "debug");
    }

    public static void reportFailure() {
        Log.e(TAG, "report failed");
    }

    public static void logTaskStart() {
        Log.i(TAG, "task start");
    }

    public static void logSecurityException() {
        Log.e(TAG, "security exception");
    }

    public static void logReportStart() {
        Log.i(TAG, "report start");
    }

    public static void logReportSkipped() {
        Log.i(TAG, "report skipped");
    }

    public static void logMissingPackageInfo() {
        Log.e(TAG, "package info missing");
    }

    public static void logConfigMissing() {
        Log.e(TAG, "config missing");
    }

    /**
     * i, logMessage and logWithTag log at info, error and warning level, in that order, under the
     * tag passed in.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Formats with Locale.ROOT so numbers do not follow the device language, e.g. ("code %d", 5)
     * logs "code 5" at warning level; a format that does not match its arguments makes
     * String.format throw.
     */
    public static void logFormatted(String format, Object... args) {
        Log.w(TAG, String.format(Locale.ROOT, format, args));
    }
}
