/*
 * Keeps a single process-wide manager that records the application Context on the first initialize
 * call and then initialises analytics and ConfigStore with it. Later calls leave the stored
 * context unchanged and only flush report configuration. A private lock object orders callers so
 * that only one of them can store the context.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

public final class AppCacheManager {
    private static AppCacheManager instance;

    private Context appContext;

    private final Object lock = new Object();

    private AppCacheManager() {
    }

    /**
     * Lazily creates the one instance, re-reading the field inside the class lock so concurrent
     * first callers get the same object.
     */
    public static AppCacheManager getInstance() {
        AppCacheManager tempInstance = instance;
        if (tempInstance == null) {
            synchronized (AppCacheManager.class) {
                tempInstance = instance;
                if (tempInstance == null) {
                    instance = tempInstance = new AppCacheManager();
                }
            }
        }
        return tempInstance;
    }

    /**
     * Only the first call stores the context and initialises analytics and ConfigStore. Later
     * calls instead flush tag and every config key, each with an empty map.
     */
    public final void initialize(Context context, String tag) {
        synchronized (lock) {
            if (appContext != null) {
                ReportConfigManager.getInstance().flush(tag, new HashMap());
                for (String key : (Set<String>) DeviceIdProvider.getConfigKeys()) {
                    ReportConfigManager.getInstance().flush(key, new HashMap());
                }
                return;
            }
            appContext = context;
        }
        HiAnalyticsAgent.getInstance().init(appContext);
        ConfigStore.init(appContext);
    }
}
