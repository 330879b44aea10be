/*
 * Tests the area-crop screen under native graphics in two cases. In the first, one PNG shared
 * through FileProvider is opened in print mode 2 and the toolbar's last image button is clicked.
 * The preview intent that this starts must carry that mode and one non-empty rectangle, and the
 * preview built from it shows one page. In the second, a content URI whose reading throws
 * SecurityException comes before a readable file URI, and the screen must finish loading with one
 * thumbnail. settle mixes real sleeps with simulated main-looper time so work on other threads can
 * post back.
 */
package com.hihonor.print.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.ui.util.Util;
import com.hihonor.uikit.hwtoolbar.widget.HwToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * S4: area print: the chosen picture gets a crop area, and the printer icon opens the print preview
 * of that area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintImageAreaActivityTest {
    @Test
    public void chosenAreaIsHandedToItsPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        ArrayList<Uri> pictures = new ArrayList<>(List.of(picture(app)));
        // choose_uri carries the pictures, and print_mode 2 must reach the preview unchanged, as
        // checked below.
        Intent start = new Intent(app, PrintImageAreaActivity.class)
                .putParcelableArrayListExtra("choose_uri", pictures).putExtra("print_mode", 2);
        PrintImageAreaActivity activity = Robolectric.buildActivity(PrintImageAreaActivity.class, start).setup().get();
        settle();

        // The printer icon is reached through endIcon rather than an id. If no toolbar image
        // button is found, endIcon returns null and performClick throws.
        endIcon(activity.getWindow().getDecorView()).performClick();
        // getNextStartedActivity returns the intent the click started. The crop screen is also
        // expected to finish itself.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getIntExtra("print_mode", -1));
        // The class-typed getParcelableArrayListExtra is the form added in API 33. With one
        // picture there is one rectangle, and it must have positive width and height.
        ArrayList<Rect> areas = preview.getParcelableArrayListExtra("extra_area", Rect.class);
        assertEquals(1, areas.size());
        assertNotNull(areas.get(0));
        assertTrue(areas.get(0).width() > 0 && areas.get(0).height() > 0);
        assertTrue(activity.isFinishing());

        // The preview is built from the very intent the crop screen produced, so the handoff is
        // checked end to end: the cropped area yields one page.
        PrintPreviewActivity previewActivity = Robolectric.buildActivity(PrintPreviewActivity.class, preview)
                .setup().get();
        settle();
        RecyclerView pages = previewActivity.findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
        assertEquals(1, pages.getAdapter().getItemCount());
    }

    @Test
    public void pictureThatCannotBeReadLeavesTheOthersToCrop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // a picture of another app that no longer lets this one read it
        Uri revoked = Uri.parse("content://com.example.gallery/photos/7");
        // Every openInputStream on this URI now throws SecurityException, as it would after the
        // read grant is withdrawn.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(revoked, () -> {
            throw new SecurityException("Permission Denial: reading " + revoked);
        });
        // a file uri: FileProvider keeps the roots of the first test of the JVM that used it
        File file = new File(app.getFilesDir(), "readable.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The unreadable URI comes first, so failing to read it must not stop the readable picture
        // after it from loading.
        ArrayList<Uri> pictures = new ArrayList<>(List.of(revoked, Uri.fromFile(file)));
        Intent start = new Intent(app, PrintImageAreaActivity.class)
                .putParcelableArrayListExtra("choose_uri", pictures).putExtra("print_mode", 2);
        PrintImageAreaActivity activity = Robolectric.buildActivity(PrintImageAreaActivity.class, start).setup().get();
        settle();

        // The loading view must be gone and the list must hold one thumbnail, so the unreadable
        // picture is dropped rather than kept as an entry.
        assertEquals(View.GONE, activity.findViewById(com.hihonor.print.service.R.id.loading_container).getVisibility());
        RecyclerView thumbnails = activity.findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
        assertNotNull(thumbnails.getAdapter());
        assertEquals(1, thumbnails.getAdapter().getItemCount());
    }

    /**
     * Returns the last ImageButton child of the first HwToolbar met in a depth-first walk from
     * view, or null if there is none. Within a toolbar the children are scanned from the end. A
     * toolbar with no image button falls through to the search of its children below.
     */
    private static View endIcon(View view) {
        if (view instanceof HwToolbar) {
            ViewGroup toolbar = (ViewGroup) view;
            for (int i = toolbar.getChildCount() - 1; i >= 0; i--) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    return toolbar.getChildAt(i);
                }
            }
        }
        // Children are searched in order and the first non-null result wins; a view that is not a
        // group returns null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = endIcon(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Ten rounds of 30 ms real sleep and 100 ms of simulated main-looper time, about 0.3 s real
     * and 1 s simulated in total. The sleep lets other threads post their results, and the idle
     * runs them.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Writes a 300x400 green PNG to area.png in the files folder and returns it as a content URI
     * under the app's FileProvider authority.
     */
    private static Uri picture(Application app) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        File file = new File(app.getFilesDir(), "area.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
    }
}
