/*
 * Keeps one Metric per name in a process-wide singleton, creating it on first use. increment,
 * reset and accumulate look up or create the Metric and forward to it, while start also stamps it
 * with the given time and returns it.
 */
package unnamed;

import java.util.HashMap;

/**
 * Statistics Management
 */
public final class StatsRegistry {
    /**
     * Volatile for the double-checked creation in getInstance.
     */
    private static volatile StatsRegistry sInstance;
    private volatile HashMap statsByKey;

    private StatsRegistry() {
        this.statsByKey = new HashMap();
    }

    public static StatsRegistry getInstance() {
        if (sInstance == null) {
            synchronized (StatsRegistry.class) {
                if (sInstance == null) {
                    sInstance = new StatsRegistry();
                }
            }
        }
        return sInstance;
    }

    /**
     * Looks up the statistics for the specified name, creating them if absent
     *
     * @param name name of statistics key
     * @return the statistics stored under the name
     */
    private Metric getOrCreateStat(String name) {
        // The check and the insert share one lock, so two threads asking for a new name at once
        // get the same Metric rather than one overwriting the other.
        synchronized (this) {
            if (statsByKey.containsKey(name)) {
                return (Metric) statsByKey.get(name);
            }

            Metric stats = new Metric();
            statsByKey.put(name, stats);
            return stats;
        }
    }

    public final void increment(String name, long value) {
        Metric stats = getOrCreateStat(name);
        if (stats != null) {
            stats.increment(value);
        }
    }

    public final void reset(String name) {
        Metric stats = getOrCreateStat(name);
        if (stats != null) {
            stats.reset();
        }
    }

    public final void accumulate(String name, long value) {
        Metric stats = getOrCreateStat(name);
        if (stats != null) {
            stats.accumulate(value);
        }
    }

    public final Metric start(String name, long now) {
        Metric stats = getOrCreateStat(name);
        if (stats != null) {
            stats.start(now);
        }
        // Returns the Metric so the caller can keep using it after starting.
        return stats;
    }

}
