/*
 * Joins the same way as the text-and-value helpers, but the text may be any CharSequence, such as
 * a StringBuilder. It is read through toString and left unchanged, unlike the builder.append forms
 * elsewhere.
 */
package unnamed;

import android.util.Log;

/**
 * Log lines made of a text (or a builder holding it) and one value.
 */
public final class IntLogStringBuilderHelper {
    private IntLogStringBuilderHelper() {
    }

    public static StringBuilder concat(String prefix, Object value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /**
     * All six log methods share this body: each logs the text followed by the value at info level,
     * and a null text throws NullPointerException.
     */
    public static void appendAndLog(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void log(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void logInt(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void logLong(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void logValue(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static void logWithValue(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }
}
