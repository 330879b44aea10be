package unnamed;

import com.hihonor.hianalytics.v2.HiAnalytics;

import java.util.LinkedHashMap;

/**
 * Sends a single named event of a given type to the analytics service.
 */
public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    private EventReporter() {
    }

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void reportByType(int type, String eventId) {
        HiAnalytics.onEvent(type, eventId, new LinkedHashMap<>());
    }
}
