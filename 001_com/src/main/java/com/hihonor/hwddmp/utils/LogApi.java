package com.hihonor.hwddmp.utils;

/**
 * A log sink that a host can hand to {@link LogUtil#setAppLogUtil(LogApi)}; LogUtil then writes
 * through it instead of android.util.Log.
 */
public interface LogApi {
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void error(String tag, Throwable throwable, String msg);
}
