/*
 * Packs a target, an argument, a boolean and a task type into one Runnable, so a single class can
 * carry two kinds of deferred static calls. run picks the call by type and casts target and
 * argument to that call's parameter types.
 */
package unnamed;

import android.content.Context;

import com.hihonor.print.RemotePrintShareService;
import com.hihonor.print.config.CloudConfigManager;

public final class ServiceTaskRunnable implements Runnable {
    public final int taskType;
    public final Object target;
    public final Object argument;
    public final boolean flag;

    public ServiceTaskRunnable(Object target, Object argument, boolean flag, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
        this.flag = flag;
    }

    @Override
    public final void run() {
        boolean flag = this.flag;
        Object argument = this.argument;
        Object target = this.target;
        // Only type 0 reaches the print-share dispatch. Any other value, such as 1 or -5, falls to
        // the default, where target and argument must be a CloudConfigManager and a Context or the
        // casts throw ClassCastException.
        switch (this.taskType) {
            case 0:
                RemotePrintShareService.dispatchOnReceivePrinterConnected((RemotePrintShareService) target,
                        (String) argument, flag);
                return;
            default:
                CloudConfigManager.initPrinterIppList((CloudConfigManager) target, (Context) argument, flag);
        }
    }
}
