/*
 * Runs on its own thread and turns one print file into page images for the owning
 * CanonPdfRenderer, which sets fileType, filePrefix, listener and an emptied renderedFiles list
 * before starting it. A ".pdf" file has each page written as a JPEG in the external cache dir. A
 * ".jpg" file is either scaled down into a new JPEG or handed on as is. Each image goes to
 * listener.onPageRendered as soon as it is ready, and run ends by calling finishRendering with the
 * overall result.
 */
package jp.co.fenrovex.android.print.ij.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thread that renders the print file to JPEG files
 */
class RenderingTask extends Thread implements Runnable {

    /**
     * This task reads fileType, filePrefix, context and listener from the owner and appends the
     * JPEGs it writes to the owner's renderedFiles.
     */
    public final CanonPdfRenderer owner;

    public final File file;
    public final int sizeId;

    public RenderingTask(final CanonPdfRenderer owner, final File file, final int sizeId) {
        this.owner = owner;
        this.file = file;
        this.sizeId = sizeId;
    }

    /**
     * Rendering complete
     * @param result processing result
     */
    public final void finishRendering(final boolean result) {

        Log.d("a", "RenderingTask.finishRendering(): started.");
        // Waits one second before reporting. An interrupt cuts the wait short, and the flag is set
        // again so it is not lost.
        try {
            sleep(1000);

        } catch (final InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }

        if (!result) {

            // Delete the rendered file
            for (final File renderedFile : owner.renderedFiles) {
                if (!renderedFile.delete()) {
                    Log.d("", "Failed to delete rendered file : \""
                            + renderedFile.getName() + "\"");
                }
            }
        }

        // The listener runs while owner.rendering is still true, so a startRendering call made
        // from inside onRenderFinished returns false.
        owner.listener.onRenderFinished(result);

        synchronized (owner) {
            owner.rendering = false;
        }
        Log.d("a", "RenderingTask.finishRendering(): Rendering finished = "
                + result);
    }

    @Override
    public final void run() {

        if (file == null) {
            Log.e("a", "RenderingTask.run(): No print file!");
            finishRendering(false);
            return;
        }

        try {
            // A null fileType makes contentEquals throw here, and the generic catch below turns
            // that into a failed result too.
            if (owner.fileType.contentEquals(".jpg")) {

                // Rendering to the JPG
                finishRendering(renderJpg());
                return;

            } else if (!owner.fileType.contentEquals(".pdf")) {
                Log.e("a", "AsyncTask.run(): Invalid file type");
                finishRendering(false);
                return;
            }

            // Rendering to the PDF
            renderPdf();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("a",
                    "RenderingTask.run(): Not exist File!");
            // Pages written before the error are still in renderedFiles, so this call deletes
            // them.
            finishRendering(false);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("a", "RenderingTask.run(): ", e);
            finishRendering(false);
            return;
        } catch (Exception e) {
            Log.e("a", "Exception: ", e);
            finishRendering(false);
            return;
        }

        finishRendering(true);
    }

