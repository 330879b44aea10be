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

/**
 * Static string and log helpers, plus single-purpose implementations of three callback interfaces.
 */
public final class TextBuilders
        implements Function, ShelfRequestCallback, ISendListener {
    /**
     * The builder is modified, and its whole content is returned, not just the appended part.
     */
    public static String appendMessage(ProxyMessage proxyMessage, StringBuilder sb) {
        sb.append(proxyMessage.toString());
        return sb.toString();
    }

    public static String appendSession(SessionImpl sessionImpl, StringBuilder sb) {
        sb.append(sessionImpl.toString());
        return sb.toString();
    }

    public static String concatInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    public static String concatIntPair(String str, int i, String str2, int i2) {
        return new StringBuilder(str).append(i).append(str2).append(i2).toString();
    }

    public static String concatLong(String str, long j) {
        return new StringBuilder(str).append(j).toString();
    }

    /**
     * Keys are boxed to Integer. A repeated key keeps the last string written.
     */
    public static void putAll(int i, HashMap hashMap,
                              String str, int i2, String str2, int i3, String str3,
                              int i4, String str4) {
        hashMap.put(i, str);
        hashMap.put(i2, str2);
        hashMap.put(i3, str3);
        hashMap.put(i4, str4);
    }

    public static String concatString(String str, String str2) {
        return new StringBuilder(str).append(str2).toString();
    }

    public static String concatStrings(String str, String str2, String str3, String str4) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).toString();
    }

    /**
     * The fragment is appended through its toString.
     */
    public static String concatFragment(String str, Fragment fragment, String str2) {
        return new StringBuilder(str).append(fragment).append(str2).toString();
    }

    /**
     * Returns the builder rather than a string, so callers can keep appending.
     */
    public static StringBuilder newBuilderLongString(String str, long j, String str2) {
        return new StringBuilder(str).append(j).append(str2);
    }

    public static StringBuilder newBuilderIntString(String str, int i, String str2) {
        return new StringBuilder(str).append(i).append(str2);
    }

    public static StringBuilder newBuilderStrings(String str, String str2, String str3,
                                                  String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5);
    }

    /**
     * Appends whatever DeviceInfoUtils.toFrontHalfStrForPrint returns for str.
     */
    public static String appendFrontHalf(String str, StringBuilder sb) {
        sb.append(DeviceInfoUtils.toFrontHalfStrForPrint(str));
        return sb.toString();
    }

    /**
     * Appends whatever DeviceInfoUtils.toBehindHalfStrForPrint returns for str.
     */
    public static String appendBehindHalf(String str, StringBuilder sb) {
        sb.append(DeviceInfoUtils.toBehindHalfStrForPrint(str));
        return sb.toString();
    }

    public static String appendIntString(StringBuilder sb, int i, String str) {
        sb.append(i);
        sb.append(str);
        return sb.toString();
    }

    public static String appendListChar(StringBuilder sb, List list, char c) {
        sb.append(list);
        sb.append(c);
        return sb.toString();
    }

    /**
     * The tag is the last argument, and the message is str followed by i.
     */
    public static void logInt(String str, int i, String str2) {
        Log.i(str2, new StringBuilder(str).append(i).toString());
    }

    /**
     * A null exception message is appended as the text "null".
     */
    public static void logReflectError(ReflectiveOperationException exception,
                                       StringBuilder sb, String str) {
        sb.append(exception.getMessage());
        Log.e(str, sb.toString());
    }

    public static void logBuilderInt(StringBuilder sb, int i, String str) {
        sb.append(i);
        Log.i(str, sb.toString());
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * Adds one entry to each list. The returned builder is new and empty, and it is unrelated to
     * the lists.
     */
    public static StringBuilder addPair(ArrayList arrayList, String str,
                                        ArrayList arrayList2, String str2) {
        arrayList.add(str);
        arrayList2.add(str2);
        return new StringBuilder();
    }

    public static void logRemoteError(RemoteException remoteException,
                                      StringBuilder sb, String str) {
        sb.append(remoteException.getMessage());
        Log.e(str, sb.toString());
    }

    /**
     * The camera's transform that drops a Boolean result: obj must be a Boolean, and the result
     * is always null.
     */
    @Override
    public Object apply(Object obj) {
        Boolean ignored = (Boolean) obj;
        return null;
    }

    /**
     * Only logs the result text.
     */
    @Override
    public void onRequestResult(String str) {
        int i = DeviceConfig.RESULT_OK;
        LogUtil.i("DeviceConfig", new String[]{concatString("device side delete result: ", str)});
    }

    /**
     * Passes both values unchanged to BrMonitorST.ignoreWakeUpMsg.
     */
    @Override
    public void onResult(long j, int i) {
        BrMonitorST.ignoreWakeUpMsg(j, i);
    }

    public static String appendAddress(String address, StringBuilder sb) {
        return appendFrontHalf(address, sb);
    }

    public static String appendAndGet(String str, StringBuilder sb) {
        sb.append(str);
        return sb.toString();
    }

    public static String appendText(String str, StringBuilder sb) {
        return appendAndGet(str, sb);
    }

    public static String appendToBuilder(String str, StringBuilder sb) {
        return appendAndGet(str, sb);
    }

    public static String appendToString(String str, StringBuilder sb) {
        return appendAndGet(str, sb);
    }

    public static String appendObject(ProxyMessage proxyMessage, StringBuilder sb) {
        return appendMessage(proxyMessage, sb);
    }

    public static void appendAndLog(StringBuilder sb, int i, String str) {
        logBuilderInt(sb, i, str);
    }

    public static void logBuilder(StringBuilder sb, int i, String str) {
        logBuilderInt(sb, i, str);
    }

    public static String appendInt(String str, int i) {
        return concatInt(str, i);
    }

    public static String appendLong(String str, long j) {
        return concatLong(str, j);
    }

    public static String appendString(String str, String str2) {
        return concatString(str, str2);
    }

    public static String concat(String str, String str2) {
        return concatString(str, str2);
    }

    public static String concatText(String str, String str2) {
        return concatString(str, str2);
    }

    public static String concat(String str, int i) {
        return concatInt(str, i);
    }

    public static StringBuilder buildMessage(String str, int i, String str2, int i2, String str3) {
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3);
    }

    public static StringBuilder newBuilder(String str, int i, String str2) {
        return newBuilderIntString(str, i, str2);
    }

    public static StringBuilder builderWith(String str, int i, String str2) {
        return newBuilderIntString(str, i, str2);
    }

    public static StringBuilder builderWithInt(String str, int i, String str2) {
        return newBuilderIntString(str, i, str2);
    }

    public static void logException(ReflectiveOperationException exception, StringBuilder sb, String str) {
        logReflectError(exception, sb, str);
    }

    public static void logValue(String str, int i, String str2) {
        logInt(str, i, str2);
    }

    public static void logWithCode(String str, int i, String str2) {
        logInt(str, i, str2);
    }
}
