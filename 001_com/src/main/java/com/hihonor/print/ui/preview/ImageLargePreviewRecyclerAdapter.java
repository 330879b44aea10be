/*
 * Splits one image into a grid of page-sized tiles and shows each tile as one preview item.
 * getPageCount works out the tile size from an A4 page at the print resolution and from the
 * image's pixel size. It stores the grid counts and the tile size, which getRect later uses to
 * turn an item position into a source rectangle. convertItemBitmap returns a cached tile when
 * there is one; otherwise it decodes that rectangle on a worker pool and delivers it on the main
 * thread. setCurrentScaleNum rebuilds the grid and replaces the cache, so it has to run before
 * tiles of the new grid are requested.
 */
package com.hihonor.print.ui.preview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.print.PrintAttributes;
import android.util.Size;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.picconvert.GifImageDecoder;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.BitmapLruCache;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.util.HnLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Image RecyclerViewAdapter
 *
 * @hide
 */
public class ImageLargePreviewRecyclerAdapter extends PreviewBaseRecyclerAdapter {
    private static final String TAG = "ImageLargePreviewRecyclerAdapter";

    private static final int DEFAULT_QUALITY = 100;

    private static final int PAGE_COUNT_MIN = 1;

    /**
     * getPageCount compares the image height against this value to detect an unreadable image
     * size, and then falls back to a single page.
     */
    private static final int UNAVAILABLE_SIZE = -1;

    private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    /**
     * Tiles are keyed by item position. setCurrentScaleNum replaces the whole cache, so positions
     * from an old grid never return stale tiles.
     */
    BitmapLruCache mBitmapCache = new BitmapLruCache(BitmapLruCache.MAX_MEMORY_CACHE_SIZE);

    /**
     * Tile decodes run here, with up to one running at a time per available processor.
     */
    private final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(AVAILABLE_PROCESSORS);

    final Handler mMainThreadHandler;

    final Uri mImageUri;

    final Context mContext;

    /**
     * Equals mRowNum * mLineNum, or PAGE_COUNT_MIN when the image size is unknown.
     */
    private int mPageCount;

    private Size mTargetImageSize;

    /**
     * Number of tile columns across the image width, set by getPageCount; getRect divides a
     * position by it to get the row.
     */
    private int mLineNum;

    /**
     * Number of tile rows down the image height.
     */
    private int mRowNum;

    /**
     * Each side of the page-sized tile is divided by this number. The field initialiser runs
     * before the constructor body, so the first getPageCount sees 1.
     */
    private int mCurrentScaleNum = 1;

    /**
     * ImageLargePreviewRecyclerAdapter
     *
     * @param context Context
     * @param imageUri Uri
     * @param printAttributes HonorPrintAttributes
     * @param listener PageRangeChangeListener
     *
     * @hide
     */
    public ImageLargePreviewRecyclerAdapter(Context context, Uri imageUri,
                                       HonorPrintAttributes printAttributes, PageRangeChangeListener listener) {
        super(printAttributes, listener);
        mMainThreadHandler = new Handler(context.getMainLooper());
        mImageUri = imageUri;
        mContext = context;
        // The grid is computed here so that mLineNum, mRowNum and mTargetImageSize are set before
        // any item is bound.
        mPageCount = getPageCount();
        setMaxPreviewWidth(PrintPreviewUtils.getPreviewWidth(context));
    }

    @Override
    public boolean needShowAsCentered() {
        return false;
    }

    @Override
    public int calculateItemCount() {
        return mPageCount;
    }

    @Override
    public void convertItemBitmap(Context context, int position, Consumer<Bitmap> consumer) {
        // On a cache hit the consumer is called synchronously on the calling thread; on a miss it
        // is called later on the main thread.
        Bitmap cacheImage = mBitmapCache.getBitmap(position);
        if (cacheImage != null) {
            consumer.accept(cacheImage);
            return;
        }
        covertToBitmap(position, consumer);
    }

