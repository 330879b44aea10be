/*
 * Log sink that writes each message under the tag prefix plus its category, at debug level when
 * level is 0 and at error level for any other value.
 */
package unnamed;

import android.util.Log;

public final class LogWriter implements PluginLogger.LogSink {
    public final int level;



    public LogWriter(int level) {

        this.level = level;

    }



    @Override
    public final void log(String category, String message) {
        switch (level) {
            case 0:
                Log.d("AI_Plugin_Engine_".concat(category), message);
                return;
            default:
                Log.e("AI_Plugin_Engine_".concat(category), message);
                return;
        }
    }
}
