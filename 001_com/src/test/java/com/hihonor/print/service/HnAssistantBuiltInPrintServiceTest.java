/*
 * Runs the engine service in the same process and registers its binder with the Robolectric
 * shadow, so the built-in print service's bind to the engine reaches it. The test then acts as the
 * spooler through IPrintService: it attaches a client that knows only one queued job, queues that
 * job and later cancels it. A listener on the engine's manager records the states of this one job.
 * The test expects queued then started after queuing, and cancelled as the last state after the
 * cancel. It also checks that the manager's active-jobs flag is set and then cleared.
 */
package com.hihonor.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's print spooler binds the built-in print service by its action and queues a print job through
 * the PrintService API; the job goes to the print engine through the print API, and the spooler's cancel
 * cancels it there.
 */
@RunWith(RobolectricTestRunner.class)
public class HnAssistantBuiltInPrintServiceTest {
    @Test
    public void spoolerJobIsPrintedAndCancelledThroughTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HnPrintService engine = Robolectric.buildService(HnPrintService.class).create().get();
        // The shadow answers only this exact intent, with the engine's class name as action and
        // the app's package, so a bind through any other intent would not reach the engine.
        Intent engineBind = new Intent(HnPrintService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(engineBind,
                new ComponentName(app, HnPrintService.class), engine.onBind(engineBind));

        Intent bind = new Intent(PrintService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, HnAssistantBuiltInPrintService.class));
        HnAssistantBuiltInPrintService service = Robolectric.buildService(HnAssistantBuiltInPrintService.class, bind)
                .create().get();
        IPrintService printService = IPrintService.Stub.asInterface(service.onBind(bind));
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setLabel("page.pdf");
        // The printer id belongs to the built-in service's component; the local id is only a name
        // that the test never announces on the network.
        job.setPrinterId(new PrinterId(new ComponentName(app, HnAssistantBuiltInPrintService.class), "printer-not-near"));
        job.setState(PrintJobInfo.STATE_QUEUED);
        // The client is set before queuing so that job lookups during onPrintJobQueued resolve to
        // this job.
        printService.setClient(new SpoolerClient(job));

        // Built from the spooler id, so the listener can pick this job out of every engine update.
        HnPrintJobId engineJobId = new HnPrintJobId(job.getId());
        List<Integer> states = new ArrayList<>();
        HnPrintManager manager = HnPrintManager.getInstance(app);
        manager.registerPrintJobUpdateListener(info -> {
            if (info.getId().equals(engineJobId)) {
                states.add(info.getState());
            }
        });
        printService.onPrintJobQueued(job);
        // Idling the main looper delivers the posted listener callbacks before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The engine queued the job (2) and looks for its printer: started (3).
        assertEquals(List.of(2, 3), states);
        assertTrue(manager.hasActivePrintJobs());

        // The cancel goes through the built-in service, not through the manager, so it must be
        // forwarded to the engine.
        printService.requestCancelPrintJob(job);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last recorded state is checked, so intermediate states after the cancel may
        // vary.
        assertEquals(Integer.valueOf(PrintJobInfo.STATE_CANCELED), states.get(states.size() - 1));
        assertFalse(manager.hasActivePrintJobs());
    }

    /**
     * The spooler's side of the binder: it holds the one job and takes no updates.
     */
    private static final class SpoolerClient extends IPrintServiceClient.Stub {
        private final PrintJobInfo mJob;

        SpoolerClient(PrintJobInfo job) {
            mJob = job;
        }

        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            // List.of returns an immutable list holding just the one job.
            return List.of(mJob);
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
            // Any other id gets null, as if the spooler had no such job.
            return mJob.getId().equals(printJobId) ? mJob : null;
        }

        @Override
        public boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
            // States pushed to the spooler are refused; the test observes states through the
            // engine listener instead.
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

        @Override
        public void onPrintersAdded(ParceledListSlice printers) {
        }

        @Override
        public void onPrintersRemoved(ParceledListSlice printerIds) {
        }

        @Override
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    }
}
