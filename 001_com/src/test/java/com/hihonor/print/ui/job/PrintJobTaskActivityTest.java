/*
 * Opens the job list through its job-manager action with consent recorded and checks that the
 * empty view shows. It then starts an engine job against a printer id nothing answers for and
 * checks that the job appears as one row. The row's cancel button opens a confirmation dialog, and
 * its positive button cancels the job in the engine, after which the list is empty again. Each
 * check drains the main looper first, so the engine's updates have reached the adapter.
 */
package com.hihonor.print.ui.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.preview.PrintPreviewActivityTest;
import com.hihonor.print.ui.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * S7: a job sent to the print engine shows in the job list; cancelling it there cancels it in the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
public class PrintJobTaskActivityTest {
    @Test
    public void engineJobIsListedAndCancelledFromTheList() {
        HonorPrintApplication app = (HonorPrintApplication) RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        ActivityController<PrintJobTaskActivity> controller = Robolectric.buildActivity(
                PrintJobTaskActivity.class, new Intent("com.hihonor.print.ACTION_PRINT_JOB_MANAGER")).setup();
        PrintJobTaskActivity activity = controller.get();
        View empty = activity.findViewById(R.id.print_task_empty_view);
        // The empty view is kept as a reference and checked again once the job has arrived.
        assertEquals(View.VISIBLE, empty.getVisibility());

        HnPrintManager engine = app.getHnPrintManager();
        HnPrintJobInfo job = new HnPrintJobInfo();
        job.setId(new HnPrintJobId());
        job.setLabel("page.pdf");
        job.setPrinterId(new PrinterId("printer-not-near"));
        job.setAttributes(new HnPrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
        job.setPages(new PageRange[] {PageRange.ALL_PAGES});
        engine.startPrintJob(job);
        // Draining the main looper delivers the engine's job update to the list before its adapter
        // is counted.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.printer_console_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());

        // The list is measured with unspecified specs and laid out at 1080 by 1920 so that row 0
        // has a view. findViewByPosition returns null for a position that has no laid-out view,
        // and the click would then throw.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.getLayoutManager().findViewByPosition(0);
        // The cancel button opens a confirmation dialog; its positive button, pressed next, is
        // what cancels the job.
        row.findViewById(R.id.cancel_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.hasActivePrintJobs());
        assertEquals(0, list.getAdapter().getItemCount());
        // Pausing, stopping and destroying the activity ends its lifecycle within this test.
        controller.pause().stop().destroy();
    }
}
