/*
 * Lazily created singleton that holds the application Context. getInstance uses double-checked
 * locking on a volatile field. init must be called before getAppContext returns anything but null.
 */
package unnamed;

import android.content.Context;

public final class AppContextHolder {
    private static volatile AppContextHolder instance;
    private Context appContext;

    private AppContextHolder() {
    }

    public static AppContextHolder getInstance() {
        if (instance == null) {
            synchronized (AppContextHolder.class) {
                if (instance == null) {
                    instance = new AppContextHolder();
                }
            }
        }
        return instance;
    }

    public final Context getAppContext() {
        return this.appContext;
    }

    public final void init(Context context) {
        // Stores the application context rather than the passed one, so an Activity handed in is
        // not retained. A null argument throws NullPointerException here.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
    }
}
