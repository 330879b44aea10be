/*
 * Merges two concurrent searches into one listener. Each found printer is passed straight through.
 * Each search's finish code is stored in the shared CompositeSearcher under its lock, and one
 * combined code is reported only after both codes are set.
 */
package sellania.printer.canon.search;

import sellania.printer.canon.api.SearchListener;
import sellania.printer.canon.capability.PrinterCapabilities;

public final class CombinedCallback implements SearchListener {
    private CompositeSearcher search;
    /**
     * 1 marks the SNMP search and 0 the UDP search; any other value makes onFinished throw.
     */
    private int sourceIndex;
    private SearchListener listener;
    
    public CombinedCallback(final CompositeSearcher search, final SearchListener listener, final int sourceIndex) {
        super();
        this.search = search;
        this.listener = listener;
        this.sourceIndex = sourceIndex;
    }
    
    @Override
    public void onFound(final PrinterCapabilities printerCapabilities) {
        // Nothing here removes duplicates, so a printer that answers both searches is reported
        // twice.
        this.listener.onFound(printerCapabilities);
    }
    
    // Reports once both searches have finished: canceled (1) before failed (2) before completed (0).
    @Override
    public void onFinished(final int sourceResult) {
        int result;
        synchronized (this.search.lock) {
            result = 1;
            if (this.sourceIndex == 1) {
                this.search.snmpResult = sourceResult;
            }
            else {
                if (this.sourceIndex != 0) {
                    throw new IllegalArgumentException();
                }
                this.search.udpResult = sourceResult;
            }
            final int snmpResult = this.search.snmpResult;
            final int udpResult = this.search.udpResult;
            // -1 means a search has not finished yet. Example: SNMP reports 0 while UDP is still
            // -1, so nothing is sent. When UDP then reports 2, neither code is 1 and one code is
            // 2, so 2 is reported.
            if (snmpResult == -1 || udpResult == -1) {
                result = -1;
            }
            else if (snmpResult != 1 && udpResult != 1) {
                if (snmpResult != 2 && udpResult != 2) {
                    result = 0;
                }
                else {
                    result = 2;
                }
            }
        }
        if (result != -1) {
            this.listener.onFinished(result);
        }
    }
}
