/*
 * Records one log entry's context at the moment it is created: the time, the process and thread
 * ids, and a caller's file and line read from the stack. Message text then builds up through
 * append. toString renders a bracketed header followed by the message, format renders the header
 * alone, and getMessage renders the message alone with a leading space. The header is rebuilt on
 * every call, but the timestamp stays the one taken at construction.
 */
package unnamed;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日志记录类
 */
public final class LogRecord {
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String LEVEL_DEBUG = "D";

    private static final String LEVEL_INFO = "I";

    private static final String LEVEL_WARN = "W";

    private static final String LEVEL_ERROR = "E";

    private static final String DEFAULT_MODULE_NAME = "HA";

    private static final String SPLITE_SYMBOL_RIGHT_SQUARE_BRACKET = "]";

    private static final String SPLITE_SYMBOL_FORWARD_SLASH = "/";

    private static final String SPLITE_SYMBOL_COLON = ":";

    /**
     * Numeric level. Values 3 to 6 print as D, I, W and E in the header, and any other value
     * prints as its number; level 2, for example, prints as 2.
     */
    private int level = 0;

    private String module = DEFAULT_MODULE_NAME;

    private int processId = 0;

    private long threadId = 0;

    private String fileName;

    private int lineNumber;

    private long timestamp = 0;

    /**
     * A fixed index into the current thread's stack trace used to find the calling frame. Adding
     * or removing a call layer between the caller and this constructor shifts which frame is
     * reported.
     */
    private int stackDepth = 0;

    private String tag = null;

    private final StringBuilder message = new StringBuilder();

    LogRecord(int level, String module) {
        this.stackDepth = 7;
        this.tag = null;
        this.level = level;
        this.module = module;
        this.timestamp = System.currentTimeMillis();
        Thread currentThread = Thread.currentThread();
        this.threadId = currentThread.getId();
        this.processId = android.os.Process.myPid();
        StackTraceElement[] stackTraceElements = currentThread.getStackTrace();
        // Guards short stacks. With 7 or fewer frames, fileName stays null and lineNumber stays 0,
        // so the header ends with null:0.
        if (stackTraceElements.length > this.stackDepth) {
            StackTraceElement stackTraceElement = stackTraceElements[this.stackDepth];
            this.fileName = stackTraceElement.getFileName();
            this.lineNumber = stackTraceElement.getLineNumber();
        }
    }

    private void appendHeader(StringBuilder sb) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe, so no
        // instance is shared across threads.
        Format dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault());
        sb.append('[').append(dateFormat.format(this.timestamp));
        String levelStr;
        switch (level) {
            case 3: levelStr = LEVEL_DEBUG; break;
            case 4: levelStr = LEVEL_INFO; break;
            case 5: levelStr = LEVEL_WARN; break;
            case 6: levelStr = LEVEL_ERROR; break;
            default: levelStr = String.valueOf(level); break;
        }
        sb.append(' ').append(levelStr);
        sb.append(SPLITE_SYMBOL_FORWARD_SLASH).append(this.tag);
        sb.append(SPLITE_SYMBOL_FORWARD_SLASH).append(this.module);
        sb.append(' ').append(this.processId);
        sb.append(SPLITE_SYMBOL_COLON).append(this.threadId);
        sb.append(' ').append(this.fileName);
        sb.append(SPLITE_SYMBOL_COLON).append(this.lineNumber);
        sb.append(SPLITE_SYMBOL_RIGHT_SQUARE_BRACKET);
    }

    public final String getMessage() {
        // The leading space means format() followed by this gives the same text as toString.
        return " " + message.toString();
    }

    public final void append(Object value) {
        this.message.append(value);
    }

    public final String format() {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb);
        return sb.toString();
    }

    @Override
    public final String toString() {
        // 4096 is only the starting capacity; longer messages grow the builder.
        StringBuilder sb = new StringBuilder(4096);
        appendHeader(sb);
        sb.append(' ');
        sb.append(message.toString());
        return sb.toString();
    }
}
