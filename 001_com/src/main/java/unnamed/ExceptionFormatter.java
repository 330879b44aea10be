/*
 * Builds log and error texts by concatenation and, in some forms, writes them to Android's log at
 * info or error level. Many methods share one body under different names, so behaviour depends on
 * the parameter shape, not the name. The forms that take a builder append into the caller's
 * StringBuilder and leave it changed, so reusing one builder across calls piles up text.
 */
package unnamed;

import android.util.Log;

/**
 * Static helpers that join a message with a value, an exception's message or a connection, and
 * log the result. The (value, builder) forms append the value to the builder and return the whole
 * text.
 */
public final class ExceptionFormatter {
    private ExceptionFormatter() {
    }

    /**
     * The caller's builder keeps the appended value: with a builder holding "id=", passing "7"
     * returns "id=7", and a second call returns "id=77".
     */
    public static String appendAndBuild(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    /**
     * Same body as appendAndBuild, as are the other (String, StringBuilder) forms down to
     * appendValue; a null value appends the text "null".
     */
    public static String appendAndGet(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    public static String appendDeviceId(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    public static String appendKey(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    public static String appendTo(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    public static String appendToBuilder(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    public static String appendToString(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    public static String appendValue(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    /**
     * Appends exception.getMessage(), so an exception without a message adds "null", while a null
     * exception throws NullPointerException.
     */
    public static String appendError(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    /**
     * Identical to appendError, as are the other exception forms down to formatRemoteException.
     */
    public static String appendException(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String appendExceptionMessage(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String appendJsonError(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String appendMessage(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String format(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String formatException(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String formatJsonError(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String formatJsonException(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String formatRemoteError(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    public static String formatRemoteException(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }

    /**
     * Logs at info level under the given tag after appending the value to the caller's builder,
     * which keeps that text; logAppended, logBuilderString and print do the same.
     */
    public static void appendAndLog(StringBuilder builder, String value, String tag) {
        Log.i(tag, builder.append(value).toString());
    }

    public static void logAppended(StringBuilder builder, String value, String tag) {
        Log.i(tag, builder.append(value).toString());
    }

    public static void logBuilderString(StringBuilder builder, String value, String tag) {
        Log.i(tag, builder.append(value).toString());
    }

    public static void print(StringBuilder builder, String value, String tag) {
        Log.i(tag, builder.append(value).toString());
    }

    /**
     * The int is turned to text by concatenation, so ("count=", 3, tag) logs "count=3"; logInt and
     * logIntValue behave the same.
     */
    public static void describeInt(String prefix, int value, String tag) {
        Log.i(tag, prefix + value);
    }

    public static void logInt(String prefix, int value, String tag) {
        Log.i(tag, prefix + value);
    }

    public static void logIntValue(String prefix, int value, String tag) {
        Log.i(tag, prefix + value);
    }

    /**
     * Returns a new builder that the caller can pass on to the append-and-log methods to add more.
     */
    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static StringBuilder builderOf(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /**
     * Plain concatenation; a null argument becomes "null" in the text, e.g. ("a", null) gives
     * "anull".
     */
    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Nothing is inserted between the parts; the caller supplies any separator as the middle
     * argument, e.g. ("a", ":", "b") gives "a:b".
     */
    public static String concatWithSeparator(String first, String second, String third) {
        return first + second + third;
    }

    public static String formatMessage(String first, String second, String third) {
        return first + second + third;
    }

    public static String joinKey(String first, String second, String third) {
        return first + second + third;
    }

    public static String joinStrings(String first, String second, String third) {
        return first + second + third;
    }

    public static String joinThree(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder concatToBuilder(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    public static StringBuilder joinThreeBuilder(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /**
     * The int goes last: ("err", " ", "code=", 5) gives "err code=5"; formatFields and joinMixed
     * are the same.
     */
    public static String concatWithCode(String first, String second, String third, int number) {
        return first + second + third + number;
    }

    public static String formatFields(String first, String second, String third, int number) {
        return first + second + third + number;
    }

    public static String joinMixed(String first, String second, String third, int number) {
        return first + second + third + number;
    }

    public static StringBuilder concatBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static String appendSuffix(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Logs the message with the connection it is about appended, as an error.
     */
    public static void logConnError(Object conn, StringBuilder builder, String tag) {
        // The connection is appended through String.valueOf, so its toString sets the text and a
        // null connection adds "null".
        Log.e(tag, builder.append(conn).toString());
    }
}
