package com.hihonor.print.util;

import android.util.Log;

import com.hihonor.android.os.SystemPropertiesEx;

/**
 * log tools class
 */
public class HnLog {
    /**
     * Level code 1 maps to DEBUG. This is the floor the system property can raise but never lower.
     */
    private static final HnLogLevel HN_LOG_LEVEL = HnLogLevel.getLevelByLevelCode(1);
    /**
     * Fixed once in the static block below, so later property changes have no effect while the
     * class stays loaded.
     */
    private static final HnLogLevel LOG_LEVEL;

    private static final String LEVEL_TAG = "currentLogLevel";

    /**
     * The trailing space separates this prefix from the caller's tag, as in "HonorPrint
     * FileUtils".
     */
    private static final String TAG = "HonorPrint ";
    private static HnLogLevel SYSTEM_LOG_LEVEL;

    /**
     * Throws even when invoked by reflection, so the class is only a holder of static methods.
     */
    private HnLog() throws InstantiationException {
        throw new InstantiationException("u can't instantiated me...");
    }

    static {
        // Keeps whichever of the built-in level and the "persist.log.tag" level has the higher
        // code. Example: "W" gives WARN (3) over DEBUG (1), so LOG_LEVEL is WARN. "" gives VERBOSE
        // (0), so it stays DEBUG.
        HnLogLevel hnLevel = HN_LOG_LEVEL;
        String systemLevel = SystemPropertiesEx.get("persist.log.tag", "");
        // A null result sets SYSTEM_LOG_LEVEL to VERBOSE and skips the comparison, leaving the
        // built-in level.
        if (systemLevel == null) {
            SYSTEM_LOG_LEVEL = HnLogLevel.VERBOSE;
        } else {
            switch (systemLevel) {
                case "D":
                    SYSTEM_LOG_LEVEL = HnLogLevel.DEBUG;
                    break;
                case "I":
                    SYSTEM_LOG_LEVEL = HnLogLevel.INFO;
                    break;
                case "W":
                    SYSTEM_LOG_LEVEL = HnLogLevel.WARN;
                    break;
                case "E":
                    SYSTEM_LOG_LEVEL = HnLogLevel.ERROR;
                    break;
                // Any other value, including "V" and the empty default, maps to VERBOSE.
                default:
                    SYSTEM_LOG_LEVEL = HnLogLevel.VERBOSE;
                    break;
            }
            if (hnLevel.getLevelCode() < SYSTEM_LOG_LEVEL.getLevelCode()) {
                hnLevel = SYSTEM_LOG_LEVEL;
            }
        }
        LOG_LEVEL = hnLevel;
    }

    /**
     * The log methods compare levelCode numerically, so codes must rise with severity. Renumbering
     * or reordering changes which calls reach Log.
     */
    enum HnLogLevel {
        VERBOSE(0x00),
        DEBUG(0x01),
        INFO(0x02),
        WARN(0x03),
        ERROR(0x04);
        private final int levelCode;

        HnLogLevel(int code) {
            this.levelCode = code;
        }

        public static HnLogLevel getLevelByLevelCode(int code) {
            for (HnLogLevel level : HnLogLevel.values()) {
                if (level.getLevelCode() == code) {
                    return level;
                }
            }
            // Unknown codes fall back to INFO rather than failing.
            return HnLogLevel.INFO;
        }

        public int getLevelCode() {
            return levelCode;
        }
    }

    /**
     * Send a DEBUG log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void d(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.DEBUG.getLevelCode()) {
            return;
        }
        Log.d(TAG + tag, msg);
    }

    /**
     * Send an ERROR log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void e(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.ERROR.getLevelCode()) {
            return;
        }
        Log.e(TAG + tag, msg);
    }

    /**
     * Send an INFO log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void i(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.INFO.getLevelCode()) {
            return;
        }
        Log.i(TAG + tag, msg);
    }

    /**
     * 打印当前日志等级
     */
    public static void printCurrentLogLevel() {
        // INFO has no case of its own and is handled by default. Each level is reported through
        // the method of the same name, so its own gate decides whether it appears.
        switch (LOG_LEVEL) {
            case VERBOSE:
                v(LEVEL_TAG, LOG_LEVEL.name());
                break;
            case DEBUG:
                d(LEVEL_TAG, LOG_LEVEL.name());
                break;
            case WARN:
                w(LEVEL_TAG, LOG_LEVEL.name());
                break;
            case ERROR:
                e(LEVEL_TAG, LOG_LEVEL.name());
                break;
            default:
                i(LEVEL_TAG, LOG_LEVEL.name());
                break;
        }
    }

    /**
     * Send a VERBOSE log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void v(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.VERBOSE.getLevelCode()) {
            return;
        }
        Log.v(TAG + tag, msg);
    }

    /**
     * Send a WARN log message to system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.WARN.getLevelCode()) {
            return;
        }
        Log.w(TAG + tag, msg);
    }

    /**
     * send a DEBUG log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param exception An exception to log.
     */
    public static void d(String tag, String msg, Throwable exception) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.DEBUG.getLevelCode()) {
            return;
        }
        Log.d(TAG + tag, msg, exception);
    }

    /**
     * send an ERROR log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param exception An exception to log.
     */
    public static void e(String tag, String msg, Throwable exception) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.ERROR.getLevelCode()) {
            return;
        }
        Log.e(TAG + tag, msg, exception);
    }

    /**
     * send an INFO log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param exception An exception to log.
     */
    public static void i(String tag, String msg, Throwable exception) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.INFO.getLevelCode()) {
            return;
        }
        Log.i(TAG + tag, msg, exception);
    }

    /**
     * send a VERBOSE log message and log the exception to the system log module
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param exception An exception to log.
     */
    public static void v(String tag, String msg, Throwable exception) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.VERBOSE.getLevelCode()) {
            return;
        }
        Log.v(TAG + tag, msg, exception);
    }

    /**
     * send a WARN log message and log the exception to the system log module.
     *
     * @param tag used to identify the source of a log message
     * @param msg the message you would like logged.
     * @param exception An exception to log.
     */
    public static void w(String tag, String msg, Throwable exception) {
        if (LOG_LEVEL.getLevelCode() > HnLogLevel.WARN.getLevelCode()) {
            return;
        }
        Log.w(TAG + tag, msg, exception);
    }
}
