/*
 * Pairs the resolver, whose hosts FilterListener matches against, with the one-slot array that
 * IpResolver.resolve polls for the found printer.
 */
package sellania.printer.canon.search;

import sellania.printer.canon.device.Printer;

public final class ResultHolder implements SearchHolder {
    public final IpResolver resolver;
    public final Printer[] resultHolder;
    
    public ResultHolder(final IpResolver resolver, final Printer[] resultHolder) {
        super();
        this.resolver = resolver;
        this.resultHolder = resultHolder;
    }
}
