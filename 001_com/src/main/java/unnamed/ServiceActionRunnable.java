/*
 * Defers one of four RemotePrintService actions to a later thread or handler. Kind 0 stops
 * discovery and monitoring, 1 destroys, 2 stops printer discovery, and any other value checks
 * whether the service is bound.
 */
package unnamed;

import com.hihonor.print.RemotePrintService;

public final class ServiceActionRunnable implements Runnable {
    public final int kind;
    public final RemotePrintService service;

    public ServiceActionRunnable(RemotePrintService remotePrintService, int kind) {
        this.kind = kind;
        this.service = remotePrintService;
    }

    @Override
    public final void run() {
        // Read once so the chosen static handler gets the same service reference.
        RemotePrintService remotePrintService = this.service;
        switch (this.kind) {
            case 0:
                RemotePrintService.runStopDiscoveryAndStopMonitoring(remotePrintService);
                return;
            case 1:
                RemotePrintService.runDestroy(remotePrintService);
                return;
            case 2:
                RemotePrintService.runStopPrinterDiscovery(remotePrintService);
                return;
            default:
                RemotePrintService.runCheckServiceBound(remotePrintService);
                return;
        }
    }
}
