package unnamed;

import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class ListCasts {
    /**
     * Refuses values marked KMappedMarker even when they implement List. The stack
     * trace is trimmed to this class before the throw.
     */
    public static List asMutableList(Object instance) {
        String message;
        if (instance instanceof KMappedMarker) {
            message = instance.getClass().getName() + " cannot be cast to " + "kotlin.collections.MutableList";
            ClassCastException exception = new ClassCastException(message);
            RuntimeChecks.sanitizeStackTrace(ListCasts.class.getName(), exception);
            throw exception;
        }
        try {
            // null passes through unchanged.
            return (List) instance;
        } catch (ClassCastException e) {
            RuntimeChecks.sanitizeStackTrace(ListCasts.class.getName(), e);
            throw e;
        }
    }
}
