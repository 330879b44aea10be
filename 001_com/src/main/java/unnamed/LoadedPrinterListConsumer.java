package unnamed;

import com.hihonor.hwddmp.printer.PrinterServiceCore;
import com.hihonor.hwddmp.printer.callback.CustomJobCallback;

import java.util.function.Consumer;

/**
 * Hands the custom jobs that a printer plug-in lists to the printer service client (kind 1).
 */
public final class LoadedPrinterListConsumer implements Consumer<String> {
    private final int kind;
    private final CustomJobCallback callback;

    public LoadedPrinterListConsumer(int kind, CustomJobCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void accept(String jobs) {
        if (kind != 1) {
            throw new IllegalStateException("unknown kind " + kind);
        }
        PrinterServiceCore.notifyCustomJobs(callback, jobs);
    }
}
