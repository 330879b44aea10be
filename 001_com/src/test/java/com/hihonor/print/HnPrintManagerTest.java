package com.hihonor.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.hihonor.print.service.HnPrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * P1: a caller prints through HnPrintManager; the job reaches the print engine (HnPrintService, bound by
 * RemotePrintService) and its state comes back to the caller's job callback, up to the cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class HnPrintManagerTest {
    @Test
    public void printedJobReportsItsStatesUntilCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        HnPrintService engine = Robolectric.buildService(HnPrintService.class).get();
        engine.onCreate();
        Intent bind = new Intent(HnPrintService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, HnPrintService.class), engine.onBind(bind));

        HnPrintManager manager = HnPrintManager.getInstance(app);
        List<Integer> states = new ArrayList<>();
        HnPrintJobInfo job = new HnPrintJobInfo();
        job.setId(new HnPrintJobId());
        job.setLabel("page.pdf");
        job.setPrinterId(new PrinterId("printer-not-near"));
        manager.registerPrintJobUpdateListener(info -> {
            if (info.getId().equals(job.getId())) {
                states.add(info.getState());
            }
        });

        manager.startPrintJob(job);
        shadowOf(Looper.getMainLooper()).idle();
        // The engine queued the job (2) and looks for its printer: started (3), still active.
        assertEquals(List.of(2, 3), states);
        assertTrue(manager.hasActivePrintJobs());

        manager.cancelPrintJob(job.getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(7), states.get(states.size() - 1));
        assertFalse(manager.hasActivePrintJobs());
    }
}
