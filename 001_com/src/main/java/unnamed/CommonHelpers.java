/*
 * Static helpers that build strings for log and error messages, plus a Bundle builder, a linear
 * coordinate transform and a pass-through for widget instantiation. Many methods are thin wrappers
 * around appendError, appendTwo, joinWithInt, buildMessage, concatBoolean, concat or logJsonError,
 * so they give the same output as the method they call. Methods that take a StringBuilder append
 * to the caller's builder, which changes it, and then return or log its whole contents. Exception
 * messages come from getMessage, and a null message is appended as the text "null".
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.uikit.hwresources.utils.HwWidgetInstantiator;

import java.io.IOException;

import org.json.JSONException;

public final class CommonHelpers {
    /**
     * Example: value 10, origin 4, scale 2, offset 1 gives (10 - 4) * 2 + 1 = 13.
     */
    public static float scaleAndOffset(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    /**
     * If keyA equals keyB, the second value overwrites the first.
     */
    public static Bundle makeStringBundle(String keyA, String valueA, String keyB, String valueB) {
        Bundle bundle = new Bundle();
        bundle.putString(keyA, valueA);
        bundle.putString(keyB, valueB);
        return bundle;
    }

    /**
     * context, divisor and multiplier choose the current type; that type, with resourceContext and
     * typeClass, picks a class name, which is then instantiated with widgetContext.
     */
    public static Object instantiateDeviceWidget(Context context, int divisor, int multiplier,
                                                  Context resourceContext, Class typeClass,
                                                  Context widgetContext, Class widgetClass) {
        String className = HwWidgetInstantiator.getDeviceClassName(
                resourceContext,
                typeClass,
                HwWidgetInstantiator.getCurrentType(context, divisor, multiplier));
        return HwWidgetInstantiator.instantiate(widgetContext, className, widgetClass);
    }

    public static String appendRemoteError(RemoteException remoteException, StringBuilder builder) {
        // Text already in the builder is kept, and the message is appended after it.
        builder.append(remoteException.getMessage());
        return builder.toString();
    }

    public static String appendIoError(IOException ioException, StringBuilder builder) {
        builder.append(ioException.getMessage());
        return builder.toString();
    }

    public static String appendError(Exception exception, StringBuilder builder) {
        builder.append(exception.getMessage());
        return builder.toString();
    }

    /**
     * Example: ("count=", 3, "!") gives "count=3!".
     */
    public static String joinWithInt(String prefix, int number, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix).toString();
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    /**
     * Only the result of CommonUtils.toSecureStringMAC is appended; the mac argument itself is
     * not.
     */
    public static String appendSecureMac(String mac, StringBuilder builder) {
        builder.append(CommonUtils.toSecureStringMAC(mac));
        return builder.toString();
    }

    public static String concatBoolean(String text, boolean value) {
        return new StringBuilder(text).append(value).toString();
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * Returns the builder rather than a String so the caller can keep appending; ("w=", 2, ",h=",
     * 3, "") holds "w=2,h=3".
     */
    public static StringBuilder buildMessage(String prefix, int number, String middle, int number2, String suffix) {
        return new StringBuilder(prefix).append(number).append(middle).append(number2).append(suffix);
    }

    /**
     * Sends the message through Logger3, unlike the other log helpers here, which call
     * android.util.Log.
     */
    public static void logException(Exception exception, StringBuilder builder, String tag) {
        builder.append(exception.getMessage());
        Logger3.log(tag, builder.toString());
    }

    /**
     * Logs at error level; logWithCode builds the same text but logs at info level.
     */
    public static void logError(String prefix, int number, String tag) {
        Log.e(tag, new StringBuilder(prefix).append(number).toString());
    }

    /**
     * The long is appended in decimal, for example 42 after "size=" gives "size=42".
     */
    public static void logInfoLong(StringBuilder builder, long value, String tag) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }

    public static void logJsonError(JSONException exception, StringBuilder builder, String tag) {
        builder.append(exception.getMessage());
        Log.e(tag, builder.toString());
    }

    /**
     * Each of these wrappers down to buildExceptionText calls appendError, so all of them change
     * and return the passed builder in the same way.
     */
    public static String appendExceptionMessage(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String appendException(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String appendErrorText(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String appendExceptionText(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String appendMessage(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String buildAppend(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String buildErrorText(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String buildExceptionText(Exception exception, StringBuilder builder) {
        return appendError(exception, builder);
    }

    public static String appendAndGet(String text, StringBuilder builder) {
        return builder.append(text).toString();
    }

    /**
     * appendAndBuild, appendAndToString and buildString all call appendTwo.
     */
    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return appendTwo(builder, first, second);
    }

    public static String appendAndToString(StringBuilder builder, String first, String second) {
        return appendTwo(builder, first, second);
    }

    public static String buildString(StringBuilder builder, String first, String second) {
        return appendTwo(builder, first, second);
    }

    public static String appendInts(String prefix, int number, String middle, int number2, String suffix) {
        return buildMessage(prefix, number, middle, number2, suffix).toString();
    }

    public static StringBuilder newBuilder(String prefix, int number, String middle, int number2, String suffix) {
        return buildMessage(prefix, number, middle, number2, suffix);
    }

    public static StringBuilder newBuilderStrings(String first, String second, String third, String fourth,
            String fifth) {
        // Unlike buildMessage, all five parts are strings; a null part is appended as "null".
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    public static String concatFlag(String text, boolean value) {
        return concatBoolean(text, value);
    }

    public static String concatInt(String text, int number) {
        return new StringBuilder(text).append(number).toString();
    }

    /**
     * Example: ("x=", 1, ",y=", 2) gives "x=1,y=2".
     */
    public static String concatIntPair(String text, int number, String text2, int number2) {
        return new StringBuilder(text).append(number).append(text2).append(number2).toString();
    }

    public static String concatIntSuffix(String prefix, int number, String suffix) {
        return joinWithInt(prefix, number, suffix);
    }

    public static String concatIntWithSuffix(String prefix, int number, String suffix) {
        return joinWithInt(prefix, number, suffix);
    }

    public static String concatString(String left, String right) {
        return concat(left, right);
    }

    public static String concatStrings(String first, String second, String third, String fourth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).toString();
    }

    /**
     * The key a stage record of a device is kept under: the name followed by the stage.
     */
    public static String getNameKey(String name, String stage) {
        // Nothing separates the two parts, so ("ab", "c") and ("a", "bc") give the same key "abc".
        return concat(name, stage);
    }

    public static void logErrorCode(String prefix, int number, String tag) {
        logError(prefix, number, tag);
    }

    public static void logWithCode(String prefix, int number, String tag) {
        Log.i(tag, new StringBuilder(prefix).append(number).toString());
    }

    public static void logExceptionMessage(JSONException exception, StringBuilder builder, String tag) {
        logJsonError(exception, builder, tag);
    }

    public static void logWithException(JSONException exception, StringBuilder builder, String tag) {
        logJsonError(exception, builder, tag);
    }

    /**
     * Passes straight through to logInfoLong.
     */
    public static void logWithValue(StringBuilder builder, long value, String tag) {
        logInfoLong(builder, value, tag);
    }
}
