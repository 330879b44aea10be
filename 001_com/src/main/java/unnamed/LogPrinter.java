/*
 * Logs a message through Android Log at a level chosen by logType. The text is a LogRecord's
 * formatted header followed by its message.
 */
package unnamed;

import android.util.Log;

public final class LogPrinter {
    private static DefaultFactory logConfig = DefaultFactory.create();

    public static void log(int logType, String tagName, String defaultMessage) {
        LogRecord printData = new LogRecord(logType, tagName);
        printData.append(defaultMessage);
        String finalContent = printData.format() + printData.getMessage();
        logConfig.getClass();
        if (finalContent != null) {
            // Type 3 goes to debug, 5 to warn and 6 to error; any other value, such as 4, is
            // logged at info.
            if (logType != 3) {
                if (logType != 5) {
                    if (logType != 6) {
                        Log.i(tagName, finalContent);
                    } else {
                        Log.e(tagName, finalContent);
                    }
                } else {
                    Log.w(tagName, finalContent);
                }
            } else {
                Log.d(tagName, finalContent);
            }
        }
    }
}
