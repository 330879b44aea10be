/*
 * Disk cache that stores nothing. get returns null, so every lookup is a miss, and load and clear
 * do nothing, load never invoking its callback.
 */
package unnamed;

import com.bumptech.glide.load.Key;

import java.io.File;

public final class NullDiskCache implements DiskCache {
    @Override
    public final File get(Key key) {
        return null;
    }

    @Override
    public final void load(Key key, DiskCache.LoadCallback callback) {
    }

    @Override
    public final void clear() {
    }
}
