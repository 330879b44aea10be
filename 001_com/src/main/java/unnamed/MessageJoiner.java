/*
 * Joins strings and numbers into log and error texts, as a returned String, as a new StringBuilder
 * for further appending, or appended into a caller's builder. Only logReflectError writes to the
 * log, at error level.
 */
package unnamed;

import android.util.Log;

/**
 * Static helpers that build log and error texts from strings and numbers. The (value, builder)
 * forms append the value to the builder and return the whole text.
 */
public final class MessageJoiner {
    private MessageJoiner() {
    }

    public static String appendAndBuild(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    /**
     * Appends the value in its print form: its first half, the rest masked ("ABCDEF" gives "ABC***").
     */
    public static String appendFrontHalf(String value, StringBuilder builder) {
        // A null value appends nothing and returns the builder's current text.
        if (value != null) {
            // Integer division keeps the shorter half visible for odd lengths: "ABCDE" gives half
            // 2, so "AB***"; a one-character value is fully masked.
            int half = value.length() / 2;
            builder.append(value, 0, half);
            for (int i = half; i < value.length(); i++) {
                builder.append('*');
            }
        }
        return builder.toString();
    }

    /**
     * The caller's builder keeps the change: a builder holding "page " with 3 and " of" returns
     * "page 3 of"; appendIntString is the same.
     */
    public static String appendIntAndBuild(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }

    public static String appendIntString(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }

    public static StringBuilder builderOf(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    public static StringBuilder builderWithInt(String prefix, int number, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    public static String concatInt(String prefix, int number) {
        return prefix + number;
    }

    public static StringBuilder concatIntPair(String prefix, int number, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    /**
     * Takes a long so large counts keep their digits, e.g. ("t=", 5000000000L) gives
     * "t=5000000000".
     */
    public static String concatLong(String prefix, long number) {
        return prefix + number;
    }

    public static String concatString(String first, String second) {
        return first + second;
    }

    public static String concatStrings(String first, String second, String third, String fourth) {
        return first + second + third + fourth;
    }

    /**
     * The message is appended to the caller's builder before logging, so a null message adds
     * "null" and the builder keeps the text.
     */
    public static void logReflectError(ReflectiveOperationException exception, StringBuilder builder, String tag) {
        Log.e(tag, builder.append(exception.getMessage()).toString());
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newBuilderLongString(String prefix, long number, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    public static StringBuilder newBuilderStrings(String first, String second, String third, String fourth,
        String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }
}
