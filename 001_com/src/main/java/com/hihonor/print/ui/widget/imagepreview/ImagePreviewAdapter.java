/*
 * Maps each adapter position to an image of the URI list shifted by one, hiding the first and last
 * positions. A bound page either reuses a bitmap already kept under its position or asks Glide to
 * load its URI at a size taken from the print attributes' media size. Every loaded bitmap is
 * stored in the shared position-keyed array that getBitmapByPosition reads.
 */
package com.hihonor.print.ui.widget.imagepreview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hihonor.print.R;
import com.hihonor.print.ui.HonorPrintAttributes;

import java.util.List;

/**
 * Pages of the printing screen: one per image, plus an empty placeholder at each end so the
 * first and last image can be centred. Loaded images are kept for the blurred background.
 */
public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.ViewHolder> {
    /**
     * One hidden page before the first image and one after the last; an empty URI list still
     * yields two items.
     */
    private static final int PLACEHOLDER_COUNT = 2;

    private final List<Uri> mImageUris;
    private final HonorPrintAttributes mHonorPrintAttributes;
    /**
     * Keyed by adapter position, not image index, and no entry is removed here.
     */
    private final SparseArray<Bitmap> mBitmaps = new SparseArray<>();

    public ImagePreviewAdapter(List<Uri> imageUris, HonorPrintAttributes honorPrintAttributes) {
        mImageUris = imageUris;
        mHonorPrintAttributes = honorPrintAttributes;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_preview_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        boolean isPlaceholder = position == 0 || position == getItemCount() - 1;
        holder.itemView.setVisibility(isPlaceholder ? View.INVISIBLE : View.VISIBLE);
        // Holders are reused, so any image left from an earlier position is cleared first.
        holder.mImageView.setImageDrawable(null);
        if (isPlaceholder) {
            return;
        }
        Bitmap cached = mBitmaps.get(position);
        if (cached != null) {
            holder.mImageView.setImageBitmap(cached);
            return;
        }
        // The media size in thousandths of an inch divided by ten, clamped to at least 1: for ISO
        // A4 (8268 x 11693 mils) the request is 826 x 1169.
        int width = Math.max(1, mHonorPrintAttributes.getHnPrintAttributes().getMediaSize().getWidthMils() / 10);
        int height = Math.max(1, mHonorPrintAttributes.getHnPrintAttributes().getMediaSize().getHeightMils() / 10);
        // Position minus one skips the leading placeholder: position 1 loads the first URI.
        Glide.with(holder.itemView).asBitmap().load(mImageUris.get(position - 1))
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        mBitmaps.put(position, resource);
                        // The holder may be rebound to another page before the load ends; the
                        // bitmap is still cached for its position, but shown only if the holder
                        // still sits there.
                        if (holder.getBindingAdapterPosition() == position) {
                            holder.mImageView.setImageBitmap(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Glide is releasing the bitmap here, so the view stops drawing it.
                        holder.mImageView.setImageDrawable(placeholder);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return mImageUris.size() + PLACEHOLDER_COUNT;
    }

    /**
     * @param position adapter position
     * @return the loaded image of that page, null while it loads or for a placeholder
     */
    @Nullable
    public Bitmap getBitmapByPosition(int position) {
        return mBitmaps.get(position);
    }

    /**
     * One page: the image and the mask the page transformer darkens.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mImageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image_preview_image);
        }
    }
}
