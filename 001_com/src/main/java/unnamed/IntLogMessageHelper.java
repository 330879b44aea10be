/*
 * Builds or logs a text joined with one value of any type; the value goes through string
 * conversion, so null prints as "null".
 */
package unnamed;

import android.util.Log;

/**
 * Log lines made of a text and one value.
 */
public final class IntLogMessageHelper {
    private IntLogMessageHelper() {
    }

    public static StringBuilder buildMessage(String prefix, Object value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    /**
     * log, logResult, logWithInt and logWithValue all log the prefix plus the value at info level
     * under the given tag, e.g. ("n=", 4, tag) logs "n=4".
     */
    public static void log(String prefix, Object value, String tag) {
        Log.i(tag, prefix + value);
    }

    public static void logResult(String prefix, Object value, String tag) {
        Log.i(tag, prefix + value);
    }

    public static void logWithInt(String prefix, Object value, String tag) {
        Log.i(tag, prefix + value);
    }

    public static void logWithValue(String prefix, Object value, String tag) {
        Log.i(tag, prefix + value);
    }
}
