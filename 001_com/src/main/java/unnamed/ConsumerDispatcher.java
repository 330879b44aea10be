/*
 * Consumer adapter whose behaviour depends on kind. Kind 0 forwards the delegate and the value, as
 * a JobPageState, to MopriaPrinterDeviceManager.onJobPageState.
 */
package unnamed;

import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.nearbyprint.util.HnLog;

import java.util.function.Consumer;

public final class ConsumerDispatcher implements Consumer {
    public final int kind;
    public final Consumer delegate;

    public ConsumerDispatcher(int kind, Consumer delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                MopriaPrinterDeviceManager.onJobPageState(this.delegate, (JobPageState) value);
                return;
            default:
                // Any other kind expects an Integer, logs that the scan cancel finished and passes
                // the Integer to the delegate; a non-Integer throws ClassCastException.
                Integer num = (Integer) value;
                HnLog.debug("ScanJob", "Cancel scan job task finished");
                this.delegate.accept(num);
                return;
        }
    }
}
