package unnamed;

import android.util.Log;

/**
 * Pieces of log lines: a line start of a mode and a separator, a value, an exception.
 */
public final class LogFormatter {
    private LogFormatter() {
    }

    public static StringBuilder startLine(String mode, String separator) {
        return new StringBuilder(mode).append(separator);
    }

    public static void i(CharSequence text, Object value, String tag) {
        Log.i(tag, text.toString() + value);
    }

    public static String appendException(Throwable e, StringBuilder builder) {
        return builder.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).toString();
    }

    public static String format(Throwable e, StringBuilder builder) {
        return appendException(e, builder);
    }
}
