package sellania.printer.canon.device;

import sellania.printer.canon.annotation.RuntimeFieldMarker;

/**
 * A printer as a search reports it: its IPv4 address, its MAC address (upper-case hex pairs
 * joined by ':') and its model name.
 */
public class Printer {
    @RuntimeFieldMarker
    public String ipAddress;
    @RuntimeFieldMarker
    public String macAddress;
    @RuntimeFieldMarker
    public String modelName;
    @RuntimeFieldMarker
    public int searchType;
    @RuntimeFieldMarker
    public long timeoutMillis;
    @RuntimeFieldMarker
    public String jobToken;
}
