package unnamed;

import java.io.File;

/**
 * Always a miss: get returns null and load never calls the callback.
 */
public final class NullDiskCache implements DiskCache {
    @Override
    public final File get(CacheKey cacheKey) {
        return null;
    }

    @Override
    public final void load(CacheKey cacheKey, DiskCache.LoadCallback callback) {
    }

    @Override
    public final void clear() {
    }
}
