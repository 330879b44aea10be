package unnamed;

/**
 * One cached key with the time it is valid from (epoch milliseconds) and, for an expiring entry,
 * its lifetime in milliseconds (-1 when none).
 */
public final class CacheEntry {
    final String key;

    final long time;

    final long duration;

    public CacheEntry(String key, long time) {
        this(key, time, -1L);
    }

    public CacheEntry(String key, long time, long duration) {
        this.key = key;
        this.time = time;
        this.duration = duration;
    }
}
