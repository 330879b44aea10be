/*
 * Holds a single list of pending requests, shared process-wide through a static field.
 */
package sellania.printer.canon.capability;

import java.util.ArrayList;

public final class RequestQueue {
    public static final ArrayList pendingRequests = new ArrayList();
}
