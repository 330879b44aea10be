/*
 * Robolectric test of HnScanJob's image handling. The job ignores a state update for another job
 * id. It then reads image bytes from the read end of a pipe, stores them as a .jpg file and
 * reports success to a callback. deleteCacheFolder removes the file and clears the stored path.
 */
package com.hihonor.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The scanned image that the print service hands over through a pipe is stored for the caller,
 * and removed with the job's cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HnScanJobTest {
    @Test
    public void scannedImageIsStoredThenDeleted() throws Exception {
        HnScanJobInfo info = new HnScanJobInfo();
        info.setId(new HnScanJobId());
        HnScanSettings settings = new HnScanSettings();
        settings.setDocumentFormat("image/jpeg");
        info.setScanSettings(settings);
        HnScanJob job = new HnScanJob(RuntimeEnvironment.getApplication(), info);
        // A new HnScanJobId differs from the job's own id, so this update is ignored and the state
        // stays 0; only the job's id moves it to 1.
        job.updateScanJobState(new HnScanJobId(), 1);
        assertEquals(0, job.getState());
        job.updateScanJobState(info.getId(), 1);
        assertEquals(1, job.getState());

        byte[] image = {1, 2, 3, 4, 5};
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // The write end is closed before reading starts, so the reader gets all five bytes
        // followed by end of stream.
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
            out.write(image);
        }
        List<Boolean> results = new ArrayList<>();
        // The callback's arrival is asynchronous, so the loop below waits up to 100 rounds of 20
        // ms, about two seconds, idling the main looper each time.
        job.readScanImageFromFd(pipe[0], results::add);
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of(true), results);
        File stored = new File(job.getScanImagePath());
        // The .jpg name follows from the image/jpeg document format set in the job's scan
        // settings.
        assertTrue(stored.getName().endsWith(".jpg"));
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
        job.deleteCacheFolder();
        assertFalse(stored.exists());
        // After deletion the job reports an empty path rather than the old one.
        assertEquals("", job.getScanImagePath());
    }
}
