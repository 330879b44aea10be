package com.hihonor.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.hihonor.hwddmp.printer.PrinterServiceJobTest;
import com.hihonor.print.service.PluginPrinterApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.printer.StandInPrinter;

/**
 * A caller prints through HnPrintManager; the job reaches the print engine (HnPrintService, bound by
 * RemotePrintService), which finds its printer (the plug-in's stand-in printer) and hands the job to the printer
 * service, and the caller writes the document into the printer service's pipe: the printer is sent both pages and
 * the job's states come back to the caller's job callback. A job whose printer is not near ends at the cancel.
 */
@RunWith(PrinterServiceJobTest.AppRunner.class)
@Config(application = PluginPrinterApp.class, shadows = PrinterServiceJobTest.ShadowPipe.class)
public class HnPrintManagerTest {
    @Test
    public void printedJobReachesThePrinterAndReportsItsStates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StandInPrinter printer = PluginPrinterApp.startPrinter(app)) {
            HnPrintManager manager = HnPrintManager.getInstance(app);
            Map<HnPrintJobId, List<Integer>> states = new ConcurrentHashMap<>();
            manager.registerPrintJobUpdateListener(info ->
                    states.computeIfAbsent(info.getId(), id -> new ArrayList<>()).add(info.getState()));

            HnPrintJobInfo job = PluginPrinterApp.job(PluginPrinterApp.SERIAL);
            job.setPrintFileUris(List.of(Uri.fromFile(PluginPrinterApp.twoPages(app))));
            job.setPrintFileType(0);
            manager.startPrintJob(job);
            PluginPrinterApp.await(() -> states.getOrDefault(job.getId(), List.of()).stream().anyMatch(state -> state >= 5));
            // queued (2), started (3), its progress, completed (5) once the printer was sent both pages
            List<Integer> printed = states.get(job.getId());
            assertEquals(List.of(2, 3), printed.subList(0, 2));
            assertEquals(Integer.valueOf(5), printed.get(printed.size() - 1));
            assertEquals(2, PluginPrinterApp.pagesPrinted(printer));
            assertFalse(manager.hasActivePrintJobs());

            HnPrintJobInfo away = PluginPrinterApp.job("printer-not-near");
            manager.startPrintJob(away);
            shadowOf(Looper.getMainLooper()).idle();
            // The engine looks for its printer: started (3), still active.
            assertEquals(List.of(2, 3), states.get(away.getId()));
            assertTrue(manager.hasActivePrintJobs());

            manager.cancelPrintJob(away.getId());
            shadowOf(Looper.getMainLooper()).idle();
            List<Integer> cancelled = states.get(away.getId());
            assertEquals(Integer.valueOf(7), cancelled.get(cancelled.size() - 1));
            assertFalse(manager.hasActivePrintJobs());
        }
    }
}
