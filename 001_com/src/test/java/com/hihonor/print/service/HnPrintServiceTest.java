package com.hihonor.print.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.hihonor.print.HnPrintJobId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * V1: the engine's handler takes the restart-job and the
 * start/stop-monitoring messages (before the mend they threw "Unknown message" on the main
 * looper, so a restart from the notification crashed the service).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HnPrintServiceTest {
    @Test
    public void restartAndMonitoringMessagesAreHandled() throws Exception {
        ServiceController<HnPrintService> controller = Robolectric.buildService(HnPrintService.class).create();
        IHnPrintService engine = IHnPrintService.Stub.asInterface(controller.get().onBind(new Intent()));
        List<HnPrintJobId> states = new ArrayList<>();
        engine.setClient(new IHnPrintServiceClient.Default() {
            @Override
            public void onPrintJobStateChanged(HnPrintJobId printJobId, int state, String cause, int subState) {
                states.add(printJobId);
            }
        });
        engine.startPrinterMonitor();
        engine.restartPrintJob(new HnPrintJobId());
        engine.stopPrinterMonitor();
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown job is not restarted.
        assertEquals(0, states.size());
        controller.destroy();
    }
}
