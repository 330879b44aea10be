/*
 * Static helpers that build strings with StringBuilder or log them through android.util.Log, plus
 * one implementation each of a function and two callback interfaces. Many helpers only forward to
 * another helper with the same arguments. Helpers that take a caller's builder append to it, so it
 * keeps the added text, and return its full contents.
 */
package unnamed;

import android.os.RemoteException;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.fragment.app.Fragment;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.BrMonitorST;
import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyMessage;
import com.hihonor.hwddmp.sessionservice.SessionImpl;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TextBuilders
        implements Function, ShelfRequestCallback, ISendListener {
    /**
     * Returns everything in sb, not only the appended part. For example, sb holding "msg: "
     * returns "msg: " followed by the message's toString.
     */
    public static String appendMessage(ProxyMessage proxyMessage, StringBuilder sb) {
        sb.append(proxyMessage.toString());
        return sb.toString();
    }

    public static String appendSession(SessionImpl sessionImpl, StringBuilder sb) {
        sb.append(sessionImpl.toString());
        return sb.toString();
    }

    /**
     * For example, "count=" and 3 give "count=3".
     */
    public static String concatInt(String text, int number) {
        return new StringBuilder(text).append(number).toString();
    }

    /**
     * For example, "w=", 2, ",h=", 5 give "w=2,h=5".
     */
    public static String concatIntPair(String text, int number, String text2, int number2) {
        return new StringBuilder(text).append(number).append(text2).append(number2).toString();
    }

    public static String concatLong(String text, long number) {
        return new StringBuilder(text).append(number).toString();
    }

    public static void putAll(int key1, HashMap map,
                              String value1, int key2, String value2, int key3, String value3,
                              int key4, String value4) {
        // Keys are boxed to Integer. When two keys are equal the later put wins, so if key1 equals
        // key4, value4 is kept.
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
    }

    public static String concatString(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concatStrings(String first, String second, String third, String fourth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).toString();
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        // append(Object) goes through String.valueOf, so a null fragment appears as "null".
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static StringBuilder newBuilderLongString(String prefix, long number, String suffix) {
        // Returns the open builder so that callers can keep appending.
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    public static StringBuilder newBuilderIntString(String prefix, int number, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    public static StringBuilder newBuilderStrings(String first, String second, String third,
                                                  String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    /**
     * Appends whatever DeviceInfoUtils.toFrontHalfStrForPrint returns for text.
     */
    public static String appendFrontHalf(String text, StringBuilder sb) {
        sb.append(DeviceInfoUtils.toFrontHalfStrForPrint(text));
        return sb.toString();
    }

    /**
     * Appends whatever DeviceInfoUtils.toBehindHalfStrForPrint returns for text.
     */
    public static String appendBehindHalf(String text, StringBuilder sb) {
        sb.append(DeviceInfoUtils.toBehindHalfStrForPrint(text));
        return sb.toString();
    }

    public static String appendIntString(StringBuilder sb, int number, String suffix) {
        sb.append(number);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendListChar(StringBuilder sb, List list, char c) {
        // The list is appended through its toString. An ArrayList holding 1 and 2 with ',' adds
        // "[1, 2],".
        sb.append(list);
        sb.append(c);
        return sb.toString();
    }

    /**
     * The tag is the last argument, and the message is prefix followed by number.
     */
    public static void logInt(String prefix, int number, String tag) {
        // The tag comes last. For example, "retry ", 2, "Net" logs "retry 2" at info level under
        // the tag "Net".
        Log.i(tag, new StringBuilder(prefix).append(number).toString());
    }

    public static void logReflectError(ReflectiveOperationException exception,
                                       StringBuilder sb, String tag) {
        // A null exception message is appended as "null", and the line is logged at error level.
        sb.append(exception.getMessage());
        Log.e(tag, sb.toString());
    }

    public static void logBuilderInt(StringBuilder sb, int number, String tag) {
        sb.append(number);
        Log.i(tag, sb.toString());
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder addPair(ArrayList firstList, String first,
                                        ArrayList secondList, String second) {
        // Adds one value to each list. The returned builder is new and empty, with no link to the
        // lists.
        firstList.add(first);
        secondList.add(second);
        return new StringBuilder();
    }

    public static void logRemoteError(RemoteException remoteException,
                                      StringBuilder sb, String tag) {
        sb.append(remoteException.getMessage());
        Log.e(tag, sb.toString());
    }

    /**
     * The camera's transform that drops a Boolean result: value must be a Boolean, and the result
     * is always null.
     */
    @Override
    public Object apply(Object value) {
        // A null value passes this cast. Any other non-Boolean throws ClassCastException.
        Boolean ignored = (Boolean) value;
        return null;
    }

    @Override
    public void onRequestResult(String result) {
        int i = DeviceConfig.RESULT_OK;
        // Logs the result under the "DeviceConfig" tag as a single-element message array.
        LogUtil.i("DeviceConfig", new String[]{concatString("device side delete result: ", result)});
    }

    @Override
    public void onResult(long day, int value) {
        // Passes day and value on unchanged.
        BrMonitorST.ignoreWakeUpMsg(day, value);
    }

    public static String appendAddress(String address, StringBuilder sb) {
        // Same as appendFrontHalf, which also mutates sb.
        return appendFrontHalf(address, sb);
    }

    /**
     * Shared body for appendText, appendToBuilder and appendToString.
     */
    public static String appendAndGet(String text, StringBuilder sb) {
        sb.append(text);
        return sb.toString();
    }

    public static String appendText(String text, StringBuilder sb) {
        return appendAndGet(text, sb);
    }

    public static String appendToBuilder(String text, StringBuilder sb) {
        return appendAndGet(text, sb);
    }

    public static String appendToString(String text, StringBuilder sb) {
        return appendAndGet(text, sb);
    }

    public static String appendObject(ProxyMessage proxyMessage, StringBuilder sb) {
        return appendMessage(proxyMessage, sb);
    }

    public static void appendAndLog(StringBuilder sb, int number, String tag) {
        // appendAndLog and logBuilder both append the number to sb before logging at info level.
        logBuilderInt(sb, number, tag);
    }

    public static void logBuilder(StringBuilder sb, int number, String tag) {
        logBuilderInt(sb, number, tag);
    }

    public static String appendInt(String text, int number) {
        // appendInt, appendLong, appendString, concat and concatText only forward to the concat
        // helpers above.
        return concatInt(text, number);
    }

    public static String appendLong(String text, long number) {
        return concatLong(text, number);
    }

    public static String appendString(String first, String second) {
        return concatString(first, second);
    }

    public static String concat(String first, String second) {
        return concatString(first, second);
    }

    public static String concatText(String first, String second) {
        return concatString(first, second);
    }

    public static String concat(String text, int number) {
        return concatInt(text, number);
    }

    public static StringBuilder buildMessage(String prefix, int number, String middle, int number2, String suffix) {
        // For example, "(", 1, ",", 2, ")" give a builder holding "(1,2)".
        return new StringBuilder(prefix).append(number).append(middle).append(number2).append(suffix);
    }

    public static StringBuilder newBuilder(String prefix, int number, String suffix) {
        // newBuilder, builderWith and builderWithInt all return newBuilderIntString's open
        // builder.
        return newBuilderIntString(prefix, number, suffix);
    }

    public static StringBuilder builderWith(String prefix, int number, String suffix) {
        return newBuilderIntString(prefix, number, suffix);
    }

    public static StringBuilder builderWithInt(String prefix, int number, String suffix) {
        return newBuilderIntString(prefix, number, suffix);
    }

    public static void logException(ReflectiveOperationException exception, StringBuilder sb, String tag) {
        // logException, logValue and logWithCode only forward to the logging helpers above.
        logReflectError(exception, sb, tag);
    }

    public static void logValue(String prefix, int number, String tag) {
        logInt(prefix, number, tag);
    }

    public static void logWithCode(String prefix, int number, String tag) {
        logInt(prefix, number, tag);
    }
}
