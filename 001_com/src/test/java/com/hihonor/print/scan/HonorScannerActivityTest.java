/*
 * Three scenarios of HonorScannerActivity under StartedApp, all opened with the scan function's
 * intent and a default printer. First, a printer status of 1 enables start; the job then fails
 * after just over a minute of looper time and offers retry. Second, the screen is restored from a
 * saved state with one page, and continue starts a new scan. Third, a shared helper saves a page
 * while MediaStore insert returns null, for PDF and pictures. It checks that the progress dialog
 * still closes.
 */
package com.hihonor.print.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.HnScanSettings;
import com.hihonor.print.HnScannerCapabilitiesInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivityTest;
import com.hihonor.print.ui.template.HonorPrintTemplate;
import com.hihonor.print.ui.template.HonorScanPrintTemplate;
import com.hihonor.print.ui.util.Util;
import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * S15: the home screen opens the scanner with its default printer. Once the printer reports itself idle, "start"
 * hands a scan job to the print engine; the engine looks for the printer, and when it is not found within its
 * discovery time the job fails and the screen offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class HonorScannerActivityTest {
    @Test
    public void scanJobRunsThroughTheEngineUntilItFails() {
        Context app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // These defaults feed the attribute rows; the resolution row must show "300".
        HnScannerCapabilitiesInfo scanner = new HnScannerCapabilitiesInfo();
        scanner.setDefaultColorMode("RGB24");
        scanner.setDefaultResolution("300");
        scanner.setDefaultContentType("photo");
        scanner.setMaxWidth(2550);
        scanner.setMaxHeight(3508);
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId("printer-not-near"), "Office scanner", null, "")
                .setSupportScan(true).setScannerCapabilities(scanner).build();
        // the intent the home screen sends: the scan function's intent with the default printer
        Intent intent = new HonorScanPrintTemplate(HonorPrintTemplate.SCAN_TEMPLATE_TAG, R.string.honor_print_btn_scan,
                0, 10).createPrintTemplateIntent(app).putExtra("extra_printer", printer);
        HonorScannerActivity activity = Robolectric.buildActivity(HonorScannerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView start = activity.findViewById(R.id.start_scan_button);
        assertEquals("300", ((TextView) activity.findViewById(R.id.resolution_layout)
                .findViewById(R.id.attribute_summary)).getText().toString());

        // the printer's status, as the print API delivers it to the screen it monitors for
        activity.onPrinterStatusUpdate(new HnPrinterStatus.Builder(printer.getId()).setStatus(1).build());
        // Status 1 from the printer enables start once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isEnabled());
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the job runs, the start button turns into cancel.
        assertEquals(activity.getString(R.string.cancel_scan_request), start.getText().toString());

        // Moves the looper clock on 61 s. The printer is never found in that time, so the job
        // fails and the button reads retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(activity.getString(R.string.scan_error_prompt),
                ((TextView) activity.findViewById(R.id.scan_text)).getText().toString());
        assertEquals(activity.getString(R.string.retry), start.getText().toString());
    }

    /** The screen comes back from saved state with a scanned page; "continue" scans the next page. */
    @Test
    public void continueAfterRecreationScans() {
        Context app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        Bundle state = new Bundle();
        state.putParcelable("scan_settings", new HnScanSettings());
        // The activity restores from these keys: job state 2, one scanned page, and its ScanBean
        // in scan_uris.
        state.putInt("scan_job_state", 2);
        state.putInt("scanned_size", 1);
        state.putParcelableArrayList("scan_uris", new ArrayList<>(List.of(new ScanBean("scan_1.jpg", true))));
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId("printer-not-near"), "Office scanner", null,
                "").setSupportScan(true).setScannerCapabilities(new HnScannerCapabilitiesInfo()).build();
        Intent intent = new HonorScanPrintTemplate(HonorPrintTemplate.SCAN_TEMPLATE_TAG, R.string.honor_print_btn_scan,
                0, 10).createPrintTemplateIntent(app).putExtra("extra_printer", printer);
        HonorScannerActivity activity = Robolectric.buildActivity(HonorScannerActivity.class, intent)
                .setup(state).get();
        // Continue, like start, waits for status 1.
        activity.onPrinterStatusUpdate(new HnPrinterStatus.Builder(printer.getId()).setStatus(1).build());
        shadowOf(Looper.getMainLooper()).idle();
        TextView next = activity.findViewById(R.id.scan_continue_button);
        assertTrue(next.isEnabled());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cancel_scan_request), next.getText().toString());
    }

    /** Storage that takes no new file (MediaStore's insert gives no uri): saving a scanned page as PDF still ends. */
    @Test
    public void pdfSaveThatStorageRefusesEnds() throws Exception {
        assertSaveThatStorageRefusesEnds(1);
    }

    /** The same for a save as pictures. */
    @Test
    public void pictureSaveThatStorageRefusesEnds() throws Exception {
        assertSaveThatStorageRefusesEnds(0);
    }

    /**
     * fileType is the position picked in the save dialog's list: 1 for PDF and 0 for pictures, as
     * the two callers use it.
     */
    private static void assertSaveThatStorageRefusesEnds(int fileType) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // A real JPEG in the files directory, so the save has a readable page.
        File page = new File(app.getFilesDir(), "scan_1.jpg");
        try (FileOutputStream out = new FileOutputStream(page)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // the screen as it comes back with one scanned page
        Bundle state = new Bundle();
        state.putParcelable("scan_settings", new HnScanSettings());
        state.putInt("scan_job_state", 2);
        state.putInt("scanned_size", 1);
        state.putParcelableArrayList("scan_uris", new ArrayList<>(List.of(new ScanBean(page.getPath(), true))));
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId("printer-near"), "Office scanner", null, "")
                .setSupportScan(true).build();
        Intent intent = new HonorScanPrintTemplate(HonorPrintTemplate.SCAN_TEMPLATE_TAG, R.string.honor_print_btn_scan,
                0, 10).createPrintTemplateIntent(app).putExtra("extra_printer", printer);
        HonorScannerActivity activity = Robolectric.buildActivity(HonorScannerActivity.class, intent)
                .setup(state).get();
        // storage that takes no new file
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // the toolbar's end icon, the save icon
        ViewGroup toolbar = ReflectionHelpers.getField(activity, "mHwToolbar");
        // Walks back from the last child to the ImageButton closest to the end of the toolbar.
        int icon = toolbar.getChildCount() - 1;
        while (!(toolbar.getChildAt(icon) instanceof ImageButton)) {
            icon--;
        }
        toolbar.getChildAt(icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, fileType, fileType);
        // Runs the work the dialog choice posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shown after the choice is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to 50 rounds of 100 ms, about five seconds, for the save to end and the dialog
        // to close.
        for (int i = 0; i < 50 && progress.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }
}