    private void covertToBitmap(int position, Consumer<Bitmap> consumer) {
        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                InputStream inStream = null;
                try {
                    // A GIF's first frame is re-encoded as a full-quality JPEG in memory, so the
                    // region decoder reads JPEG data rather than the GIF.
                    if ("gif".equals(PrintPreviewUtils.getImageMineType(mContext, mImageUri))) {
                        ContentResolver contentResolver = mContext.getContentResolver();
                        Bitmap bitmap = null;
                        try (InputStream inputStream = contentResolver.openInputStream(mImageUri)) {
                            GifImageDecoder gifImageDecoder = new GifImageDecoder();
                            bitmap = gifImageDecoder.getFirstFrameBit(inputStream);
                        }
                        if (bitmap != null) {
                            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_QUALITY, outputStream);
                                inStream = new ByteArrayInputStream(outputStream.toByteArray());
                            }
                        }
                    } else {
                        inStream = mContext.getContentResolver().openInputStream(mImageUri);
                    }
                    // Null when no GIF frame could be extracted or the resolver returned no
                    // stream.
                    if (inStream == null) {
                        HnLog.e(TAG, "Failed to open image stream.");
                        return;
                    }
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inStream, false);
                    if (bitmapRegionDecoder == null) {
                        HnLog.e(TAG, "Failed to decode bitmap bitmapRegionDecoder is null.");
                        return;
                    }
                    Rect reSizeRect = getRect(position);
                    // Only the tile's rectangle is decoded, in ARGB_8888 with no subsampling.
                    Bitmap bitmap = bitmapRegionDecoder.decodeRegion(reSizeRect, getOptions());
                    // A new decoder is built for every tile, so each one is released right after
                    // its single region.
                    bitmapRegionDecoder.recycle();
                    mBitmapCache.putBitmap(position, bitmap);
                    mMainThreadHandler.post(()-> consumer.accept(bitmap));
                } catch (IOException e) {
                    HnLog.e(TAG, "run: " + e.getMessage());
                } finally {
                    // Closes either the in-memory JPEG stream or the resolver stream, whether or
                    // not decoding succeeded.
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            HnLog.e(TAG, "inputStream close: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    final BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        return options;
    }

    private int getPageCount() {
        HnPrintAttributes mHnPrintAttribute = mHonorPrintAttributes.getHnPrintAttributes();
        // The grid always uses ISO A4; only the resolution comes from the print attributes.
        PrintAttributes.MediaSize mMediaSize = PrintAttributes.MediaSize.ISO_A4;
        int horizontalDpi = mHnPrintAttribute.getResolution().getHorizontalDpi();
        int verticalDpi = mHnPrintAttribute.getResolution().getVerticalDpi();
        // Page pixels are page inches times dpi, truncated, so an A4 width of about 8.27 inches at
        // 300 dpi gives roughly 2480 pixels.
        int imageHorizontalPixelNum =
                (int) ((((float) mMediaSize.getWidthMils()) / 1000.0F) * horizontalDpi);
        int imageVerticalPixelNum =
                (int) ((((float) mMediaSize.getHeightMils()) / 1000.0F) * verticalDpi);
        Size originBitmapSize = PrintPreviewUtils.getOriginalBitmapSize(mContext, mImageUri);
        if (originBitmapSize.getHeight() == UNAVAILABLE_SIZE) {
            return PAGE_COUNT_MIN;
        }
        int actuallyPixelWidth = originBitmapSize.getWidth();
        int actuallyPixelHeight = originBitmapSize.getHeight();
        // Scales the page to the image. Example: a 2000 x 3000 pixel page and a 2000 x 7000 image
        // give min(1.0, 2.33) = 1, so the tile keeps the page's shape and matches the image on its
        // tighter side.
        float scale = Math.min((float) actuallyPixelWidth / imageHorizontalPixelNum,
                (float) actuallyPixelHeight / imageVerticalPixelNum);

        float targetImageWidth = ((float) 1 / mCurrentScaleNum) * (imageHorizontalPixelNum * scale);
        float targetImageHeight = ((float) 1 / mCurrentScaleNum) * (imageVerticalPixelNum * scale);
        // Rounds up so a partial tile at the edge still counts. Continuing the example with scale
        // number 1, the tiles are 2000 x 3000, giving 1 column and ceil(2.33) = 3 rows, or 3
        // pages. With scale number 2, the tiles are 1000 x 1500, giving 2 columns and 5 rows, or
        // 10 pages.
        mLineNum = (int) Math.ceil((float) actuallyPixelWidth / targetImageWidth);
        mRowNum = (int) Math.ceil((float) actuallyPixelHeight / targetImageHeight);
        mTargetImageSize = new Size(Math.round(targetImageWidth), Math.round(targetImageHeight));
        return mRowNum * mLineNum;
    }

    /**
     * Maps a position row by row onto the grid and clips the last row and column to the image.
     * Example: with 1000 x 1500 tiles, 2 columns and a 2000 x 7000 image, position 9 gives row 4,
     * column 1, and the rect (1000, 6000, 2000, 7000).
     */
    final Rect getRect(int position) {
        int reSizeWidth = mTargetImageSize.getWidth();
        int reSizeHeight = mTargetImageSize.getHeight();
        int row = position / mLineNum;
        int line = position % mLineNum;
        Size originBitmapSize = PrintPreviewUtils.getOriginalBitmapSize(mContext, mImageUri);
        int right = Math.min((line + 1) * reSizeWidth, originBitmapSize.getWidth());
        int bottom = Math.min((row + 1) * reSizeHeight, originBitmapSize.getHeight());
        return new Rect(line * reSizeWidth, row * reSizeHeight, right, bottom);
    }

    /**
     * getLineNum
     *
     * @return mLineNum
     *
     * @hide
     */
    public int getLineNum() {
        return mLineNum;
    }

    /**
     * getRowNum
     *
     * @return mRowNum
     *
     * @hide
     */
    public int getRowNum() {
        return mRowNum;
    }

    /**
     * getTargetImageSize
     *
     * @return mTargetImageSize
     *
     * @hide
     */
    public Size getTargetImageSize() {
        return mTargetImageSize;
    }

    /**
     * setCurrentScaleNum
     *
     * @param currentScaleNum currentScaleNum
     *
     * @hide
     */
    public void setCurrentScaleNum(int currentScaleNum) {
      // Recomputes the tile grid and drops the tiles of the old one. A larger number gives more,
      // smaller tiles.
      mCurrentScaleNum = currentScaleNum;
      mPageCount = getPageCount();
      // A fresh cache is created rather than the old one being cleared. No item-change
      // notification is sent from here.
      mBitmapCache = new BitmapLruCache(BitmapLruCache.MAX_MEMORY_CACHE_SIZE);
    }
}
