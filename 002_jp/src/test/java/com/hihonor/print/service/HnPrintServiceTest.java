package com.hihonor.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.hihonor.hwddmp.printer.PrinterServiceJobTest;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.PrinterId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.printer.StandInPrinter;

/**
 * A client of the print engine's binder (HnPrintService) prints on the plug-in's stand-in printer. A job
 * cancelled while the engine looks for its printer prints when restarted: the engine finds the printer, hands the
 * job to the printer service and has the client write the document into its pipe, and the printer is sent both
 * pages. The engine's discovery reports the printer; monitoring it, the client is sent the printer's status while
 * monitoring is on, and none after it was stopped.
 */
@RunWith(PrinterServiceJobTest.AppRunner.class)
@Config(application = PluginPrinterApp.class, shadows = PrinterServiceJobTest.ShadowPipe.class)
public class HnPrintServiceTest {
    @Test
    public void restartedJobIsPrintedAndTheMonitoredPrinterReportsItsStatus() throws Exception {
        PluginPrinterApp app = (PluginPrinterApp) RuntimeEnvironment.getApplication();
        try (StandInPrinter printer = PluginPrinterApp.startPrinter(app)) {
            byte[] document = Files.readAllBytes(PluginPrinterApp.twoPages(app).toPath());
            List<Integer> states = new CopyOnWriteArrayList<>();
            List<HnPrinterInfo> found = new CopyOnWriteArrayList<>();
            List<HnPrinterStatus> statuses = new CopyOnWriteArrayList<>();
            IHnPrintService engine = app.engine();
            engine.setClient(new IHnPrintServiceClient.Default() {
                @Override
                public void onPrintJobStateChanged(HnPrintJobId printJobId, int state, String cause, int subState) {
                    states.add(state);
                }

                @Override
                public void writePrintJobData(HnPrintJobId printJobId, ParcelFileDescriptor fd) {
                    try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                        out.write(document);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void onPrinterFound(HnPrinterInfo printerInfo) {
                    found.add(printerInfo);
                }

                @Override
                public void onPrinterStatusUpdate(HnPrinterStatus printerStatus) {
                    statuses.add(printerStatus);
                }
            });

            HnPrintJobInfo job = PluginPrinterApp.job(PluginPrinterApp.SERIAL);
            PrinterId printerId = job.getPrinterId();
            engine.startPrintJob(job);
            engine.cancelPrintJob(job.getId());
            shadowOf(Looper.getMainLooper()).idle();
            // queued (2), started (3) and cancelled (7) while the engine looked for the printer
            assertEquals(List.of(2, 3, 7), states);

            engine.restartPrintJob(job.getId());
            PluginPrinterApp.await(() -> states.size() > 4 && states.get(states.size() - 1) >= 5);
            // queued and started again, completed (5) once the printer was sent both pages
            assertEquals(List.of(2, 3, 7, 2, 3, 5), states);
            assertEquals(2, PluginPrinterApp.pagesPrinted(printer));

            engine.startDiscovery();
            PluginPrinterApp.await(() -> !found.isEmpty());
            engine.stopDiscovery();
            assertEquals(printerId, found.get(0).getId());

            engine.addMonitoringPrinters(List.of(printerId));
            engine.stopPrinterMonitor();
            shadowOf(Looper.getMainLooper()).idle();
            statuses.clear();
            // the printer service asks the printer's status every 5 s: none reaches the client now
            for (int i = 0; i < 70; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(statuses.isEmpty());
            engine.startPrinterMonitor();
            PluginPrinterApp.await(() -> !statuses.isEmpty());
            assertFalse(statuses.isEmpty());
            assertEquals(printerId, statuses.get(0).getId());
        }
    }

    @Test
    public void printerAskedForWhileTheClientDiscoversReachesEveryCaller() throws Exception {
        PluginPrinterApp app = (PluginPrinterApp) RuntimeEnvironment.getApplication();
        try (StandInPrinter printer = PluginPrinterApp.startPrinter(app)) {
            List<HnPrinterInfo> found = new CopyOnWriteArrayList<>();
            IHnPrintService engine = app.engine();
            engine.setClient(new IHnPrintServiceClient.Default() {
                @Override
                public void onPrinterFound(HnPrinterInfo printerInfo) {
                    found.add(printerInfo);
                }
            });
            PrinterId printerId = new PrinterId(PluginPrinterApp.SERIAL);
            List<HnPrinterInfo> first = new CopyOnWriteArrayList<>();
            engine.startDiscovery();
            engine.getPrinterInfoByNodeId(PluginPrinterApp.SERIAL, printerInfoTo(first));
            PluginPrinterApp.await(() -> !found.isEmpty() && !first.isEmpty());
            engine.stopDiscovery();
            assertEquals(printerId, found.get(0).getId());
            assertEquals(printerId, first.get(0).getId());

            // two callers ask for the printer, now known, at once: each is answered once
            List<HnPrinterInfo> second = new CopyOnWriteArrayList<>();
            List<HnPrinterInfo> third = new CopyOnWriteArrayList<>();
            engine.getPrinterInfoByNodeId(PluginPrinterApp.SERIAL, printerInfoTo(second));
            engine.getPrinterInfoByNodeId(PluginPrinterApp.SERIAL, printerInfoTo(third));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, second.size());
            assertEquals(1, third.size());
        }
    }

    private static IHnPrinterInfoCallback printerInfoTo(List<HnPrinterInfo> infos) {
        return new IHnPrinterInfoCallback.Stub() {
            @Override
            public void onPrinterInfo(HnPrinterInfo printerInfo) {
                infos.add(printerInfo);
            }
        };
    }
}
