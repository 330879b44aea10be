package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores cache entries per type in private preferences: the entry's time under its key, and for
 * expiring entries the end time and lifetime under "key_expire" and "key_duration".
 */
public final class ConfigStore {
    private static final String PREFS_PREFIX = "config_store_";

    /**
     * How many entries were saved since start.
     */
    public static int counter;

    private static Context appContext;

    private ConfigStore() {
    }

    public static synchronized void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized void saveEntry(CacheEntry entry, String type) {
        SharedPreferences prefs = prefs(type);
        if (prefs == null || entry == null) {
            return;
        }
        prefs.edit().putLong(entry.key, entry.time).apply();
        counter++;
    }

    public static synchronized void saveExpiringEntry(CacheEntry entry, String type) {
        SharedPreferences prefs = prefs(type);
        if (prefs == null || entry == null) {
            return;
        }
        prefs.edit().putLong(entry.key + "_expire", entry.time).putLong(entry.key + "_duration", entry.duration).apply();
        counter++;
    }

    private static SharedPreferences prefs(String type) {
        if (appContext == null) {
            return null;
        }
        return appContext.getSharedPreferences(PREFS_PREFIX + type, Context.MODE_PRIVATE);
    }
}
