package com.hihonor.hwddmp.fitness.rope.dataparser;

import com.hihonor.hwddmp.fitness.rope.datastruct.RopeRealData;

import java.util.HashMap;
import java.util.Map;

/**
 * Cleans the real-time rope data of a running session: the session's running totals never go
 * back, so a value lower than the last one reported (a lost or stale packet) is replaced by it.
 * A session starts with start() (start, pause and resume commands) and ends with stop().
 */
public final class RopeRealDataCleaner {
    private static final String[] TOTALS = {"totalSkip", "totalEnergy", "elapsedTime", "interruptTimes"};

    private static final Map<String, Integer> LAST_TOTALS = new HashMap<>();

    private static boolean isRunning = false;

    private RopeRealDataCleaner() {
    }

    public static synchronized void start() {
        isRunning = true;
    }

    public static synchronized void stop() {
        isRunning = false;
        LAST_TOTALS.clear();
    }

    public static synchronized void clearData(RopeRealData data) {
        if (!isRunning || data == null) {
            return;
        }
        HashMap<String, Object> values = data.getFitnessHashMap();
        for (String key : TOTALS) {
            Object value = values.get(key);
            if (!(value instanceof Integer)) {
                continue;
            }
            Integer last = LAST_TOTALS.get(key);
            if (last != null && (Integer) value < last) {
                values.put(key, last);
            } else {
                LAST_TOTALS.put(key, (Integer) value);
            }
        }
    }
}
