/*
 * Writes messages to the Android log, tagging each with the source file name of the code that
 * called the logging method. Every method except debugPlain also appends that caller's method name
 * and line number. Every level except error is skipped when enabled is false. Both helpers read
 * frame 2 of a fresh stack trace, so they name the right caller only when called directly from one
 * of the public methods.
 */
package sellania.printer.canon.support;

import android.util.Log;

public final class Logger {

    /**
     * Checked by every public method except error, which logs whatever this holds.
     */
    private static Boolean enabled  = true;

    public static void error(String msg) {
        msg = buildMessage(msg);
        if (msg == null) {
            return;
        }
        Log.e(callerFileName(), msg);
    }

    public static void warn(String msg) {
        if (!enabled) {
            return;
        }
        msg = buildMessage(msg);
        if (msg == null) {
            return;
        }
        Log.w(callerFileName(), msg);
    }

    public static void verbose(String msg) {
        if (!enabled) {
            return;
        }
        msg = buildMessage(msg);
        if (msg == null) {
            return;
        }
        Log.v(callerFileName(), msg);
    }

    public static void debug(String msg) {
        if (!enabled) {
            return;
        }
        msg = buildMessage(msg);
        if (msg == null) {
            return;
        }
        Log.d(callerFileName(), msg);
    }

    public static void info(String msg) {
        if (!enabled) {
            return;
        }
        msg = buildMessage(msg);
        if (msg == null) {
            return;
        }
        Log.i(callerFileName(), msg);
    }

    public static void debugPlain(String msg) {
        if (!enabled) {
            return;
        } else if (msg == null) {
            return;
        }
        Log.d(callerFileName(), msg);
    }

    private static String buildMessage(String msg) {
        StackTraceElement[] traces = new Throwable().getStackTrace();
        String methodInfo
            = traces[2].getMethodName() + "(" + traces[2].getLineNumber() + ")";
        return (msg == null || msg.equals("")) ? methodInfo : msg + " ===> " + methodInfo;
    }

    /**
     * Returns the file name of the code that called the logging method.
     */
    private static String callerFileName() {
        StackTraceElement[] traces = new Throwable().getStackTrace();
        // Index 2 skips this method and the public logging method, leaving the caller's file as
        // the log tag.
        return traces[2].getFileName();
    }
}
