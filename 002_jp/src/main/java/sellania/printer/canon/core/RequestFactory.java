package sellania.printer.canon.core;

import android.content.Context;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.job.PrintRequest;
import sellania.printer.canon.settings.PrintSettings;

/**
 * Makes the print request for a printer and settings it accepts.
 */
public interface RequestFactory {
    boolean accepts(PrinterCapabilities printer, PrintSettings settings);

    PrintRequest create(Context context, int driverTaskID, PrinterCapabilities printer, PrintSettings settings, JobInput input);
}
