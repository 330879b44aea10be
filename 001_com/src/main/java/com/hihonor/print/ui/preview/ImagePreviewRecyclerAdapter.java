/*
 * Shows one preview item per image URI, loading each with Glide and handing the resulting bitmap
 * to the consumer the base adapter supplies. For animated GIFs only the first frame is used.
 */
package com.hihonor.print.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;

import java.util.ArrayList;
import java.util.function.Consumer;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Image RecyclerViewAdapter
 *
 * @hide
 */
public class ImagePreviewRecyclerAdapter extends PreviewBaseRecyclerAdapter {
    /**
     * One entry per item; an item's position is its index here.
     */
    private ArrayList<Uri> mUriLists = new ArrayList<>();

    /**
     * ImagePreviewRecyclerAdapter
     *
     * @param context Context
     * @param imageList ArrayList
     * @param printAttributes HonorPrintAttributes
     * @param listener PageRangeChangeListener
     *
     * @hide
     */
    public ImagePreviewRecyclerAdapter(Context context, ArrayList<Uri> imageList,
            HonorPrintAttributes printAttributes, PageRangeChangeListener listener) {
        super(printAttributes, listener);
        // Copies the caller's URIs, so later changes to the caller's list do not change the item
        // count.
        mUriLists.clear();
        mUriLists.addAll(imageList);
        setMaxPreviewWidth(PrintPreviewUtils.getPreviewWidth(context));
    }

    @Override
    public int calculateItemCount() {
        return mUriLists.size();
    }

    @Override
    public void convertItemBitmap(Context context, int position, Consumer<Bitmap> consumer) {
        Uri imageUri = mUriLists.get(position);
        // The cache signature comes from this value instead of the URI alone. Glide therefore
        // reuses a cached load only while the value stays the same.
        int hashCode = Util.getImageUriHashCode(imageUri, context);
        Glide.with(context).load(imageUri)
                .signature(new ObjectKey(hashCode))
                .into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                Bitmap bitmap = null;
                if (drawable instanceof GifDrawable) {
                    bitmap = ((GifDrawable) drawable).getFirstFrame();
                } else {
                    // Any drawable that is not a GifDrawable is treated as a BitmapDrawable.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    bitmap = bitmapDrawable.getBitmap();
                }
                consumer.accept(bitmap);
            }
        });
    }
}
