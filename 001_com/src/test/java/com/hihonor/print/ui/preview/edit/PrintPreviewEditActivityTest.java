/*
 * Drives the edit screen under Robolectric with native graphics. Each test starts the screen from
 * intent extras, changes a setting through its dialog, taps the toolbar's end icon and inspects
 * the intent that tap starts. The first test also builds the preview from that intent and reads
 * the media size its fragment uses. Helpers build a printer that accepts custom sizes, write a
 * solid red PNG, open the size dialog from its row and drain the main looper while background work
 * runs. Each test marks the privacy notice as agreed before the screen starts.
 */
package com.hihonor.print.ui.preview.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.ui.preview.PrintPreviewActivityTest;
import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;
import com.hihonor.print.ui.util.Util;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.hwtoolbar.widget.HwToolbar;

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

/**
 * S3: a custom paper size chosen on the edit screen reaches the print preview, which lays the picture
 * out on that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPreviewEditActivityTest {
    @Test
    public void customPaperSizeIsPreviewed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        HnPrinterInfo printer = printerOfCustomSizes();
        // The extras carry fragment flag 0, the picture's content URI, the printer and print mode
        // 6, and the preview intent must carry the same mode 6.
        Intent start = new Intent(app, PrintPreviewEditActivity.class).putExtra("flag_fragment", 0)
                .putExtra("choose_uri", FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider",
                        picture(app, 300, 450))).putExtra("choose_printer", printer).putExtra("print_mode", 6);
        PrintPreviewEditActivity edit = Robolectric.buildActivity(PrintPreviewEditActivity.class, start).setup().get();
        // Gives work the screen started time to post its results before the dialog is used.
        settle();

        // The size row opens the size dialog: 4 x 6 inches.
        AlertDialog dialog = openSizeDialog(edit);
        ((EditText) dialog.findViewById(R.id.width_edit_text)).setText("4");
        ((EditText) dialog.findViewById(R.id.height_edit_text)).setText("6");
        // The positive button applies the 4 x 6 inch size, and settle() then lets the change reach
        // the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        find(edit.getWindow().getDecorView(), ImageButton.class).performClick();
        // Robolectric records a started activity instead of launching it, so the preview is built
        // by hand from the recorded intent.
        Intent previewIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(6, previewIntent.getIntExtra("print_mode", -1));
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, previewIntent)
                .setup().get();
        settle();
        RecyclerView pages = preview.findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
        // One picture gives one page.
        assertEquals(1, pages.getAdapter().getItemCount());
        PrintPreviewBaseFragment fragment = (PrintPreviewBaseFragment) preview.getSupportFragmentManager()
                .findFragmentByTag("PrintPreviewFragment");
        PrintAttributes.MediaSize size = fragment.getHonorPrintAttributes().getHnPrintAttributes().getMediaSize();
        // Mils are thousandths of an inch, so 4 in x 1000 = 4000 and 6 in x 1000 = 6000, both
        // inside the printer's range of 3000 to 8500 by 3000 to 14000.
        assertEquals(4000, size.getWidthMils());
        assertEquals(6000, size.getHeightMils());
        // The edit screen is finishing once it has handed over to the preview.
        assertTrue(edit.isFinishing());
    }

    /**
     * S3 with a long picture: its row of pages opens the choice of how many pages it spreads over, and the
     * choice reaches the long-picture preview.
     */
    @Test
    public void longPictureIsSpreadOverTheChosenPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // a file uri: FileProvider keeps the roots of the first test of the JVM that used it
        Intent start = new Intent(app, PrintPreviewEditActivity.class).putExtra("flag_fragment", 1)
                .putExtra("choose_uri", Uri.fromFile(picture(app, 100, 1000)));
        // Starts with fragment flag 1 and a 100 x 1000 picture, ten times taller than wide, and
        // passes no printer or print mode extras.
        PrintPreviewEditActivity edit = Robolectric.buildActivity(PrintPreviewEditActivity.class, start).setup().get();
        settle();

        // The summary's parent row holds the click that opens the page-count choice.
        View summary = edit.findViewById(com.hihonor.uikit.hwdialogpattern.R.id.hwdialogpattern_summary);
        ((View) summary.getParent()).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, and the asserts below show that it maps to
        // crop_scale_num 2.
        choice.getListView().performItemClick(null, 1, 1);
        settle();

        find(edit.getWindow().getDecorView(), ImageButton.class).performClick();
        Intent previewIntent = shadowOf(edit).getNextStartedActivity();
        // This path sends print mode 1, not the 6 used by the custom-size tests.
        assertEquals(1, previewIntent.getIntExtra("print_mode", -1));
        assertEquals(2, previewIntent.getIntExtra("crop_scale_num", -1));
    }

    /** S3 in millimetres: 100 x 150 mm reaches the preview as 3.937 x 5.905 inches. */
    @Test
    public void customPaperSizeInMillimetresIsConvertedToMils() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        HnPrinterInfo printer = printerOfCustomSizes();
        Intent start = new Intent(app, PrintPreviewEditActivity.class).putExtra("flag_fragment", 0)
                .putExtra("choose_uri", Uri.fromFile(picture(app, 300, 450)))
                .putExtra("choose_printer", printer).putExtra("print_mode", 6);
        PrintPreviewEditActivity edit = Robolectric.buildActivity(PrintPreviewEditActivity.class, start).setup().get();
        settle();

        AlertDialog dialog = openSizeDialog(edit);
        // Switches the dialog's unit to millimetres before the numbers are typed.
        dialog.findViewById(R.id.mm_radio_button).performClick();
        ((EditText) dialog.findViewById(R.id.width_edit_text)).setText("100");
        ((EditText) dialog.findViewById(R.id.height_edit_text)).setText("150");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        find(edit.getWindow().getDecorView(), ImageButton.class).performClick();
        Intent previewIntent = shadowOf(edit).getNextStartedActivity();
        // 100 mm / 25.4 = 3.93701 in, which is 3937 mils. 150 mm / 25.4 = 5.90551 in, which is
        // 5905.51 mils, and 5905 is expected, so the fraction is dropped, not rounded.
        assertEquals(3937, previewIntent.getIntExtra("custom_media_size_width", -1));
        assertEquals(5905, previewIntent.getIntExtra("custom_media_size_height", -1));
    }

    /** A printer that takes custom sizes from 3 x 3 to 8.5 x 14 inches. */
    private static HnPrinterInfo printerOfCustomSizes() {
        // A4 and a 300 dpi resolution are the defaults. Custom widths run from 3000 to 8500 mils
        // and heights from 3000 to 14000, and every size the tests use falls inside that range.
        PrinterId id = new PrinterId("printer-near");
        HnPrinterCapabilitiesInfo capabilities = new HnPrinterCapabilitiesInfo.Builder(id)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                .addResolution(new PrintAttributes.Resolution("300", "300", 300, 300), true)
                .setColorModes(PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR)
                .setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setSupportMinWidth(3000).setSupportMaxWidth(8500)
                .setSupportMinHeight(3000).setSupportMaxHeight(14000).build();
        return new HnPrinterInfo.Builder(id, "printer", null, "printer")
                .setCapabilities(capabilities).build();
    }

    /** The size row opens the size dialog. */
    private static AlertDialog openSizeDialog(PrintPreviewEditActivity edit) {
        View row = edit.findViewById(R.id.custom_size_summary);
        // The click listener sits on an ancestor of the summary, so the loop climbs through
        // parents until it reaches one that has a listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // ShadowDialog keeps the most recently shown dialog, which is the one the click just
        // opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view of the type inside the toolbar (its end icon) . */
    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that returns a child of the given type only when its direct parent
        // is an HwToolbar, so views of that type elsewhere in the tree are passed over. It returns
        // null when the tree has no match.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (view instanceof HwToolbar && type.isInstance(child)) {
                    return type.cast(child);
                }
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs ten rounds of a 30 ms real sleep, which lets background threads progress, followed by
     * 100 ms of simulated main-looper time. That adds up to about 300 ms of real time and one
     * second of looper time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static File picture(Application app, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Every call writes the same custom.png, replacing the picture from the previous call.
        File file = new File(app.getFilesDir(), "custom.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
