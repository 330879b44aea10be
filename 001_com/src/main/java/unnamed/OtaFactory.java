/*
 * Keeps a map of updaters; clear logs the call and then empties the map.
 */
package unnamed;

import java.util.HashMap;

public final class OtaFactory {
    private final HashMap updaters = new HashMap();
    public final void clear() {
        DeviceManagerLog.info("OTAFactory", "clearOtaUpdaters");
        this.updaters.clear();
    }
}
