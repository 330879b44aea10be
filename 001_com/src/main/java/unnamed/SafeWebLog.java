/*
 * Writes Android log lines for a web view and a URI helper. URLs are partly masked with asterisks,
 * and empty messages are dropped.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Pattern;

public final class SafeWebLog {
    /**
     * Tested one character at a time, so a character matches when it falls in one of the listed
     * digit, Latin-letter or CJK ranges.
     */
    private static final Pattern CHAR_PATTERN = Pattern.compile("[0-9]*[a-z|A-Z]*[一-龥]*");

    /**
     * Returns the text, or an empty string for null or empty input, so the result is never null.
     */
    private static String safeString(String text) {
        StringBuilder builder = new StringBuilder(512);
        if (!TextUtils.isEmpty(text)) {
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * The counter starts at 1 and only matching characters advance it, so the 2nd, 4th and so on
     * matching characters become '*'. For example, "ab-cd" gives "a*-c*": '-' passes through
     * without counting. One-character input always becomes "*".
     */
    private static String maskText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        int length = text.length();
        int matchCount = 1;
        if (1 == length) {
            return String.valueOf('*');
        }
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            if (CHAR_PATTERN.matcher(String.valueOf(c)).matches()) {
                if (matchCount % 2 == 0) {
                    c = '*';
                }
                matchCount++;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    public static void logUrlBlocked(String url) {
        if (!TextUtils.isEmpty("onCheckError url is not in white list ") || !TextUtils.isEmpty(url)) {
            StringBuilder builder = new StringBuilder(512);
            if (!TextUtils.isEmpty("onCheckError url is not in white list ")) {
                builder.append("onCheckError url is not in white list ");
            }
            if (!TextUtils.isEmpty(url)) {
                // The URL is masked before it reaches the log.
                builder.append(maskText(url));
            }
            Log.e("SafeWebView", builder.toString());
        }
    }

    public static void logError(String tag, String msg) {
        // Null or empty messages are not logged at all.
        if (!TextUtils.isEmpty(msg)) {
            Log.e(tag, safeString(msg));
        }
    }

    public static void logInfo(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i("UriUtil", safeString(msg));
        }
    }
}
