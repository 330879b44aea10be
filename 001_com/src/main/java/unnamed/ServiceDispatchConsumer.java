/*
 * BiConsumer whose kind picks where each pair goes. Kind 0 passes the target with a Long and a
 * String to SheerChannelManager.handleChannelEntry. Any other kind passes the target with a binder
 * and a callback to HnPrintShareService.notifyPrinterFound.
 */
package unnamed;

import android.os.IBinder;

import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.share.HnPrintShareService;

import java.util.function.BiConsumer;

public final class ServiceDispatchConsumer implements BiConsumer {
    public final int kind;
    public final Object target;

    public ServiceDispatchConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object first, Object second) {
        Object target = this.target;
        // The target must be a SheerChannelManager for kind 0 and an HnPrinterInfo otherwise, or
        // the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                SheerChannelManager.handleChannelEntry((SheerChannelManager) target, (Long) first, (String) second);
                return;
            default:
                HnPrintShareService.notifyPrinterFound((HnPrinterInfo) target, (IBinder) first, (IHnPrinterSelfFoundCallback) second);
                return;
        }
    }
}
