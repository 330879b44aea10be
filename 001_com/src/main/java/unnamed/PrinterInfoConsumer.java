/*
 * Forwards each printer info it receives to a static helper on the printer device activity,
 * together with the activity and a printer list.
 */
package unnamed;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.printer.PrinterDeviceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class PrinterInfoConsumer implements Consumer {
    public final PrinterDeviceActivity activity;
    public final List printers;

    public PrinterInfoConsumer(PrinterDeviceActivity printerDeviceActivity, ArrayList printers) {
        this.activity = printerDeviceActivity;
        this.printers = printers;
    }

    @Override
    public final void accept(Object printerInfo) {
        // Items that are not HnPrinterInfo throw ClassCastException here, before the helper is
        // called.
        PrinterDeviceActivity.addPrinterInfoToList(this.activity, this.printers, (HnPrinterInfo) printerInfo);
    }
}
