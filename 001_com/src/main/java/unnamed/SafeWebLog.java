package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Pattern;

public final class SafeWebLog {
    /**
     * Tested per character: a digit, an ASCII letter, '|' or a CJK ideograph counts.
     */
    private static final Pattern CHAR_PATTERN = Pattern.compile("[0-9]*[a-z|A-Z]*[一-龥]*");

    private static String safeString(String str) {
        StringBuilder builder = new StringBuilder(512);
        if (!TextUtils.isEmpty(str)) {
            builder.append(str);
        }
        return builder.toString();
    }

    /**
     * Masks every second matching character; others pass through. "ab-c" becomes "a*-c", a single
     * character becomes "*", and null or empty returns unchanged.
     */
    private static String maskText(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        int length = str.length();
        int matchCount = 1;
        if (1 == length) {
            return String.valueOf('*');
        }
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            char c = str.charAt(index);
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

    /**
     * The URL is masked before it is logged.
     */
    public static void logUrlBlocked(String str) {
        if (!TextUtils.isEmpty("onCheckError url is not in white list ") || !TextUtils.isEmpty(str)) {
            StringBuilder builder = new StringBuilder(512);
            if (!TextUtils.isEmpty("onCheckError url is not in white list ")) {
                builder.append("onCheckError url is not in white list ");
            }
            if (!TextUtils.isEmpty(str)) {
                builder.append(maskText(str));
            }
            Log.e("SafeWebView", builder.toString());
        }
    }

    /**
     * Empty or null messages are dropped rather than logged.
     */
    public static void logError(String str, String str2) {
        if (!TextUtils.isEmpty(str2)) {
            Log.e(str, safeString(str2));
        }
    }

    public static void logInfo(String str) {
        if (!TextUtils.isEmpty(str)) {
            Log.i("UriUtil", safeString(str));
        }
    }
}
