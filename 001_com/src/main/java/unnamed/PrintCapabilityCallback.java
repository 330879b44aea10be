/*
 * Adapts MopriaPrinterDeviceManager.onPrintCapability to a Consumer. The five values fixed at
 * construction are kept, and each capabilities object later given to accept is passed to the
 * handler as its sixth argument. One instance can therefore serve wherever a Consumer of
 * LocalPrinterCapabilities is expected.
 */
package unnamed;

import com.android.bips.jni.LocalPrinterCapabilities;
import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Hands a printer's print capabilities to the Mopria device manager's connect step.
 */
public final class PrintCapabilityCallback implements Consumer<LocalPrinterCapabilities> {
    private final MopriaPrinterDeviceManager manager;
    /**
     * Shared counter handed on to the manager's static handler; this class only holds it and never
     * reads or changes it.
     */
    private final AtomicInteger countDownAndUp;
    private final ConnectionCallback callback;
    private final String id;
    private final PrinterDevice device;

    public PrintCapabilityCallback(MopriaPrinterDeviceManager manager, AtomicInteger countDownAndUp,
            ConnectionCallback callback, String id, PrinterDevice device) {
        this.manager = manager;
        this.countDownAndUp = countDownAndUp;
        this.callback = callback;
        this.id = id;
        this.device = device;
    }

    @Override
    public void accept(LocalPrinterCapabilities capabilities) {
        MopriaPrinterDeviceManager.onPrintCapability(manager, countDownAndUp, callback, id, device, capabilities);
    }
}
