/*
 * Builds a PrintRequest for a network printer. accepts checks the argument types. create casts
 * printer to PrintSettingsResolver, so a printer that fails accepts makes it throw
 * ClassCastException. create rejects a null printer or settings, an empty file list and copies
 * below 1. It then fills the request from the job input, a new settings instance and the printer's
 * capability responses.
 */
package sellania.printer.canon.job;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.core.JobInput;
import sellania.printer.canon.core.RequestFactory;
import sellania.printer.canon.settings.PrintSettings;
import sellania.printer.canon.settings.PrintSettingsResolver;

public final class PrintRequestFactory implements RequestFactory {

    @Override
    public final boolean accepts(PrinterCapabilities printer, PrintSettings settings) {
        // Both instanceof checks are false for null, so null arguments are never accepted.
        return printer instanceof PrintSettingsResolver && settings instanceof PrintSettings;
    }

    @Override
    public final PrintRequest create(Context context, int driverTaskID, PrinterCapabilities printer, PrintSettings genericSettings, JobInput input) {
        PrintSettings settings = genericSettings;
        List files = input.files;
        PrintSettingsResolver printCaps = (PrintSettingsResolver) printer;
        // Casting null yields null, so this check still catches a null printer after the cast.
        if (printCaps == null || settings == null) throw new IllegalArgumentException("printer and settings cannot be null");
        if (files == null || files.size() == 0) throw new IllegalArgumentException("files must contain at least one file");
        // The copy count later multiplies the file count, so it must be at least 1.
        if (settings.copies <= 0) throw new IllegalArgumentException("Invalid print settings: copies must be larger than 0");

        PrintRequest printRequest = new PrintRequest(context);
        printRequest.progress = 0;
        printRequest.sessionId = printCaps.sessionId;
        printRequest.printerAddress = printCaps.ipAddress;
        printRequest.spooled = false;

        // One page is counted per file, so pageCount equals the file count.
        printRequest.pageCount = files.size();
        // cleanupPending is carried over only when stopRequested is also set.
        if (input.stopRequested) {
            printRequest.stopRequested = true;
            if (input.cleanupPending) {
                printRequest.cleanupPending = true;
            }
        }

        // The request gets its own PrintSettings instance, built from the caller's.
        printRequest.settings = new PrintSettings(settings);
        printRequest.files = files;
        printRequest.printerType = printCaps.status;
        printRequest.jobToken = printCaps.jobToken;
        CLSSCapabilityResponsePrint printCapsResponse = printCaps.capabilityPrint;

        printRequest.hostEnvironment = printCapsResponse.host_environment;
        // binInfo ends as 2 when bin info is settable and 0 otherwise; the intermediate 1 is
        // always replaced.
        printRequest.binInfo = printCaps.capabilityDevice.flg_bininfo_settable ? 2 : 1;
        if (printRequest.binInfo != 2) {
            printRequest.binInfo = 0;
        }

        printRequest.dateSupported = printCapsResponse.support_datetime == 2;
        printRequest.nextPage = printCapsResponse.nextpage;
        printRequest.deviceSideGuide = printCapsResponse.device_side_guide;
        printRequest.dvdPreparation = printCapsResponse.dvd_print_preparation;
        printRequest.mediaDetection = printCapsResponse.media_detection;
        // A null jobToken short-circuits to 65535 without calling hasHostApplication.
        printRequest.hostApplicationIndex = (printRequest.jobToken == null
                || !printCapsResponse.hasHostApplication(0, printRequest.jobToken)) ? 65535 : 0;

        return printRequest;
    }
}
