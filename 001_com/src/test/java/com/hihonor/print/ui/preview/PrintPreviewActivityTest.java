/*
 * Covers the print preview for shared content and holds ScreensApp, the test application the other
 * screen tests here use. A shared PNG opens with one page, the page-range dialog names its odd and
 * even choices, and the save menu writes a one-page PDF under the external Documents folder, found
 * by polling. A shared text opens the document preview fragment and its conversion offer. An
 * adapter test changes the tile count to 2 and expects the next tile to have the target width.
 * settle and picture are package-visible and reused by the printer-found test.
 */
package com.hihonor.print.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.service.AospPrintCommunicationService;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivityTest;
import com.hihonor.print.ui.util.Util;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * S2: a picture shared to the app opens its print preview with its page; "save as PDF" writes it (Print:
 * PrintPreviewPrinterFoundTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPreviewActivityTest {
    /**
     * The started app of the home screen's test; the engine's bridge to the system spooler, which the
     * engine binds as it starts, answers its bind too.
     */
    public static class ScreensApp extends LocalPrinterManagerActivityTest.StartedApp {
        /**
         * Creates the bridge service and registers its binder for the bind intent. This must
         * happen before super.onCreate, because the engine binds the bridge while the app starts,
         * and the registration must already be in place to answer that bind.
         */
        @Override
        public void onCreate() {
            AospPrintCommunicationService bridge =
                    Robolectric.buildService(AospPrintCommunicationService.class).create().get();
            Intent bind = new Intent(this, AospPrintCommunicationService.class);
            // Robolectric connects a bindService call with an equal intent to this binder, under
            // the given component name.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(this, AospPrintCommunicationService.class), bridge.onBind(bind));
            super.onCreate();
        }
    }

    @Test
    public void sharedPictureIsPreviewedAndSaveAsPdfMakesItsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture(app));
        ActivityController<PrintPreviewActivity> controller =
                Robolectric.buildActivity(PrintPreviewActivity.class, send).setup();
        PrintPreviewActivity activity = controller.get();
        // settle drains queued work so the page list has its adapter before it is counted.
        settle();
        RecyclerView pages = activity.findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
        assertNotNull(pages);
        assertEquals(1, pages.getAdapter().getItemCount());
        assertPageRangeChoicesNamed(activity);

        // Save as PDF: the file is made in Documents/HonorPrint and the page is drawn into it on the
        // save thread (the platform's PDF writer is stubs.pdf.ShadowPdfDocument)
        shadowOf(activity).clickMenuItem(com.hihonor.hwddmp.arkmiddlesdk.R.id.save_local_file);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Documents/HonorPrint").listFiles();
        // Polls up to 20 settles, about one real second each, until the folder's first file has
        // content. listFiles returns null while the folder does not exist yet.
        for (int i = 0; i < 20 && (saved == null || saved.length == 0 || saved[0].length() == 0); i++) {
            settle();
            saved = new File(Environment.getExternalStorageDirectory(), "Documents/HonorPrint").listFiles();
        }
        // There must be exactly one file, with the fixed prefix and a .pdf suffix, and PDFBox must
        // parse it as a single page.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("HonorPrint_") && saved[0].getName().endsWith(".pdf"));
        try (PDDocument pdf = Loader.loadPDF(saved[0])) {
            assertEquals(1, pdf.getNumberOfPages());
        }
        // The activity is torn down so its lifecycle ends within this test.
        controller.pause().stop().destroy();
    }

    /** A shared text opens the document preview; with no app here to convert it, the preview offers one. */
    @Test
    public void sharedTextOpensTheDocumentPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // This is a text/plain send with EXTRA_TEXT and no stream.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shopping list");
        PrintPreviewActivity activity = Robolectric.buildActivity(PrintPreviewActivity.class, send).setup().get();
        settle();
        // The fragment is found by its tag and must be the document kind.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PrintPreviewFragment")
                instanceof PrintDocPreviewFragment);
        RecyclerView pages = activity.findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
        assertNotNull(pages.getAdapter());
        // The latest dialog is the conversion offer, and its message must equal the install string
        // named here.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.hihonor.print.service.R.string.wps_convert_google_print_install_en),
                shadowOf(offer).getMessage().toString());
    }

    /** A long picture's preview: after the tile count changes, a page shows its tile of the new grid. */
    @Test
    public void newTileCountShowsTheNewTiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The attributes carry only a 300x300 dpi resolution; no media size is set.
        HonorPrintAttributes attributes = new HonorPrintAttributes();
        attributes.setHnPrintAttributes(new HnPrintAttributes.Builder()
                .setResolution(new PrintAttributes.Resolution("300", "300", 300, 300)).build());
        // a file uri: FileProvider keeps the roots of the first test of the JVM that used it
        File file = new File(app.getFilesDir(), "long.png");
        // A blank 60x80 PNG is enough, because only the tile's size is checked.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The adapter is used on its own, with no RecyclerView around it; its last argument is
        // null.
        ImageLargePreviewRecyclerAdapter adapter =
                new ImageLargePreviewRecyclerAdapter(app, Uri.fromFile(file), attributes, null);
        Bitmap[] tile = new Bitmap[1];
        // convertItemBitmap hands the tile to a callback. A lambda cannot assign a local variable,
        // so the tile goes into a one-element array, and up to 20 settles wait for it.
        adapter.convertItemBitmap(app, 0, bitmap -> tile[0] = bitmap);
        for (int i = 0; i < 20 && tile[0] == null; i++) {
            settle();
        }
        // After the tile count is set to 2 the slot is cleared, so the wait below ends only on the
        // new tile.
        adapter.setCurrentScaleNum(2);
        tile[0] = null;
        adapter.convertItemBitmap(app, 0, bitmap -> tile[0] = bitmap);
        for (int i = 0; i < 20 && tile[0] == null; i++) {
            settle();
        }
        // The width of the tile produced after the change must equal the adapter's target image
        // width.
        assertEquals(adapter.getTargetImageSize().getWidth(), tile[0].getWidth());
    }

    /** The page-range setting's dialog names each choice, the odd and the even pages too. */
    private static void assertPageRangeChoicesNamed(PrintPreviewActivity activity) {
        RecyclerView settings = activity.findViewById(R.id.setting_recycler_view);
        // tall enough for all setting rows to be laid out at once
        settings.measure(View.MeasureSpec.makeMeasureSpec(settings.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, settings.getWidth(), 5000);
        // Rows are matched against the range label by their title text. Clicking the matching row
        // opens the range dialog, and the idle that follows lets it show.
        for (int i = 0; i < settings.getChildCount(); i++) {
            View row = settings.getChildAt(i);
            TextView title = row.findViewById(R.id.preview_settings_title);
            if (activity.getString(R.string.print_info_range).equals(title.getText().toString())) {
                row.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the range dialog. It is dismissed once its odd and even choices
        // have been checked.
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.odd_pages_only),
                ((TextView) range.findViewById(R.id.odd_page)).getText().toString());
        assertEquals(activity.getString(R.string.even_pages_only),
                ((TextView) range.findViewById(R.id.even_page)).getText().toString());
        range.dismiss();
    }

    /**
     * Twenty rounds of 50 ms real sleep, each followed by running the main-looper tasks already
     * due, about one real second in total. idle() does not move the simulated clock, so tasks
     * posted with a delay stay pending.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Shorthand for the blue picture written as photo.png.
     */
    static Uri picture(Application app) throws IOException {
        return picture(app, "photo.png");
    }

    /**
     * Writes a 60x80 blue PNG under the given name in the files folder and returns it as a
     * FileProvider content URI. Reusing a name overwrites the earlier file.
     */
    static Uri picture(Application app, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
    }
}
