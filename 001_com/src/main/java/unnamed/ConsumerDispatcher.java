package unnamed;

import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.nearbyprint.util.HnLog;

import java.util.function.Consumer;

public final class ConsumerDispatcher implements Consumer {
    public final int kind;
    public final Consumer delegate;

    public ConsumerDispatcher(int i, Consumer consumer) {
        this.kind = i;
        this.delegate = consumer;
    }

    /**
     * Kind 0 hands the page state to the printer manager with the delegate; every other kind
     * expects an Integer, logs it and forwards it.
     */
    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                MopriaPrinterDeviceManager.onJobPageState(this.delegate, (JobPageState) obj);
                return;
            default:
                Integer num = (Integer) obj;
                HnLog.debug("ScanJob", "Cancel scan job task finished");
                this.delegate.accept(num);
                return;
        }
    }
}
