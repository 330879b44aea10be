/*
 * Static helpers for info-level log lines: newBuilder turns a null text into an empty builder, and
 * each of the five log methods writes text.toString() followed by the value to Log.i under the
 * given tag.
 */
package unnamed;

import android.util.Log;

/**
 * Log lines made of a text (or a builder holding it) and one value.
 */
public final class StringBuilderLogHelper {
    private StringBuilderLogHelper() {
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text == null ? "" : text);
    }

    public static void appendAndLog(CharSequence text, Object value, String tag) {
        // A null value is written as "null"; a null text throws NullPointerException.
        Log.i(tag, text.toString() + value);
    }

    public static void log(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void logValue(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void logWithInt(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void logWithValue(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }
}
