/*
 * Sends Android log lines at four levels under one fixed tag; the info, warning and error forms
 * put the caller's tag in front of the message.
 */
package unnamed;

import android.util.Log;

/**
 * Logging of the device-manager client SDK under one tag.
 */
public final class DeviceManagerSdkLog {
    private static final String TAG = "DevMgrSdk";

    private DeviceManagerSdkLog() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * For example info("Bind", "ok") writes "Bind: ok" under the fixed tag.
     */
    public static void info(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }
}
