/*
 * Runnable carrying an int, an owner and one extra payload, with kind choosing among three static
 * handlers. The payload field holds a different type per kind: a Completer for 0, a String for 1,
 * and a PrinterShareProfile.ConnectDevice for any other kind.
 */
package unnamed;

import androidx.camera.camera2.internal.ExposureControl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.hihonor.print.RemotePrintShareService;
import com.hihonor.print.service.share.DeviceManagerCommunicator;
import com.hihonor.print.service.share.PrinterShareProfile;

public final class DispatchRunnable6 implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;
    public final Object completer;

    /**
     * Argument order is index, kind, owner, payload, which differs from the field order; swapping
     * the two ints silently picks another branch.
     */
    public DispatchRunnable6(int index, int kind, Object owner, Object completer) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.completer = completer;
    }

    @Override
    public final void run() {
        int i = this.index;
        Object completer = this.completer;
        Object owner = this.owner;
        switch (this.kind) {
            case 0:
                // Passes the int, owner and completer to ExposureControl.b.
                ExposureControl.b(i, (ExposureControl) owner, (CallbackToFutureAdapter.Completer) completer);
                return;
            case 1:
                RemotePrintShareService.dispatchHandleSetPrinterConnectStatus(i, (RemotePrintShareService) owner, (String) completer);
                return;
            default:
                // This handler takes owner first and the int second, unlike the other two
                // branches.
                DeviceManagerCommunicator.runUpdateConnectedDevListProperty((DeviceManagerCommunicator) owner, i, (PrinterShareProfile.ConnectDevice) completer);
                return;
        }
    }

    /**
     * Fixes kind to 0 for ExposureControl callers, so the payload must be a Completer.
     */
    public DispatchRunnable6(int index, ExposureControl exposureControl, CallbackToFutureAdapter.Completer completer) {
        this.kind = 0;
        this.owner = exposureControl;
        this.completer = completer;
        this.index = index;
    }
}
