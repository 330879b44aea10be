/*
 * Runs an SNMP search and a UDP search on the same address as one Searcher. Each search gets a
 * CombinedCallback tagged 1 or 0, and the callback writes its finish code into snmpResult or
 * udpResult under lock. startSearch resets both codes to -1 before starting, so the combined
 * finish is reported only after both new passes end.
 */
package sellania.printer.canon.search;

import android.content.Context;

import jp.co.fenrovex.bsd.ad.sdk.core.search.SnmpSearch;
import sellania.printer.canon.api.SearchListener;
import sellania.printer.canon.api.Searcher;
import sellania.printer.canon.support.PrinterSession;

public final class CompositeSearcher implements Searcher {
    /**
     * Guards snmpResult and udpResult, which the CombinedCallback instances also write.
     */
    public final Object lock;
    public int snmpResult;
    private SnmpSearch snmpSearch;
    private UdpSearcher udpSearcher;
    public int udpResult;
    public CompositeSearcher(Context context) {
        super();
        this.snmpResult = -1;
        this.udpResult = -1;
        this.lock = new Object();
        final String broadcastAddress = PrinterSession.getBroadcastAddress(context);
        this.snmpSearch = new SnmpSearch(broadcastAddress);
        this.udpSearcher = new UdpSearcher(broadcastAddress);
    }
    
    @Override
    public int startSearch(final SearchListener searchListener) {
        int result;

        synchronized (this.lock) {
            // Returns -1 without touching the codes while either search is still running from an
            // earlier start.
            if (this.snmpSearch.isWorking() || this.udpSearcher.isSearching()) {
                return -1;
            }
            this.udpResult = -1;
            this.snmpResult = -1;
        }
        result = this.snmpSearch.startSearch(new CombinedCallback(this, searchListener, 1));
        if (result != 0) {
            // A non-zero start result from either search is not returned; it is thrown as a
            // RuntimeException.
            throw new RuntimeException();
        }
        result = this.udpSearcher.startSearch(new CombinedCallback(this, searchListener, 0));
        if (result != 0) {
            throw new RuntimeException();
        }
        result = 0;

        return result;
    }
    
    @Override
    public int stopSearch() {
        synchronized (this.lock) {
            this.snmpSearch.stopSearch();
            // For the UDP search this only sets a flag; its thread reports the finish code later.
            this.udpSearcher.stopSearch();
        }
        return 0;
    }

    public CompositeSearcher(final String address) {
        super();
        this.snmpResult = -1;
        this.udpResult = -1;
        this.lock = new Object();
        this.snmpSearch = new SnmpSearch(address);
        this.udpSearcher = new UdpSearcher(address);
    }

}
