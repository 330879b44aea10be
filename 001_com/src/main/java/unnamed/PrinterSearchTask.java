/*
 * Wraps one start or stop request for self-found printers as a Runnable, so it can be run later or
 * on another thread. The service and callback are fixed when the task is built, and the kind picks
 * which static service method receives them.
 */
package unnamed;

import com.hihonor.print.service.IHnRequestSelfFoundPrintersCallback;
import com.hihonor.print.service.share.HnPrintShareService;

public final class PrinterSearchTask implements Runnable {
    public final int kind;
    public final HnPrintShareService.PrintShareServiceImpl service;
    public final IHnRequestSelfFoundPrintersCallback callback;

    public PrinterSearchTask(HnPrintShareService.PrintShareServiceImpl service, IHnRequestSelfFoundPrintersCallback callback, int kind) {
        this.kind = kind;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void run() {
        IHnRequestSelfFoundPrintersCallback iHnRequestSelfFoundPrintersCallback = this.callback;
        HnPrintShareService.PrintShareServiceImpl printShareServiceImpl = this.service;
        // Only kind 0 starts the request. Every other value stops it; kind 1 and kind 7 both call
        // stopRequestSelfFoundPrinters with the same service and callback.
        switch (this.kind) {
            case 0:
                HnPrintShareService.PrintShareServiceImpl.startRequestSelfFoundPrinters(printShareServiceImpl, iHnRequestSelfFoundPrintersCallback);
                return;
            default:
                HnPrintShareService.PrintShareServiceImpl.stopRequestSelfFoundPrinters(printShareServiceImpl, iHnRequestSelfFoundPrintersCallback);
                return;
        }
    }
}
