/*
 * Checks the notification raised for a failed engine job and the two actions on it, by watching
 * the states the engine reports for that job. A listener records each state of this job only. The
 * job is started against a printer id that nothing answers for, so advancing simulated time makes
 * it fail. The notification is looked up by the job's flattened id with id 0, and its actions are
 * fired in turn: the second restarts the job, and after a further failure the first cancels it.
 * Each step reads only the last recorded state.
 */
package com.hihonor.print.ui.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.PrinterId;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.preview.PrintPreviewActivityTest;
import com.hihonor.print.ui.util.Util;
import com.hihonor.uikit.hniconpublicdevice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * R1: a job the engine fails posts the failure notification (opening the job list); its restart and
 * cancel actions restart and cancel the job in the print engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
public class NotificationControllerTest {
    @Test
    public void failedJobIsNotifiedAndRestartedAndCancelledFromItsNotification() throws Exception {
        HonorPrintApplication app = (HonorPrintApplication) RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // The job list activity is created and resumed before the job starts; the test does not
        // touch it again.
        Robolectric.buildActivity(PrintJobTaskActivity.class).setup();
        HnPrintManager engine = app.getHnPrintManager();
        List<Integer> states = new ArrayList<>();
        HnPrintJobInfo job = new HnPrintJobInfo();
        job.setId(new HnPrintJobId());
        job.setLabel("page.pdf");
        job.setPrinterId(new PrinterId("printer-not-near"));
        job.setAttributes(new HnPrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
        job.setPages(new PageRange[] {PageRange.ALL_PAGES});
        // Updates for other jobs are dropped by comparing ids, so states holds this job's states
        // in the order they were delivered.
        engine.registerPrintJobUpdateListener(info -> {
            if (info.getId().equals(job.getId())) {
                states.add(info.getState());
            }
        });
        engine.startPrintJob(job);
        // The printer is not found within the engine's discovery time: the job fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // states.get(size - 1) throws if no update arrived, so an engine that reports nothing
        // fails here rather than at the equality check.
        assertEquals(Integer.valueOf(6), states.get(states.size() - 1));

        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The tag is the job id's flattened string and the id is 0. If no such notification
        // exists, failed is null and the next line throws.
        Notification failed = notifications.getNotification(job.getId().flattenToString(), 0);
        assertEquals(app.getString(R.string.print_job_title),
                failed.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification body starts the job-manager action, the same action the job
        // list test opens its screen with.
        assertEquals("com.hihonor.print.ACTION_PRINT_JOB_MANAGER",
                shadowOf(failed.contentIntent).getSavedIntent().getAction());

        // its actions: cancel and restart
        assertEquals(2, failed.actions.length);
        // actions[1] is the restart. Its PendingIntent is sent, and the main looper is drained so
        // the work it triggers runs before the state is read.
        failed.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(3), states.get(states.size() - 1));
        assertTrue(engine.hasActivePrintJobs());

        // The restarted job fails again after another 31 simulated seconds. The notification is
        // then fetched again instead of reusing the first copy, and its actions[0] is the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        notifications.getNotification(job.getId().flattenToString(), 0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel the job is no longer active and the manager holds no notifications at
        // all, so cancelling removes this job's notification.
        assertEquals(Integer.valueOf(7), states.get(states.size() - 1));
        assertFalse(engine.hasActivePrintJobs());
        assertEquals(0, notifications.size());
    }
}
