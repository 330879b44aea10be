package unnamed;

import android.util.Log;

/**
 * Writes one error line to the system log.
 */
public final class Logger3 {
    private Logger3() {
    }

    public static void log(String tag, String message) {
        Log.e(tag, message);
    }
}
