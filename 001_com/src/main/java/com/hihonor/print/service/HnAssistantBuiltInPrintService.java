/*
 * System PrintService that fronts this app's print engine, reached through HnPrintManager. Each
 * discovery session starts and stops engine discovery with its own callback and reports each
 * printer found to the spooler as a system PrinterInfo with converted capabilities. Jobs the
 * system queues are started in the engine unless the engine already holds them, and cancel
 * requests are forwarded by job id. mPrintManager is set in onCreate, before any session or job
 * callback uses it.
 */
package com.hihonor.print.service;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;

import java.util.ArrayList;
import java.util.List;

//内置print系统服务
public class HnAssistantBuiltInPrintService extends PrintService {
    private static final String TAG = "HnAssistantBuiltInPrintService";
    private HnPrintManager mPrintManager;

    @Override
    @Nullable
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession() {
            // Printers found by the print engine are reported to the system print spooler.
            private final HnPrintManager.PrinterDiscoveryCallback mCallback = printerInfo -> {
                // Skips nulls and sessions already destroyed; each printer is reported alone in a
                // one-element list.
                if (printerInfo != null && !isDestroyed()) {
                    List<PrinterInfo> printers = new ArrayList<>();
                    printers.add(toSystemPrinterInfo(printerInfo));
                    addPrinters(printers);
                }
            };

            @Override
            public void onStartPrinterDiscovery(@NonNull List<PrinterId> priorityList) {
                // The priority list is not used; engine discovery starts with this session's
                // callback.
                mPrintManager.startDiscovery(mCallback);
            }

            @Override
            public void onStopPrinterDiscovery() {
                mPrintManager.stopDiscovery(mCallback);
            }

            // Validation and state tracking requests are accepted without action.
            @Override
            public void onValidatePrinters(@NonNull List<PrinterId> printerIds) {

            }

            @Override
            public void onStartPrinterStateTracking(@NonNull PrinterId printerId) {

            }

            @Override
            public void onStopPrinterStateTracking(@NonNull PrinterId printerId) {

            }

            @Override
            public void onDestroy() {
                // Stops discovery again on destroy, so the engine does not keep calling a session
                // the system has dropped.
                mPrintManager.stopDiscovery(mCallback);
            }
        };
    }

    /**
     * The system's view of a print engine printer: same local id, name and capabilities.
     */
    private PrinterInfo toSystemPrinterInfo(HnPrinterInfo printerInfo) {
        // The id is made by this service from the engine's local id, so the spooler routes jobs
        // for this printer back here.
        PrinterId printerId = generatePrinterId(printerInfo.getId().getLocalId());
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, printerInfo.getName(),
                PrinterInfo.STATUS_IDLE).setDescription(printerInfo.getDescription());
        HnPrinterCapabilitiesInfo capabilities = printerInfo.getCapabilities();
        // Capabilities are attached only when there is at least one media size, one resolution and
        // one color mode, which the platform capabilities builder requires; otherwise the printer
        // is reported without capabilities.
        if (capabilities != null && !capabilities.getMediaSizes().isEmpty()
                && !capabilities.getResolutions().isEmpty() && capabilities.getColorModes() != 0) {
            HnPrintAttributes defaults = capabilities.getDefaults();
            PrinterCapabilitiesInfo.Builder capBuilder = new PrinterCapabilitiesInfo.Builder(printerId);
            // The system needs a default of each; without a listed default the first one is taken.
            List<PrintAttributes.MediaSize> mediaSizes = capabilities.getMediaSizes();
            // For example, with sizes [A4, LETTER] and default LETTER the index is 1; a default
            // missing from the list gives -1, which max turns into 0, so A4 becomes the default.
            int defaultMediaSize = Math.max(mediaSizes.indexOf(defaults.getMediaSize()), 0);
            for (int i = 0; i < mediaSizes.size(); i++) {
                capBuilder.addMediaSize(mediaSizes.get(i), i == defaultMediaSize);
            }
            List<PrintAttributes.Resolution> resolutions = capabilities.getResolutions();
            int defaultResolution = Math.max(resolutions.indexOf(defaults.getResolution()), 0);
            for (int i = 0; i < resolutions.size(); i++) {
                capBuilder.addResolution(resolutions.get(i), i == defaultResolution);
            }
            capBuilder.setMinMargins(capabilities.getMinMargins());
            int colorModes = capabilities.getColorModes();
            capBuilder.setColorModes(colorModes,
                    (colorModes & defaults.getColorMode()) != 0 ? defaults.getColorMode() : Integer.lowestOneBit(colorModes));
            int duplexModes = capabilities.getDuplexModes();
            // Duplex modes are set only when the engine lists any, with the same default fallback
            // as color modes.
            if (duplexModes != 0) {
                capBuilder.setDuplexModes(duplexModes, (duplexModes & defaults.getDuplexMode()) != 0
                        ? defaults.getDuplexMode() : Integer.lowestOneBit(duplexModes));
            }
            builder.setCapabilities(capBuilder.build());
        }
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPrintManager = HnPrintManager.getInstance(this);
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        HnPrintJobId hnPrintJobId = new HnPrintJobId(printJob.getId());
        HnPrintJobInfo printJobInfo = mPrintManager.getPrintJob(hnPrintJobId);
        if (printJobInfo != null) {
            // HnPrintManager already has this print job, don't queue it again
            return;
        }
        // Builds the engine's job info from the system job info, using the package manager it is
        // given.
        mPrintManager.startPrintJob(new HnPrintJobInfo(printJob.getInfo(), getPackageManager()));
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        HnPrintJobId hnPrintJobId = new HnPrintJobId(printJob.getId());
        // Cancel is forwarded by id alone, whether or not the engine knows the job.
        mPrintManager.cancelPrintJob(hnPrintJobId);
    }
}
