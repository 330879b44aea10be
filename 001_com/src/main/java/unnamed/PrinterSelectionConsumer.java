/*
 * Carries a share service, a printer name and a local flag inside a Consumer. Each discovered
 * printer it receives is passed, together with those values, to the share service's connect
 * handler. The argument must be a DiscoveredPrinter, because accept casts it.
 */
package unnamed;

import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.service.share.HnPrintShareService;

import java.util.function.Consumer;

public final class PrinterSelectionConsumer implements Consumer {
    public final HnPrintShareService shareService;
    public final String printerName;
    public final boolean local;

    public PrinterSelectionConsumer(HnPrintShareService shareService, String printerName, boolean local) {
        this.shareService = shareService;
        this.printerName = printerName;
        this.local = local;
    }

    @Override
    public final void accept(Object discoveredPrinter) {
        DiscoveredPrinter printer = (DiscoveredPrinter) discoveredPrinter;
        HnPrintShareService.handleConnectDiscoveredPrinter(shareService, printerName, printer, this.local);
    }
}
