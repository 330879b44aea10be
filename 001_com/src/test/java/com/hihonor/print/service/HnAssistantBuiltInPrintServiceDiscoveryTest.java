/*
 * Binds the built-in print service with the PrintService action, as the spooler does, and attaches
 * a fake spooler client. It opens a discovery session and starts discovery. It then announces an
 * IPP service that points at a loopback socket and polls until the client receives a printer. The
 * test expects that printer's name and a printer id owned by this service. The test thread reads
 * the list that onPrintersAdded fills, and polling ends as soon as the list is non-empty.
 */
package com.hihonor.print.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.hihonor.print.HnPrintManager;
import com.hihonor.print.scan.HonorScannerActivityScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's print spooler opens a discovery session of the built-in print service; an IPP printer that
 * Android's network service discovery finds on this machine goes through the nearby discovery, its verification
 * and capabilities into the print engine, and the session reports it to the spooler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HonorScannerActivityScanTest.NearbyApp.class)
public class HnAssistantBuiltInPrintServiceDiscoveryTest {
    @Test
    public void printerFoundOnTheNetworkIsReportedToTheSpooler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HnPrintManager.getInstance(app).setNearbyLinkClientTag();
        // The explicit component plus the PrintService action is the bind the service must accept.
        Intent spoolerBind = new Intent(PrintService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, HnAssistantBuiltInPrintService.class));
        IPrintService printService = IPrintService.Stub.asInterface(Robolectric.buildService(
                HnAssistantBuiltInPrintService.class, spoolerBind).create().get().onBind(spoolerBind));
        SpoolerClient spooler = new SpoolerClient();
        printService.setClient(spooler);
        printService.createPrinterDiscoverySession();
        // An empty list gives discovery no priority printer ids.
        printService.startPrinterDiscovery(new ArrayList<>());

        // Port 0 takes any free port and the loopback address keeps the announced printer on this
        // machine; the test never calls accept.
        try (ServerSocket printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The arguments are the service type, the socket's port and the TXT entry
            // rp=ipp/print, the resource path of the printer's IPP URI.
            HonorScannerActivityScanTest.announce(app, "_ipps._tcp", printer.getLocalPort(), "rp", "ipp/print");
            // Each round advances the main looper by 100 ms and also lets 50 ms of real time pass;
            // after 100 rounds the get(0) below fails with an IndexOutOfBoundsException.
            for (int i = 0; i < 100 && spooler.printers.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        }
        assertEquals("Office Printer", spooler.printers.get(0).getName());
        // A PrinterId's service name is the component that reported it, so the printer must come
        // from this service.
        assertEquals(new ComponentName(app, HnAssistantBuiltInPrintService.class),
                spooler.printers.get(0).getId().getServiceName());
    }

    /**
     * The spooler's side of the binder: it keeps the printers the session reports.
     */
    private static final class SpoolerClient extends IPrintServiceClient.Stub {
        /**
         * Only onPrintersAdded fills this list; removals are ignored, so a printer once reported
         * stays in it.
         */
        final List<PrinterInfo> printers = new ArrayList<>();

        /**
         * No job is queued in this test, so the job queries return nothing and the state and tag
         * setters report failure.
         */
        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            return new ArrayList<>();
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
            return null;
        }

        @Override
        public boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
            return false;
        }

        @Override
        public boolean setPrintJobTag(PrintJobId printJobId, String tag) {
            return false;
        }

        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
        }

        @Override
        public void setProgress(PrintJobId printJobId, float progress) {
        }

        @Override
        public void setStatus(PrintJobId printJobId, CharSequence status) {
        }

        @Override
        public void setStatusRes(PrintJobId printJobId, int status, CharSequence appPackageName) {
        }

        /**
         * getList() returns a raw list, which is why the unchecked warning is suppressed.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onPrintersAdded(ParceledListSlice added) {
            printers.addAll(added.getList());
        }

        @Override
        public void onPrintersRemoved(ParceledListSlice printerIds) {
        }

        @Override
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    }
}
