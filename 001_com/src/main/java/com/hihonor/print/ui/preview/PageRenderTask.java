/*
 * Renders one PDF page into a white ARGB bitmap as wide as the preview width, with the height
 * scaled by the same ratio to keep the page's proportions. The bitmap is stored in the adapter's
 * cache under the page index and then handed to the consumer on the main thread. The task owns the
 * file descriptor it receives and closes it in finally, on success or failure. Invalid sizes and
 * exceptions are only logged, so in those cases the consumer is never called.
 */
package com.hihonor.print.ui.preview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.Util;

import java.io.IOException;
import java.util.function.Consumer;

class PageRenderTask implements Runnable {
    private static final String TAG = "DocPreviewRecyclerAdapter";

    final DocPreviewRecyclerAdapter adapter;
    final ParcelFileDescriptor fileDescriptor;
    final int pageIndex;
    final Consumer<Bitmap> consumer;

    PageRenderTask(DocPreviewRecyclerAdapter adapter, ParcelFileDescriptor parcelFileDescriptor, int pageIndex,
            Consumer<Bitmap> consumer) {
        this.adapter = adapter;
        this.fileDescriptor = parcelFileDescriptor;
        this.pageIndex = pageIndex;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        // Try-with-resources closes the page before the renderer, in reverse declaration order.
        try (
                PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
                PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);) {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            int maxPreviewWidth = PrintPreviewUtils.getPreviewWidth(adapter.mContext);
            if (pageWidth <= 0 || maxPreviewWidth <= 0) {
                HnLog.e(TAG, "Invalid page width or preview width");
                return;
            }
            // Example: a 612×792 page with a preview width of 1000 gives ratio 1.634 and a bitmap
            // height of round(792 × 1.634) = 1294.
            float ratio = (float) maxPreviewWidth / pageWidth;

            int bitmapHeight = Math.round(pageHeight * ratio);
            if (bitmapHeight <= 0) {
                HnLog.e(TAG, "Invalid bitmap dimensions");
                return;
            }

            Bitmap bitmap = Bitmap.createBitmap(maxPreviewWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            bitmap.eraseColor(Color.WHITE);
            // With a null clip and a null transform, the page is scaled to fill the whole bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // The bitmap is cached before it is posted, so a later request for this page is
            // answered from the cache without rendering again.
            adapter.mBitmapCache.putBitmap(pageIndex, bitmap);

            adapter.mMainThreadHandler.post(() -> consumer.accept(bitmap));
        } catch (IOException | IllegalStateException e) {
            HnLog.e(TAG, "run io or illegal ex: " + e.getMessage());
        } catch (Exception e) {
            HnLog.e(TAG, "run other ex: " + e.getMessage());
        } finally {
            Util.closeQuietly(fileDescriptor);
        }
    }
}
