/*
 * Routes thread creation to one of three factory methods chosen by id, so a single ThreadFactory
 * type can serve several executors.
 */
package unnamed;

import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.hwddmp.printer.impl.PrinterDeviceManagerLoader;
import com.hihonor.hwddmp.report.SendMsgDataReport;

import java.util.concurrent.ThreadFactory;

public final class DelegatingThreadFactory implements ThreadFactory {
    public final int id;

    public DelegatingThreadFactory(int id) {
        this.id = id;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // 0 uses newStatusThread, 1 uses newWaitConfigThread, and any other value, negatives
        // included, uses newTimeOutThread.
        switch (this.id) {
            case 0:
                return MopriaPrinterDeviceManager.newStatusThread(runnable);
            case 1:
                return PrinterDeviceManagerLoader.newWaitConfigThread(runnable);
            default:
                return SendMsgDataReport.newTimeOutThread(runnable);
        }
    }
}
