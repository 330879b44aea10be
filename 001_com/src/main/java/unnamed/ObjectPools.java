/*
 * Builds object pools on top of androidx SynchronizedPool that create objects on demand and track
 * whether each is released. ResettingPool.acquire takes a pooled object or, if the pool is empty,
 * makes one with the factory. Release marks the object, runs the resetter, then offers it back.
 * Poolable objects carry a ReleaseGuard whose released flag is cleared on acquire and set on
 * release.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.List;

public final class ObjectPools {
    private static final String TAG = "FactoryPools";

    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public final void reset(@NonNull Object obj) {
        }
    };

    public interface Poolable {
        @NonNull
        ReleaseGuard getPoolState();
    }

    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override // androidx.core.util.Pools.Pool
        public final T acquire() {
            T acquire = this.pool.acquire();
            // An empty pool never makes acquire fail: a new object is created and logged only when
            // VERBOSE logging is enabled for the FactoryPools tag.
            if (acquire == null) {
                acquire = this.factory.create();
                if (Log.isLoggable(ObjectPools.TAG, Log.VERBOSE)) {
                    Log.v(ObjectPools.TAG, "Created new " + acquire.getClass());
                }
            }
            // The flag is cleared for new and reused objects alike, so every acquired Poolable
            // reads as not released.
            if (acquire instanceof Poolable) {
                ((Poolable) acquire).getPoolState().setReleased(false);
            }
            return acquire;
        }

        @Override // androidx.core.util.Pools.Pool
        public final boolean release(@NonNull T t) {
            if (t instanceof Poolable) {
                ((Poolable) t).getPoolState().setReleased(true);
            }
            // The reset runs before the object re-enters the pool, so the next acquirer gets a
            // reset object. The pool's result is passed back, which is false when the pool already
            // holds its maximum.
            this.resetter.reset(t);
            return this.pool.release(t);
        }
    }

    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createPool(int maxSize, @NonNull Factory<T> factory) {
        // The resetter does nothing, so objects return to the pool as they were; at most maxSize objects
        // are kept.
        return new ResettingPool(new Pools.SynchronizedPool(maxSize), factory, NO_OP_RESETTER);
    }

    /**
     * Lists pass through ListResetter before reuse, and at most 20 are kept.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool() {
        return new ResettingPool(new Pools.SynchronizedPool(20), new ListFactory(), new ListResetter());
    }

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(@NonNull T t);
    }
}
