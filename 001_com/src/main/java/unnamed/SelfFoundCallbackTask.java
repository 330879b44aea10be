/*
 * Wraps registering or unregistering a printer self-found callback on the print share service as a
 * Runnable, so the change can be posted to run later.
 */
package unnamed;

import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.share.HnPrintShareService;

public final class SelfFoundCallbackTask implements Runnable {
    public final int action;
    public final HnPrintShareService.PrintShareServiceImpl service;
    public final IHnPrinterSelfFoundCallback callback;

    public SelfFoundCallbackTask(HnPrintShareService.PrintShareServiceImpl service, IHnPrinterSelfFoundCallback callback, int action) {
        this.action = action;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void run() {
        IHnPrinterSelfFoundCallback iHnPrinterSelfFoundCallback = this.callback;
        HnPrintShareService.PrintShareServiceImpl printShareServiceImpl = this.service;
        // Only action 0 adds the callback. Any other value, such as 1, removes it, so callers must
        // pass 0 exactly to register.
        switch (this.action) {
            case 0:
                HnPrintShareService.PrintShareServiceImpl.addPrinterSelfFoundCallback(printShareServiceImpl, iHnPrinterSelfFoundCallback);
                return;
            default:
                HnPrintShareService.PrintShareServiceImpl.removePrinterSelfFoundCallback(printShareServiceImpl, iHnPrinterSelfFoundCallback);
                return;
        }
    }
}
