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
     * Maps value from a frame starting at origin to one starting at offset. Example: value 10,
     * origin 4, scale 2, offset 1 gives (10 - 4) * 2 + 1 = 13.
     */
    public static float scaleAndOffset(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    /**
     * If keyA equals keyB, the second put overwrites the first, so the bundle then holds only
     * valueB.
     */
    public static Bundle makeStringBundle(String keyA, String valueA, String keyB, String valueB) {
        Bundle bundle = new Bundle();
        bundle.putString(keyA, valueA);
        bundle.putString(keyB, valueB);
        return bundle;
    }

    public static Object instantiateDeviceWidget(Context context, int divisor, int multiplier,
                                                  Context resourceContext, Class typeClass,
                                                  Context widgetContext, Class widgetClass) {
        String className = HwWidgetInstantiator.getDeviceClassName(
                resourceContext,
                typeClass,
                HwWidgetInstantiator.getCurrentType(context, divisor, multiplier));
        return HwWidgetInstantiator.instantiate(widgetContext, className, widgetClass);
    }

    /**
     * The caller's builder is changed in place, and its whole content is returned. A null message
     * is appended as the text "null".
     */
    public static String appendRemoteError(RemoteException remoteException, StringBuilder builder) {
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

    public static String joinWithInt(String prefix, int number, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix).toString();
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    /**
     * Only the result of CommonUtils.toSecureStringMAC is appended, never the raw mac.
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
     * Returns the builder, not a String, so callers can keep appending. Example: ("a", 1, "b", 2,
     * "c") holds "a1b2c".
     */
    public static StringBuilder buildMessage(String prefix, int number, String middle, int number2, String suffix) {
        return new StringBuilder(prefix).append(number).append(middle).append(number2).append(suffix);
    }

    /**
     * Appends the message to the caller's builder before logging, so the builder keeps the
     * appended text afterwards.
     */
    public static void logException(Exception exception, StringBuilder builder, String tag) {
        builder.append(exception.getMessage());
        Logger3.log(tag, builder.toString());
    }

    public static void logError(String prefix, int number, String tag) {
        Log.e(tag, new StringBuilder(prefix).append(number).toString());
    }

    public static void logInfoLong(StringBuilder builder, long value, String tag) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }

    public static void logJsonError(JSONException exception, StringBuilder builder, String tag) {
        builder.append(exception.getMessage());
        Log.e(tag, builder.toString());
    }
}
