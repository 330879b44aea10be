/*
 * Shares one screen-dim wake lock through a lazily created singleton and a reference count. The
 * underlying lock is acquired only when the count rises from 0 and released only when it falls
 * back to 0, so acquire and release calls must be paired.
 */
package sellania.printer.canon.support;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockManager {
    private static WakeLockManager instance;

    private PowerManager.WakeLock wakeLock;

    private int refCount;

    private WakeLockManager(Context context) {
        PowerManager manager = (PowerManager) context.getApplicationContext()
            .getSystemService(Context.POWER_SERVICE);

        wakeLock = manager.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK,
            "sdk-core:power-controller"
        );
    }

    /**
     * The context is used only on the first call; later contexts are ignored.
     */
    public static synchronized WakeLockManager getInstance(Context context) {
        if (instance == null) {
            instance = new WakeLockManager(context);
        }
        return instance;
    }

    public synchronized void release() {
        // An unmatched release drives the count to -1; it is reset to 0 and the lock is left
        // untouched.
        if (--refCount < 0) {
            Logger.error("reference counter should not be minus: " + refCount);
            refCount = 0;
            return;
        }

        if (refCount == 0) {
            Logger.verbose(" releases wake lock.");
            instance.wakeLock.release();
        } else {
            Logger.verbose(" releases wake lock (Acquired by other " + refCount + " process(es)).");
        }
    }

    public synchronized void acquire() {
        if (refCount < 0) {
            Logger.error("reference counter should not be minus: " + refCount);
            refCount = 0;
        }

        // Example: two acquires give count 2 but only one real acquire, and one release then
        // leaves count 1 with the lock still held.
        if (refCount == 0) {
            Logger.verbose(" acquires wake lock.");
            instance.wakeLock.acquire();
        } else {
            Logger.verbose(" acquires wake lock (Acquired by other " + refCount + " process(es)).");
        }
        refCount++;
    }
}
