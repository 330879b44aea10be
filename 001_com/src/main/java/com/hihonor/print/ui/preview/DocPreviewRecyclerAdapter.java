/*
 * Supplies page bitmaps for a preview list from the first PDF in the given URI list. The page
 * count is read once with PdfRenderer and kept in mPageCount. A page bitmap is first looked up in
 * an LRU cache. On a miss, a PageRenderTask runs on a fixed pool with one thread per available
 * processor, stores the bitmap in mBitmapCache and posts it to the consumer through
 * mMainThreadHandler. Each render opens its own file descriptor, so pool threads never share a
 * renderer.
 */
package com.hihonor.print.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.BitmapLruCache;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class DocPreviewRecyclerAdapter extends PreviewBaseRecyclerAdapter {
    private static final String TAG = "DocPreviewRecyclerAdapter";
    private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
    /**
     * mContext and mMainThreadHandler are package-private because PageRenderTask reads them.
     */
    final Context mContext;
    final Handler mMainThreadHandler;
    private int mPageCount;
    private Uri mPdfUri;
    /**
     * PageRenderTask writes into this cache. setPdfUri replaces it, so pages of a previous
     * document are not served for a new one.
     */
    BitmapLruCache mBitmapCache = new BitmapLruCache(BitmapLruCache.MAX_MEMORY_CACHE_SIZE);

    private final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(AVAILABLE_PROCESSORS);

    /**
     * 构造
     *
     * @param context              上下文
     * @param data                 data
     * @param honorPrintAttributes honorPrintAttributes
     * @param pageRangeChangeListener    listener
     */
    public DocPreviewRecyclerAdapter(Context context, ArrayList<Uri> data,
                              HonorPrintAttributes honorPrintAttributes, PageRangeChangeListener pageRangeChangeListener) {
        super(honorPrintAttributes, pageRangeChangeListener);
        this.mPdfUri = data != null && !data.isEmpty() ? data.get(0) : null;
        mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        setMaxPreviewWidth(PrintPreviewUtils.getPreviewWidth(context));
    }


    @Override
    public int calculateItemCount() {
        // Zero means the count is not known yet. A document that really has zero pages is
        // therefore reopened on every call.
        if (mPageCount != 0) {
            return mPageCount;
        }

        if (mPdfUri == null) {
            return 0;
        }

        ParcelFileDescriptor pdfParcelFileDescriptor = Util.openPdfFile(mContext, mPdfUri);
        if (pdfParcelFileDescriptor == null) {
            return 0;
        }
        try (PdfRenderer pdfRenderer = new PdfRenderer(pdfParcelFileDescriptor)) {
            mPageCount = pdfRenderer.getPageCount();
        } catch (IOException e) {
            HnLog.e(TAG, "getPageCount: " + e.getMessage());
            return 0;
        } catch (SecurityException e) {
            HnLog.e(TAG, "getPageCount SecurityException, message: " + e.getMessage());
            // A SecurityException returns -1, unlike the 0 returned for a missing or unreadable
            // file. mPageCount stays 0, so the next call tries again.
            return -1;
        }
        return mPageCount;
    }


    @Override
    public void convertItemBitmap(Context context, int position, Consumer<Bitmap> acceptBitmap) {
        // A cache hit calls the consumer at once on the calling thread; a miss calls it later on
        // the main thread.
        Bitmap bitmap = mBitmapCache.getBitmap(position);
        if (bitmap != null) {
            acceptBitmap.accept(bitmap);
        } else {
            covertToBitmap(position, acceptBitmap);
        }
    }

    private void covertToBitmap(int position, Consumer<Bitmap> acceptBitmap) {
        if (mPdfUri == null) {
            // Failures here are posted too, so the consumer receives null on the main thread just
            // as it would receive a rendered page.
            mMainThreadHandler.post(() -> acceptBitmap.accept(null));
            return;
        }

        ParcelFileDescriptor pdfParcelFileDescriptor = Util.openPdfFile(mContext, mPdfUri);
        if (pdfParcelFileDescriptor == null) {
            mMainThreadHandler.post(() -> acceptBitmap.accept(null));
            return;
        }

        fixedThreadPool.execute(new PageRenderTask(this, pdfParcelFileDescriptor, position, acceptBitmap));
    }

    /**
     * setPdfUri
     *
     * @param uri uri
     */
    public void setPdfUri(Uri uri) {
        this.mPdfUri = uri;
        // mPageCount is left unchanged. calculateItemCount only recounts while it is 0, so a new
        // document's count has to come through setPageCount.
        this.mBitmapCache = new BitmapLruCache(BitmapLruCache.MAX_MEMORY_CACHE_SIZE);
    }

    /**
     * setPageCount
     *
     * @param pageCount pageCount
     */
    public void setPageCount(int pageCount) {
        this.mPageCount = pageCount;
    }

}
