/*
 * Captures the connect state of one device so that an asynchronous capabilities result can be
 * routed back to a static handler; each accept call passes the four fields unchanged, along with
 * the capabilities.
 */
package unnamed;

import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.nearbyprint.scan.ScannerCapabilities;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Hands a scanner's capabilities to the Mopria device manager's connect step.
 */
public final class CapabilitiesCallback implements Consumer<ScannerCapabilities> {
    /**
     * Shared with the code that created this callback; this class never reads or changes it, and
     * only passes the same instance on.
     */
    private final AtomicInteger countDownAndUp;
    private final ConnectionCallback callback;
    private final PrinterDevice device;
    private final ScannerClient scanner;

    public CapabilitiesCallback(AtomicInteger countDownAndUp, ConnectionCallback callback, PrinterDevice device,
            ScannerClient scanner) {
        this.countDownAndUp = countDownAndUp;
        this.callback = callback;
        this.device = device;
        this.scanner = scanner;
    }

    @Override
    public void accept(ScannerCapabilities capabilities) {
        MopriaPrinterDeviceManager.onScanCapability(countDownAndUp, callback, device, scanner, capabilities);
    }
}
