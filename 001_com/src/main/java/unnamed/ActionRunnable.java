/*
 * Packs a target, an argument and a flag into a Runnable so that one of three static calls can run
 * later, picked by kind when run is invoked.
 */
package unnamed;

import android.content.Context;

import com.hihonor.print.config.CloudConfigManager;
import com.hihonor.print.service.share.HnPrintShareService;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final boolean flag;

    public ActionRunnable(Object target, Object argument, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        boolean flag = this.flag;
        Object argument = this.argument;
        Object target = this.target;
        // Kind 0 needs a CloudConfigManager target and a Context argument, and kind 1 needs an
        // HnPrintShareService and a String. Any other kind, such as 2, needs a
        // PrintShareServiceImpl and a String. A wrong type throws ClassCastException at the cast.
        switch (kind) {
            case 0:
                CloudConfigManager.initNetworkEnableList((CloudConfigManager) target, (Context) argument, flag);
                return;
            case 1:
                HnPrintShareService.connectPrinterToCtrlCenter((HnPrintShareService) target, (String) argument, flag);
                return;
            default:
                HnPrintShareService.PrintShareServiceImpl.onReceivePrinterConnectedTask((HnPrintShareService.PrintShareServiceImpl) target, (String) argument, flag);
                return;
        }
    }
}