    /**
     * Renders every page of the PDF file to a JPEG file
     * @throws IOException
     */
    public final void renderPdf() throws IOException {

        Log.d("a", "RenderingTask.renderPdf(): started.");

        try (final ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
                final PdfRenderer renderer = new PdfRenderer(fd)) {

            final int count = renderer.getPageCount();
            final boolean isJpg = sizeId == 2;

            // i is the 1-based page number used in the file name and passed to the listener, while
            // openPage takes the 0-based index.
            for (int i = 1; i < count + 1; i++) {

                // Each page is closed before the next one opens, because PdfRenderer allows only
                // one open page at a time.
                try (final PdfRenderer.Page page = renderer.openPage(i - 1)) {
                    int width = page.getWidth();
                    int height = page.getHeight();

                    // Calculate the width and height
                    final int unit = width > height ? width : height;
                    // A3 height in mils times 2.54, then divided by 4 and by 10: 16540 becomes
                    // 42011, then 10502, then 1050. Pages whose longer side is above this are
                    // divided by a whole-number ratio, so a 2200-point side gives a ratio of 2.
                    final int size = (int) (
                            PrintAttributes.MediaSize.ISO_A3.getHeightMils() * 2.54) / 4 / 10;
                    final int ratio = unit > size ? unit / size : 1;

                    // Set the width and height
                    width = width / ratio * 300 / 72;
                    // Page sizes are in points (1/72 inch), so multiplying by 300/72 gives pixels
                    // at 300 dpi. An A4 page of 595×842 points becomes 2479×3508, or 4722×6780
                    // when sizeId is 2. Dividing by ratio first truncates before the scaling.
                    if (isJpg) {
                        width = width * 2 - 236;
                    }
                    height = height / ratio * 300 / 72;
                    if (isJpg) {
                        height = height * 2 - 236;
                    }

                    final Bitmap bitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);

                    final Canvas canvas = new Canvas(bitmap);
                    // The white fill stays wherever the page draws nothing, since JPEG keeps no
                    // transparency.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);

                    final Rect rect = null;
                    final Matrix matrix = null;

                    // With no clip and no matrix, the whole page is scaled onto the whole bitmap.
                    page.render(bitmap, rect, matrix,
                            PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                    // Save a bitmap of the rendered

                    final File renderedFile =
                            new File(owner.context.getExternalCacheDir(),
                                    owner.filePrefix + i + ".jpg");
                    // The file name is the prefix plus the page number, for example
                    // "doc.pdf-3.jpg", and any older file with that name is overwritten.
                    try (final FileOutputStream fos =
                            new FileOutputStream(renderedFile)) {

                        bitmap.compress(
                                Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } catch (final IOException | RuntimeException e) {
                        bitmap.recycle();
                        throw e;
                    }

                    // The file is added before the listener sees it, so a failure on a later page
                    // still removes it.
                    owner.renderedFiles.add(renderedFile);
                    owner.listener.onPageRendered(renderedFile, i, count, true);

                    Log.d("a", "RenderingTask.renderPdf(): Page: " + i);
                    bitmap.recycle();
                }
            }
        }

        Log.d("a", "RenderingTask.renderPdf(): ended.");
    }

    /**
     * Renders the JPEG file, scaling it down when it is larger than A3 at 300 dpi
     * @return true on success
     * @throws IOException
     */
    public final boolean renderJpg() throws IOException {

        Bitmap bm;
        try {
            BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(file));
            // decodeStream returns null for data it cannot decode. bm.getWidth() below then
            // throws, and run reports that as a failure.
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("a", "renderJpg(): Not exist File!");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("a", "renderJpg(): ", e);
            return false;
        } catch (Exception e) {
            Log.e("a", "Exception: ", e);
            return false;
        }

        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final int unit = width > height ? width : height;
        // A3 height at 300 dpi: 16540 mils × 300 / 1000 = 4962 pixels.
        final int size = PrintAttributes.MediaSize.ISO_A3.getHeightMils() * 300 / 1000;

        if (unit > size) {
            // Scales so that the longer side becomes about 4962; for example, 6000×4000 is scaled
            // by 0.827 to about 4962×3308.
            final float ratio = (float) size / unit;
            final Matrix m = new Matrix();
            m.setScale(ratio, ratio);

            // Resize the image
            final Bitmap resized = Bitmap.createBitmap(bm, 0, 0, width, height,
                    m, true);
            // Save the resized bitmap
            final File resized_file = new File(owner.context.getExternalCacheDir(),
                    owner.filePrefix + "1" + ".jpg");

            // This branch always writes page 1, for example "photo.jpg-1.jpg", and records it so
            // that a failed job deletes it.
            try (FileOutputStream fos = new FileOutputStream(resized_file)) {
                resized.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (final IOException | RuntimeException e) {
                resized.recycle();
                bm.recycle();
                throw e;
            }

            owner.renderedFiles.add(resized_file);
            owner.listener.onPageRendered(resized_file, 1, 1, true);
            resized.recycle();

        } else {
            // The source file itself is handed on with isRemoveFile false and is never added to
            // renderedFiles.
            owner.listener.onPageRendered(file, 1, 1, false);
        }

        bm.recycle();

        return true;
    }
}
