/*
 * Drives the image printing screen end to end under Robolectric with native graphics. A printer is
 * registered through PrintBleUtil and consent is stored before the activity is built, so its setup
 * already sees both. A small PNG is shared through FileProvider, and the activity gets its URI
 * together with the print attributes. Pressing print is checked by polling the job manager until
 * the job appears, then by the rendered JPEG in the files folder and the image view's drawable.
 * Simulated time is then advanced so the engine's failure dialog can be read.
 */
package com.hihonor.print.ui.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.hihonor.hwddmp.arkmiddlesdk.R;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.PrintPreviewActivityTest;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.PrintBleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * S6: on the printing screen of a Bluetooth photo printer, "print" renders the picture for the
 * page, moves to the printing scene and hands the job to the print engine; the job's end shows there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePrintingActivityTest {
    @Test
    public void printSendsThePictureToTheEngine() throws Exception {
        HonorPrintApplication app = (HonorPrintApplication) RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // The printer has no description (null) and is built with type 5 as given; its id is
        // compared with the job's printer id further down.
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId("ble-photo-printer"), "photo printer",
                null, "photo printer").setPrinterType(5).build();
        PrintBleUtil.setPrinterInfo(printer);
        HonorPrintAttributes attributes = new HonorPrintAttributes();
        // Index 4x6 media, colour, one copy and all pages: the job's settings come from this
        // object, which travels in the intent.
        attributes.setHnPrintAttributes(new HnPrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_INDEX_4X6)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
        attributes.setCopies(1);
        attributes.setPageRanges(new PageRange[] {PageRange.ALL_PAGES});
        Uri picture = picture(app);
        ArrayList<Uri> uris = new ArrayList<>(List.of(picture));
        // The picture list and the stream extra both carry the same URI, and the job label checked
        // later is that file's name, photo.png.
        Intent intent = new Intent(app, ImagePrintingActivity.class).putParcelableArrayListExtra("uri_list", uris)
                .putExtra("HonorPrintAttributes", attributes).putExtra(Intent.EXTRA_STREAM, picture);
        // setup() runs create, start and resume. One further simulated second then lets queued
        // main-thread work finish before the button is pressed.
        ImagePrintingActivity activity = Robolectric.buildActivity(ImagePrintingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.findViewById(R.id.btn_print).performClick();
        List<HnPrintJobInfo> jobs = app.getPrintJobManager().getPrintJobInfos();
        // Polls up to 100 times, each round 20 ms of real sleep plus 100 ms of simulated
        // main-looper time. The sleep gives work on other threads a chance to post its result, and
        // the idle runs it. If no job ever arrives, the size check below fails on an empty list.
        for (int i = 0; i < 100 && jobs.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            jobs = app.getPrintJobManager().getPrintJobInfos();
        }
        assertEquals(1, jobs.size());
        // The label is the picture's file name, and the printer id matches the one registered
        // above. The page rendered for printing is stored as print_image.jpg in the files folder
        // and must not be empty.
        assertEquals("photo.png", jobs.get(0).getLabel());
        assertEquals(printer.getId(), jobs.get(0).getPrinterId());
        assertTrue(new File(app.getFilesDir(), "print_image.jpg").length() > 0);
        // The printing scene shows the rendered picture.
        assertNotNull(((ImageView) activity.findViewById(R.id.img_detail)).getDrawable());

        // The engine does not find the printer in its discovery time: the screen reports the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // getLatestDialog returns the dialog created most recently. The cast and the title check
        // therefore hold only if nothing else opens a dialog after the failure alert.
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failure.isShowing());
        assertEquals(app.getString(R.string.print_fail), shadowOf(failure).getTitle().toString());
    }

    private static Uri picture(HonorPrintApplication app) throws IOException {
        // A 60x80 ARGB bitmap is filled blue and saved as a PNG at quality 100 under the files
        // folder. getUriForFile throws unless the authority (package name plus .fileprovider) is
        // configured for this test application.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
    }
}
