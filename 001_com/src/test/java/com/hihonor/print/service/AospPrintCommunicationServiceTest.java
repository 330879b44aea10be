/*
 * Checks the service from the spooler's side of its binder. A client is attached to collect state
 * pushes, and a queued job is handed over with its document URI. The test then checks that a
 * listener registered afterwards still receives that URI. It also checks that engine state changes
 * reach the spooler only on completion, and only once when completion is reported twice.
 */
package com.hihonor.print.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintJobId;
import android.print.PrintJobInfo;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The bridge between the system print spooler and the print engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AospPrintCommunicationServiceTest {
    @Test
    public void documentUpdateReachesListenerAndFinishedJobReachesSpooler() throws Exception {
        // create() runs onCreate only; the binder is then taken straight from onBind rather than
        // through a context bind.
        ServiceController<AospPrintCommunicationService> controller =
                Robolectric.buildService(AospPrintCommunicationService.class).create();
        AospPrintCommunicationService service = controller.get();
        // asInterface finds the local Stub, so binder calls run directly on the test thread.
        IPrintAssistantAospCommService binder =
                IPrintAssistantAospCommService.Stub.asInterface(service.onBind(new Intent()));

        // Receives every job the service pushes back to the spooler; it must stay empty until the
        // job completes.
        List<PrintJobInfo> spoolerUpdates = new ArrayList<>();
        binder.setClient(new IPrintAssistantAospCommClient.Stub() {
            @Override
            public void onPrintJobStateChanged(PrintJobInfo printJobInfo) {
                spoolerUpdates.add(printJobInfo);
            }
        });
        PrintJobInfo spoolerJob = new PrintJobInfo();
        spoolerJob.setId(new PrintJobId());
        spoolerJob.setState(PrintJobInfo.STATE_QUEUED);
        Uri document = Uri.parse("content://spooler/doc.pdf");
        // Hands over the job before any commands listener exists.
        binder.onUpdatePrintDocumentUri(spoolerJob, document);
        // Runs any work the handover posted to the main looper, so the replay below is not just a
        // race.
        shadowOf(Looper.getMainLooper()).idle();

        // A listener registered later still gets the job the spooler handed over.
        List<Uri> documents = new ArrayList<>();
        service.registerAospCommandsListener(new IHnAospCmdsListener.Stub() {
            @Override
            public void onUpdatePrintDocumentUri(PrintJobInfo printJobInfo, Uri uri) {
                documents.add(uri);
            }
        });
        assertEquals(List.of(document), documents);

        // An active state is only recorded; the finished job goes back to the spooler once.
        HnPrintJobInfo engineJob = new HnPrintJobInfo();
        // The engine id wraps the spooler's id, which lets the update sent back to the spooler
        // carry the original spooler id.
        engineJob.setId(new HnPrintJobId(spoolerJob.getId()));
        engineJob.setState(PrintJobInfo.STATE_STARTED);
        service.notifyAospJobStateChange(engineJob);
        assertEquals(0, spoolerUpdates.size());
        engineJob.setState(PrintJobInfo.STATE_COMPLETED);
        service.notifyAospJobStateChange(engineJob);
        // A duplicate COMPLETED report must not produce a second spooler update.
        service.notifyAospJobStateChange(engineJob);
        assertEquals(1, spoolerUpdates.size());
        assertEquals(PrintJobInfo.STATE_COMPLETED, spoolerUpdates.get(0).getState());
        assertEquals(spoolerJob.getId(), spoolerUpdates.get(0).getId());
        controller.destroy();
    }
}
