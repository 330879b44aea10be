/*
 * Filters the printers reported by one SearchTarget's searcher during IP resolution. A match is
 * stored in the result slot that IpResolver.resolve polls. When the search ends, the target is
 * marked as not started so that SearchLoop restarts it.
 */
package sellania.printer.canon.search;

import java.util.Locale;

import sellania.printer.canon.api.SearchListener;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.support.Logger;

public final class FilterListener implements SearchListener {
    private SearchTarget target;
    private SearchHolder callback;
    
    public FilterListener(final SearchTarget target, final SearchHolder callback) {
        super();
        this.target = target;
        this.callback = callback;
    }
    
    @Override
    public final void onFound(final PrinterCapabilities printerCapabilities) {
        final ResultHolder holder = (ResultHolder) this.callback;
        final String macAddress = printerCapabilities.macAddress;
        if (macAddress == null) {
            Logger.error("");
            return;
        }
        // Only the found address is lowered, so hosts entries must already be lower case to match.
        // A later match overwrites an earlier one.
        if (holder.resolver.hosts.contains(macAddress.toLowerCase(Locale.ENGLISH))) {
            holder.resultHolder[0] = printerCapabilities;
        }
    }
    
    @Override
    public final void onFinished(final int result) {
        synchronized (this.target) {
            this.target.started = false;
        }
    }
}
