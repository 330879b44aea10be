/*
 * Passes each accept call on to one of two static handlers, chosen by the kind code. Kind 0 calls
 * MLinkCoapDeviceKeepalive.forwardCleanMLinkCoap with the target, a String and an Integer. Any
 * other kind calls HnPrintShareService.dispatchPrinterOffline with the target, a binder and a
 * callback. The casts are not checked, so pairing a kind with the wrong target or argument types
 * throws ClassCastException when accept runs.
 */
package unnamed;

import android.os.IBinder;

import com.hihonor.hwddmp.discover.MLinkCoapDeviceKeepalive;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.share.HnPrintShareService;

import java.util.function.BiConsumer;

public final class BiConsumerDispatcher implements BiConsumer {
    public final int kind;
    public final Object target;

    public BiConsumerDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                MLinkCoapDeviceKeepalive.forwardCleanMLinkCoap((MLinkCoapDeviceKeepalive) this.target, (String) first, (Integer) second);
                return;
            }
            default: {
                HnPrintShareService.dispatchPrinterOffline((HnPrinterInfo) this.target, (IBinder) first, (IHnPrinterSelfFoundCallback) second);
                return;
            }
        }

    }
}
