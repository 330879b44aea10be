package unnamed;

import android.util.Log;

/**
 * Logging of the device-manager model classes (Device, profile service, log events).
 */
public final class DeviceManagerLog {
    private static final String TAG = "DevMgr";

    private DeviceManagerLog() {
    }

    public static void info(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }
}
