/*
 * Caches Glide LoadPath objects by their data, resource and transcode classes. put stores a shared
 * empty sentinel in place of null, so getLoadPath returns null only for a triple never stored, and
 * isEmptyPath separates a cached "no path" from a real one. The map is locked for each access.
 */
package unnamed;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public final class LoadPathCache {
    private static final LoadPath<?, ?, ?> EMPTY_PATH;
    private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
    private final AtomicReference<MultiClassKey> lastKey = new AtomicReference<>();

    static {
        LoadPath emptyPath = new LoadPath(Object.class, Object.class, Object.class, Collections.singletonList(new DecodePath(Object.class, Object.class, Object.class, Collections.emptyList(), new CloudHelper(), null)), null);
        EMPTY_PATH = emptyPath;
    }

    public static boolean isEmptyPath(@Nullable LoadPath<?, ?, ?> loadPath) {
        return EMPTY_PATH.equals(loadPath);
    }

    @Nullable
    public final <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> getLoadPath(Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        LoadPath<Data, TResource, Transcode> loadPath;
        // getAndSet(null) gives the scratch key to one thread at a time; a concurrent caller finds
        // null and builds its own key instead of changing one in use.
        MultiClassKey key = this.lastKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        synchronized (this.cache) {
            loadPath = this.cache.get(key);
        }
        // Returns the key for the next lookup; if two callers race, one key is simply dropped.
        this.lastKey.set(key);
        return loadPath;
    }

    public final void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, @Nullable LoadPath<?, ?, ?> loadPath) {
        synchronized (this.cache) {
            ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> arrayMap = this.cache;
            // A fresh key is needed because the map keeps it; storing the scratch key would let a
            // later lookup change a stored key in place.
            MultiClassKey key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
            if (loadPath == null) {
                loadPath = EMPTY_PATH;
            }
            arrayMap.put(key, loadPath);
        }
    }
}
