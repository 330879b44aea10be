/*
 * Defers one of three RemotePrintService commands. Kind 0 starts printer discovery, 1 stops the
 * printer monitor, and any other value cancels the printer device config.
 */
package unnamed;

import com.hihonor.print.RemotePrintService;

public final class ServiceCommandRunnable implements Runnable {
    public final int kind;
    public final RemotePrintService service;

    public ServiceCommandRunnable(RemotePrintService remotePrintService, int kind) {
        this.kind = kind;
        this.service = remotePrintService;
    }

    @Override
    public final void run() {
        // Read once so the chosen handler receives the stored service.
        RemotePrintService remotePrintService = this.service;
        switch (this.kind) {
            case 0:
                RemotePrintService.runStartPrinterDiscovery(remotePrintService);
                return;
            case 1:
                RemotePrintService.runStopPrinterMonitor(remotePrintService);
                return;
            default:
                RemotePrintService.runCancelPrinterDeviceConfig(remotePrintService);
                return;
        }
    }
}
