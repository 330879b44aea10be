/*
 * Runs the preview's print path against a printer found on the network, using the add-printer
 * test's application, which has discovery. A loopback server socket gives the announced printer a
 * real port, and the first printer discovered is saved locally and made the default through a
 * user-select suggestion. Two shared pictures then open the preview, which is polled until print
 * is enabled. Pressing print is polled until the engine lists a job, and the job's first print
 * file must be a two-page PDF.
 */
package com.hihonor.print.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.device.DefaultPrinterSuggestion;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.printer.LocalPrinterAddActivityTest;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivityTest;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterAddActivityTest.AppWithDiscovery.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPreviewPrinterFoundTest {
    /**
     * S2 print: the saved default printer, found on the network by the engine's monitoring (mDNS, then the
     * printer's own answer), enables "print"; the press turns the two pictures into the job's two-page PDF
     * (the platform's PDF writer is stubs.pdf.ShadowPdfDocument) and hands the job to the engine.
     */
    @Test
    public void savedPrinterFoundOnTheNetworkEnablesPrintAndPrintHandsTheJobToTheEngine() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the announcement below
        // advertises for the printer.
        ServerSocket port = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Consent is agreed through the home screen test's helper before any screen starts.
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        HonorPrintApplication app = (HonorPrintApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the printer the add-printer search found (S9) is saved as the default one
        List<HnPrinterInfo> found = new ArrayList<>();
        // found::add collects each printer that discovery reports. The loop waits up to 30
        // settles, about 30 real seconds, and found.get(0) throws if nothing arrived.
        app.getHnPrintManager().startDiscovery(found::add);
        LocalPrinterAddActivityTest.announcePrinter(app, "Office Printer", port.getLocalPort());
        for (int i = 0; i < 30 && found.isEmpty(); i++) {
            PrintPreviewActivityTest.settle();
        }
        // Discovery is stopped with a null callback once a printer is in hand.
        app.getHnPrintManager().stopDiscovery(null);
        // The printer is saved with false as the second argument. The suggestion then marks it as
        // the user's choice, stamped with the current time.
        app.getLocalDeviceManager().addLocalPrinter(found.get(0), false);
        app.getLocalDeviceManager().sendDefaultPrinterSuggestion(new DefaultPrinterSuggestion.Builder()
                .setPrinterId(found.get(0).getId()).setTime(System.currentTimeMillis())
                .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT).build());

        // Two PNGs with different names are shared in one send, so the job's PDF is expected to
        // have one page per picture.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        PrintPreviewActivityTest.picture(app, "one.png"), PrintPreviewActivityTest.picture(app, "two.png"))));
        PrintPreviewActivity activity = Robolectric.buildActivity(PrintPreviewActivity.class, send).setup().get();
        View print = activity.findViewById(com.hihonor.print.service.R.id.preview_button);
        // Print starts disabled. Up to 30 settles are allowed for the default printer to be found
        // and the button to be enabled.
        for (int i = 0; i < 30 && !print.isEnabled(); i++) {
            PrintPreviewActivityTest.settle();
        }
        assertTrue(print.isEnabled());

        print.performClick();
        // Building the job includes rendering its PDF, so the engine's job list is polled the same
        // way.
        for (int i = 0; i < 30 && app.getHnPrintManager().getAllPrintJobList().isEmpty(); i++) {
            PrintPreviewActivityTest.settle();
        }
        HnPrintJobInfo job = app.getHnPrintManager().getAllPrintJobList().get(0);
        // The job's first print file URI is a file path, so PDFBox opens it directly.
        try (PDDocument pdf = Loader.loadPDF(new File(job.getPrintFileUris().get(0).getPath()))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
        port.close();
    }
}
