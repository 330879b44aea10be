package unnamed;

import android.util.Log;

/**
 * Logs a builder's text with one value appended.
 */
public final class LogBuilders {
    private LogBuilders() {
    }

    public static void logAppend(StringBuilder builder, Object value, String tag) {
        Log.i(tag, builder.append(value).toString());
    }
}
