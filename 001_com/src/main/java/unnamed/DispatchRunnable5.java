/*
 * Runnable that carries a target, a boolean flag and a kind. run uses kind to choose which static
 * method on the target's class receives the flag.
 */
package unnamed;

import com.hihonor.print.scan.HonorScannerActivity;
import com.hihonor.print.ui.printer.LocalPrinterAddActivity;

public final class DispatchRunnable5 implements Runnable {
    public final boolean flag;
    public final Object target;
    public final int kind;

    public DispatchRunnable5(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Kind 1 saves the scanner activity's job with flag. Kind 0 does nothing. Every other kind
        // casts target to LocalPrinterAddActivity.
        switch (kind) {
            case 0:
                // The camera control's library-private step: the library runs it itself, nothing to do here.
                return;
            case 1:
                HonorScannerActivity.saveScanJob((HonorScannerActivity) target, flag);
                return;
            default:
                LocalPrinterAddActivity.dispatchScanServiceChange((LocalPrinterAddActivity) target,
                        flag);
        }
    }
}
