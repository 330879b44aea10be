/*
 * Defers registering or unregistering a self-found printer callback on a RemotePrintShareService:
 * opcode 0 registers it, and any other value unregisters it.
 */
package unnamed;

import com.hihonor.print.RemotePrintShareService;
import com.hihonor.print.service.IHnPrinterSelfFoundCallback;

public final class ServiceRunnable implements Runnable {
    public final int opcode;
    public final RemotePrintShareService service;
    public final IHnPrinterSelfFoundCallback callback;

    public ServiceRunnable(RemotePrintShareService service, IHnPrinterSelfFoundCallback callback, int opcode) {
        this.opcode = opcode;
        this.service = service;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        IHnPrinterSelfFoundCallback callback = this.callback;
        RemotePrintShareService service = this.service;
        // Service and callback are passed to the static helper exactly as given to the
        // constructor, nulls included.
        switch (this.opcode) {
            case 0:
                RemotePrintShareService.dispatchHandleRegisterSelfFoundListener(service, callback);
                return;
            default:
                RemotePrintShareService.dispatchUnregisterSelfFoundListener(service, callback);
                return;
        }
    }
}
