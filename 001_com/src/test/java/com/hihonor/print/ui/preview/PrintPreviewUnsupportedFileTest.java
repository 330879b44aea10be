/*
 * Shares a zip file to the print preview through ACTION_SEND and checks that the screen refuses it
 * with the unsupported-file toast and finishes. The privacy notice is marked as agreed first. The
 * file is written under the app's files directory and handed over as a FileProvider content URI.
 */
package com.hihonor.print.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.hihonor.print.ui.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * S2's error path: a shared file the preview cannot print is refused with a message and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
public class PrintPreviewUnsupportedFileTest {
    @Test
    public void sharedFileOfAnUnknownTypeClosesThePreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        File file = new File(app.getFilesDir(), "archive.zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A short non-empty body is enough, because the intent below declares the file as
            // application/zip.
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        // The authority is the package name plus ".fileprovider"; getUriForFile throws when no
        // provider with that authority covers the file's directory.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file));
        // setup() drives the activity through create, start and resume, so the toast and the
        // finish have both happened before the asserts run.
        PrintPreviewActivity activity = Robolectric.buildActivity(PrintPreviewActivity.class, send).setup().get();
        assertEquals(app.getString(com.hihonor.print.service.R.string.error_unsupport_file),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

}
