/*
 * Builds one preview page per image URI by drawing a chosen area of each image, centred, on a
 * white page shaped like the selected paper. Images are loaded asynchronously with Glide. When a
 * drawable arrives, a GIF contributes its first frame and any other drawable is cast to
 * BitmapDrawable. The page size comes from the media size in the print attributes, scaled to the
 * preview width. The rectangle at the same index in the rect list selects the source area, or the
 * whole image when that entry is null. In monochrome colour mode the image is drawn desaturated.
 */
package com.hihonor.print.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.print.PrintAttributes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.util.HnLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class ImageAreaPreviewRecyclerAdapter extends PreviewBaseRecyclerAdapter {
    private static final String TAG = "ImageAreaPreviewRecyclerAdapter";
    private static final int HALF_NUM = 2;
    /**
     * mImageUris and mRectList are parallel: position i uses image i and area i. Both are copies,
     * so later changes to the caller's lists do not reach the adapter.
     */
    private final ArrayList<Uri> mImageUris = new ArrayList<>();

    private final ArrayList<Rect> mRectList = new ArrayList<>();

    private final Context mContext;

    public ImageAreaPreviewRecyclerAdapter(Context context, ArrayList<Uri> data, List<Rect> rectList,
        HonorPrintAttributes honorPrintAttributes, PageRangeChangeListener pageRangeChangeListener) {
        super(honorPrintAttributes, pageRangeChangeListener);
        mContext = context;
        mImageUris.clear();
        mImageUris.addAll(data);
        mRectList.clear();
        mRectList.addAll(rectList);
        setMaxPreviewWidth(PrintPreviewUtils.getPreviewWidth(mContext));
    }

    @Override
    public int calculateItemCount() {
        // The item count follows the image list. mRectList must hold at least this many entries,
        // because get(position) is called for each shown item.
        return mImageUris.size();
    }

    @Override
    public void convertItemBitmap(Context context, final int position, final Consumer<Bitmap> acceptBitmap) {
        // Only onResourceReady calls the consumer; a cleared load just logs and delivers nothing.
        Glide.with(mContext).load(mImageUris.get(position)).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                Bitmap bitmap;
                if (drawable instanceof GifDrawable) {
                    bitmap = ((GifDrawable) drawable).getFirstFrame();
                } else {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
                PrintAttributes.MediaSize mediaSize = mHonorPrintAttributes.getHnPrintAttributes().getMediaSize();
                int targetWidth = mediaSize.getWidthMils();
                int targetHeight = mediaSize.getHeightMils();
                int maxPreviewWidth = PrintPreviewUtils.getPreviewWidth(mContext);
                // The height keeps the paper's aspect ratio. For example, A4 is 8268 × 11693 mils,
                // so with a preview width of 1000 the page becomes 1000 × 1414.
                Rect previewBitmapRect = new Rect(0, 0, maxPreviewWidth, (int) ((float) maxPreviewWidth * (targetHeight / (float) targetWidth)));
                HnLog.i(TAG, "convertToPreviewBitmaps: targetWidth =" + targetWidth + " targetHeight=" + targetHeight);

                Rect imgAreaRect = mRectList.get(position);
                acceptBitmap.accept(createPreviewBitmap(bitmap, imgAreaRect, previewBitmapRect));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                HnLog.i(TAG, "onLoadCleared, position = " + position);
            }
        });
    }

    private Bitmap createPreviewBitmap(Bitmap rawBitmap, Rect sourceImgAreaRect, Rect dstRect) {
        // RGB_565 has no alpha. Erasing to white first makes the margins around the fitted image
        // white.
        Bitmap bitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Setting saturation to 0 makes the paint draw every pixel in grey, so the preview shows
        // monochrome output.
        if (mHonorPrintAttributes.getHnPrintAttributes().getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        // A null area means the whole decoded image is used as the source.
        if (sourceImgAreaRect == null) {
            sourceImgAreaRect = new Rect(0, 0, rawBitmap.getWidth(), rawBitmap.getHeight());
        }
        Rect dstRectFinal = getContentDstRect(sourceImgAreaRect, dstRect);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(rawBitmap, sourceImgAreaRect, dstRectFinal, paint);
        return bitmap;
    }

    /**
     * The content is fitted inside the preview with the smaller of the two scale factors, which
     * keeps its proportions, and then centred. Example: content 400×200 in a 1000×1414 preview
     * gives widthRate 2.5 and heightRate 7.07, so rate 2.5 yields 1000×500 at left 0, top 457,
     * i.e. (0,457,1000,957).
     */
    private Rect getContentDstRect(Rect contentRect, Rect previewRect) {
        float widthRate = (float) previewRect.width() / contentRect.width();
        float heightRate = (float) previewRect.height() / contentRect.height();
        float rate = Math.min(widthRate, heightRate);
        int contentScaleWidth = (int) (rate * contentRect.width());
        int contentScaleHeight = (int) (rate * contentRect.height());

        int left = (previewRect.width() - contentScaleWidth) / HALF_NUM;
        int top = (previewRect.height() - contentScaleHeight) / HALF_NUM;

        return new Rect(left, top, left + contentScaleWidth, top + contentScaleHeight);
    }
}
