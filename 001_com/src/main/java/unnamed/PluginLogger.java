/*
 * Static logging helpers that prefix tags and split messages longer than 2048 characters into
 * consecutive chunks. A static initializer reads the system property ro.logsystem.usertype through
 * a properties class loaded by reflection. Debug output and attached exceptions are turned on only
 * when that property equals "3". logError and logInfo write whether or not the switch is on.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public final class PluginLogger {

    /**
     * Stays false when the properties class cannot be loaded or invoked, or when the property
     * holds any other value.
     */
    private static final boolean enabled;


    interface LogSink {
        void log(String tag, String message);
    }

    /**
     * Dropped entirely unless the property switch is on.
     */
    public static void debug(String tag, String isDashboard) {
        if (enabled) {
            dispatch(new LogWriter(0), tag, isDashboard);
        }
    }

    // Messages longer than 2048 characters are written in chunks
    private static void dispatch(LogSink logSink, String tag, String message) {
        if (message.length() <= 2048) {
            logSink.log(tag, message);
            return;
        }
        // A 5000-character message is written as three chunks: characters 0 to 2047, 2048 to 4095
        // and 4096 to 4999.
        for (int i = 0; i < message.length(); i += 2048) {
            logSink.log(tag, message.substring(i, Math.min(i + 2048, message.length())));
        }
    }

    static {
        String prop = "0";
        try {
            Class<?> cls = Class.forName("com.huawei.android.os.SystemPropertiesEx");
            String value = (String) cls.getDeclaredMethod("get", String.class, String.class)
                    .invoke(cls.newInstance(), "ro.logsystem.usertype", "0");
            if (!TextUtils.isEmpty(value)) {
                prop = value;
            }
        } catch (ClassNotFoundException | InstantiationException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Here enabled is not yet assigned and reads as false, so logException takes its path
            // without the exception.
            logException("getProp exception: ".concat(e.getClass().getSimpleName()), e);
        }
        enabled = "3".equals(prop);
    }

    /**
     * With the switch on, the exception is attached to every chunk. Otherwise only the message is
     * written, still at error level, through a LogWriter.
     */
    public static void logException(String isDashboard, ReflectiveOperationException reflectiveOperationException) {
        if (enabled) {
            if (isDashboard.length() <= 2048) {
                Log.e("AI_Plugin_Engine_" + "SystemPropertiesUtils", isDashboard, reflectiveOperationException);
                return;
            }
            for (int i = 0; i < isDashboard.length(); i += 2048) {
                Log.e("AI_Plugin_Engine_" + "SystemPropertiesUtils", isDashboard.substring(i, Math.min(i + 2048, isDashboard.length())), reflectiveOperationException);
            }
            return;
        }
        dispatch(new LogWriter(1), "SystemPropertiesUtils", isDashboard);
    }

    public static void logError(String tag, String isDashboard) {
        if (isDashboard.length() <= 2048) {
            Log.e("AI_Plugin_Engine_".concat(tag), isDashboard);
            return;
        }
        for (int i = 0; i < isDashboard.length(); i += 2048) {
            Log.e("AI_Plugin_Engine_".concat(tag), isDashboard.substring(i, Math.min(i + 2048, isDashboard.length())));
        }
    }

    public static void logInfo(String tag, String isDashboard) {
        if (isDashboard.length() <= 2048) {
            Log.i("AI_Plugin_Engine_".concat(tag), isDashboard);
            return;
        }
        for (int i = 0; i < isDashboard.length(); i += 2048) {
            Log.i("AI_Plugin_Engine_".concat(tag), isDashboard.substring(i, Math.min(i + 2048, isDashboard.length())));
        }
    }
}
