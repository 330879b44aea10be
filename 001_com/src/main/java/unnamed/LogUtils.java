package unnamed;

import android.util.Log;

/**
 * Logs a builder's text with one value appended, under a tag.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void logWithTag(StringBuilder builder, Object value, String tag) {
        Log.i(tag, builder.append(value).toString());
    }
}
