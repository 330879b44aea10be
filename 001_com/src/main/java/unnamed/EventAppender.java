/*
 * Appends the held Event to the list given as the value and returns that same list, for use as a
 * map remapping function; a null value throws.
 */
package unnamed;

import com.hihonor.devicemanager.Event;

import java.util.List;
import java.util.function.BiFunction;

public final class EventAppender implements BiFunction {

    public final Event event;

    public EventAppender(Event event) {
        this.event = event;
    }

    @Override
    public final Object apply(Object key, Object value) {
        List events = (List) value;
        events.add(this.event);
        return events;
    }
}
