/*
 * Adapts two MopriaPrinterDeviceManager callbacks to one Consumer. The constructor used fixes
 * kind, and accept passes the stored objects plus the incoming value to the matching static
 * handler.
 */
package unnamed;

import android.content.Intent;

import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.DeviceStatus;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class PrinterDispatchConsumer implements Consumer {
    /**
     * 0 for the DeviceStatus constructor and 1 for the manager constructor; accept treats any
     * value other than 0 as 1.
     */
    public final int kind;

    public final Object target;

    public final Consumer callback;

    public final Object extra;

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                // The incoming value must be a ScannerState here and an Intent in the other
                // branch, or the cast throws.
                MopriaPrinterDeviceManager.onScannerState(((DeviceStatus) target),
                        ((AtomicInteger) extra), callback, ((ScannerState) value));
                break;
            default:
                MopriaPrinterDeviceManager.onScanIntent(((MopriaPrinterDeviceManager) target),
                        callback, ((ScanJob) extra), ((Intent) value));
                break;
        }
    }

    public PrinterDispatchConsumer(DeviceStatus deviceStatus, AtomicInteger atomicInteger,
            Consumer consumer) {
        kind = 0;
        target = deviceStatus;
        extra = atomicInteger;
        callback = consumer;
    }

    /**
     * Parameter order differs from the field order: the consumer comes before the scan job.
     */
    public PrinterDispatchConsumer(MopriaPrinterDeviceManager mopriaPrinterDeviceManager,
            Consumer consumer, ScanJob scanJob) {
        kind = 1;
        target = mopriaPrinterDeviceManager;
        callback = consumer;
        extra = scanJob;
    }
}
