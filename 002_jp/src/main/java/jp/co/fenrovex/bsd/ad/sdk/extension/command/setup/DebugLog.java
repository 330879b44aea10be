/*
 * Formats log text tagged with the calling method and its line, taken from a fresh stack trace,
 * and writes it to Android's log under the caller's source file name. Both lookups read stack
 * index 2, so the frame they report depends on call depth. Through logError or logInfo it is their
 * caller; a direct call reports one frame higher.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import android.util.Log;

public class DebugLog {

    public static void logError(String message) {
        final String messageText = buildLogMessage(message);
        if (null != messageText) {
            Log.e(callerFileName(), messageText);
        }
    }


    public static void logInfo(String message) {
        final String messageText = buildLogMessage(message);
        if (null != messageText) {
            Log.i(callerFileName(), messageText);
        }
    }


    /**
     * <p>ログメッセージを生成する</p>
     * <p>メッセージの後ろに呼び出し元のメソッド名および行番号が付与された</p>
     * <p>ログメッセージが返される</p>
     * @param message ログメッセージ
     * @return ログメッセージ 
     */
    public static String buildLogMessage(String message) {
        final StackTraceElement[] elements = (new Throwable()).getStackTrace();
        // Index 0 is this method and 1 is whoever called it, so index 2 assumes a wrapper such as
        // logError sits in between.
        final StackTraceElement caller = elements[2];
        String messageText = "";
        final StringBuilder builder = new StringBuilder();
        builder.append(caller.getMethodName());
        builder.append("(");
        builder.append(caller.getLineNumber());
        builder.append(")");

        if (null != message && false == message.equals("")) {
            builder.insert(0, " ===> ");
            builder.insert(0, message);
        }
        messageText = builder.toString();

        return messageText;
    }


    /**
     * 呼び出し元クラスのソースファイル名を取得する。
     * 
     * @return ファイル名
     */
    public static String callerFileName() {
        final Throwable thw = new Throwable();
        final StackTraceElement[] elements = thw.getStackTrace();
        return elements[2].getFileName();
    }
}
