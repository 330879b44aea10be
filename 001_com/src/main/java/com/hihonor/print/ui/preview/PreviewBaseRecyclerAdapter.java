/*
 * Feeds print preview pages to a RecyclerView: a subclass reports the page count and hands back
 * each page's rendered bitmap through a callback, and this class scales that bitmap into a target
 * rectangle whose aspect ratio follows the media size. Every bind first shows one shared
 * placeholder bitmap sized to the target rectangle, then swaps in the real image when the subclass
 * calls back. When a listener is given, each page also gets an "n/total" label and a checkbox that
 * edits the custom page ranges and reports them to the listener. The target rectangle and
 * placeholder come from the preview width, so a positive width should be set before items are
 * bound.
 */
package com.hihonor.print.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.print.PageRange;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PageRangeUtils;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.widget.CustomPreviewItem;
import com.hihonor.print.util.HnLog;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;

import java.util.function.Consumer;

public abstract class PreviewBaseRecyclerAdapter
        extends RecyclerView.Adapter<PreviewBaseRecyclerAdapter.MyViewHolder> {
    private static final String TAG = "PreviewBaseRecyclerAdapter";

    protected HonorPrintAttributes mHonorPrintAttributes;

    /**
     * Width in pixels used as the target rectangle's width; it stays 0 until setMaxPreviewWidth or
     * updatePreviewWidth is called.
     */
    protected int mMaxPreviewWidth = 0;

    /**
     * Rectangle at origin 0,0 that preview images are fitted into; built lazily on first bind and
     * rebuilt whenever the attributes or the width change.
     */
    protected Rect mTargetRect = null;

    /**
     * Starts as all pages; rebinding with page range controls replaces it with the ranges held by
     * the attributes.
     */
    private PageRange[] mCustomPageRanges = {PageRange.ALL_PAGES};

    /**
     * One bitmap shared by every item while its real page loads; it is recycled and recreated each
     * time the target rectangle is recomputed.
     */
    private Bitmap mPlaceHolderBitmap = null;

    /**
     * Filling mode from the attributes, passed to createPreviewImage to decide how each page is
     * scaled into the target rectangle.
     */
    private int mScaleMode;

    private final PageRangeChangeListener mListener;

    /**
     * Fixed at construction: label and checkbox are shown only when a listener exists.
     */
    private final boolean isNeedShowPageRange;

    /**
     * PreviewBaseRecyclerAdapter constructor
     *
     * @param honorPrintAttributes print attributes
     * @param listener page range listener, or null to hide the page range controls
     */
    public PreviewBaseRecyclerAdapter(HonorPrintAttributes honorPrintAttributes,
            PageRangeChangeListener listener) {
        this.mHonorPrintAttributes = honorPrintAttributes;
        mScaleMode = honorPrintAttributes.getFillingMode();
        mListener = listener;
        isNeedShowPageRange = listener != null;
    }

    /**
     * convert rendered bitmap.
     *
     * @param context context
     * @param position page position.
     * @param consumer bitmap consumer.
     */
    public abstract void convertItemBitmap(Context context, int position,
            Consumer<Bitmap> consumer);

    /**
     * calculate item count.
     *
     * @return item count.
     */
    public abstract int calculateItemCount();

    /**
     * whether bitmap want to display at center.
     *
     * @return true if need display at center. otherwise false.
     */
    public boolean needShowAsCentered() {
        return true;
    }

    /**
     * The will be invoked when whether page range changed.
     *
     * @param pageRanges new pageranges.
     */
    public void notifyPageRangeChanged(PageRange[] pageRanges) {
        // The array is cloned so later writes to the caller's array do not change the adapter's
        // ranges.
        mCustomPageRanges = pageRanges.clone();
        notifyDataSetChanged();
    }

    /**
     * The will be invoked when print attrs changed.
     *
     * @param honorPrintAttributes new print attributes.
     */
    public void notifyPrintAttrChanged(HonorPrintAttributes honorPrintAttributes) {
        if (honorPrintAttributes == null) {
            return;
        }
        this.mHonorPrintAttributes = honorPrintAttributes;
        mScaleMode = honorPrintAttributes.getFillingMode();
        // The media size may have changed, which changes the aspect ratio, so the rectangle and
        // the placeholder are rebuilt before rebinding.
        mTargetRect = getTargetRect(mMaxPreviewWidth);
        createPlaceHolderBitmap(mTargetRect);
        notifyDataSetChanged();
    }

    /**
     * Set max preview width
     *
     * @param width max width
     */
    public void setMaxPreviewWidth(int width) {
        mMaxPreviewWidth = width;
    }

    /**
     * update aosp preview when document complete.
     *
     * @param honorPrintAttributes print attrs to be used.
     */
    public void updateAospPreviewAfterDocComplete(HonorPrintAttributes honorPrintAttributes) {
        if (honorPrintAttributes == null) {
            return;
        }
        mHonorPrintAttributes = honorPrintAttributes;
        mScaleMode = honorPrintAttributes.getFillingMode();
        mTargetRect = getTargetRect(mMaxPreviewWidth);
        createPlaceHolderBitmap(mTargetRect);
        // Unlike notifyPrintAttrChanged, this also takes the page ranges from the attributes.
        mCustomPageRanges = mHonorPrintAttributes.getPageRanges();
        notifyDataSetChanged();
    }

    /**
     * update preview width
     *
     * @param maxWidth max width
     */
    public void updatePreviewWidth(int maxWidth) {
        mMaxPreviewWidth = maxWidth;
        mTargetRect = getTargetRect(mMaxPreviewWidth);
        createPlaceHolderBitmap(mTargetRect);
        notifyDataSetChanged();
    }

    @Override
    public PreviewBaseRecyclerAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,
            int viewType) {
        // single-page layout when only one item, otherwise the list item layout
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                getItemCount() == 1
                        ? R.layout.preview_item_center :
                        R.layout.preview_item_normal, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder,
            int position) {
        // Fallback for binds that happen before any attribute or width update has built the
        // rectangle.
        if (mTargetRect == null) {
            mTargetRect = getTargetRect(mMaxPreviewWidth);
        }
        if (mPlaceHolderBitmap == null) {
            createPlaceHolderBitmap(mTargetRect);
        }
        holder.mPreviewItem.setHwImageViewBitmap(mPlaceHolderBitmap);
        // Lets the item keep the media proportions, e.g. a 1000x1414 rectangle gives a ratio of
        // about 0.707.
        holder.mPreviewItem.setAspectRatio((float) mTargetRect.width() / (float) mTargetRect.height());
        holder.mPreviewItem.setEmptyViewVisibility(View.VISIBLE);
        // The callback may run after the holder has been reused, so the label and checkbox read
        // the holder's current positions.
        convertItemBitmap(holder.mPreviewItem.getContext(), position, (o) -> {
            // The instanceof test turns a null result into null; a null bitmap leaves the image
            // cleared and the empty view showing.
            Bitmap bitmap = o instanceof Bitmap ? o : null;
            holder.mPreviewItem.setHwImageViewBitmap(bitmap != null
                    ? PrintPreviewUtils.createPreviewImage(bitmap, mHonorPrintAttributes,
                    mScaleMode, mTargetRect, needShowAsCentered())
                    : null);
            holder.mPreviewItem.setEmptyViewVisibility(bitmap != null ? View.GONE :
                    View.VISIBLE);
            if (isNeedShowPageRange) {
                // Label is one-based, e.g. layout position 2 in a 5-page list shows "3/5".
                holder.mPreviewItem.setHwTextViewText(
                        holder.getLayoutPosition() + 1 + "/" + PreviewBaseRecyclerAdapter.this.getItemCount());
                holder.mPreviewItem.setHwTextViewVisibility(bitmap != null ? View.VISIBLE :
                        View.GONE);
                // The checkbox is hidden for a single page, since there is nothing to choose
                // between.
                holder.mPreviewItem.setHwCheckBoxVisibility(bitmap != null
                        && PreviewBaseRecyclerAdapter.this.getItemCount() > 1
                        ? View.VISIBLE : View.GONE);
                // Reloads the ranges from the current attributes so the checkbox state reflects
                // them.
                mCustomPageRanges = mHonorPrintAttributes.getPageRanges();
                // The click handler captures the position this bind was made for.
                holder.mPreviewItem.setHwCheckBoxClickListener(
                        view -> handlePageRangesClicked(view, position));
                holder.mPreviewItem.setHwCheckBoxChecked(PageRangeUtils.contains(mCustomPageRanges,
                        holder.getAdapterPosition()));
            } else {
                holder.mPreviewItem.setHwTextViewVisibility(View.GONE);
                holder.mPreviewItem.setHwCheckBoxVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return calculateItemCount();
    }

    private void createPlaceHolderBitmap(Rect targetRect) {
        // An empty or missing rectangle keeps whatever placeholder already exists and only logs.
        if (targetRect == null || targetRect.width() <= 0 || targetRect.height() <= 0) {
            HnLog.e(TAG, "create placeholder bitmap failed: width or height is invalid");
            return;
        }

        // The old placeholder is recycled before replacement to free its pixel memory.
        if (mPlaceHolderBitmap != null && !mPlaceHolderBitmap.isRecycled()) {
            mPlaceHolderBitmap.recycle();
        }
        int width = targetRect.width();
        int height = targetRect.height();
        try {
            mPlaceHolderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            HnLog.e(TAG, "OOM when creating placeholder bitmap: " + e.getMessage());
            // On out of memory, retries at half size in the one-byte ALPHA_8 format, e.g.
            // 1000x1414 becomes 500x707; an error from this retry is not caught.
            mPlaceHolderBitmap = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ALPHA_8);
        }
    }

    /**
     * get the target rect to restrict the preview image
     *
     * @param previewWidth new preview width
     * @return target rect
     */
    private Rect getTargetRect(int previewWidth) {

        HnPrintAttributes hnPrintAttributes = mHonorPrintAttributes.getHnPrintAttributes();
        int printerPxWidth = hnPrintAttributes.getMediaSize().getWidthMils();
        int printerPxHeight = hnPrintAttributes.getMediaSize().getHeightMils();
        // Height keeps the media proportions, e.g. width 1080 with media 8500x11000 mils gives
        // 1080 × 1.2941 ≈ 1397.6, rounded to 1398.
        int previewHeight = Math.round(previewWidth * ((float) printerPxHeight / (float) printerPxWidth));
        return new Rect(0, 0, previewWidth, previewHeight);
    }

    private void handlePageRangesClicked(
            View view, int position) {
        // Positions outside the current page count are ignored.
        if (position < 0 || position >= getItemCount()) {
            HnLog.i(TAG, "handlePageRangesClicked: handle Invalid position");
            return;
        }
        if (view instanceof HwCheckBox) {
            // The checkbox's checked state at click time decides whether the page is added to or
            // removed from the ranges.
            if (((HwCheckBox) view).isChecked()) {
                mCustomPageRanges = PageRangeUtils.addPosition(
                        mCustomPageRanges, position);
            } else {
                mCustomPageRanges = PageRangeUtils.removePosition(
                        mCustomPageRanges, position, getItemCount());
            }
            // The updated ranges are reported along with the clicked position and the current page
            // count.
            if (mListener != null) {
                mListener.onCustomPageRangeChanged(mCustomPageRanges, position,
                        getItemCount());
            }
        }
    }

    /**
     * The listener interface for receiving preview page range changes.
     *
     */
    public interface PageRangeChangeListener {
        /**
         * The will be invoked when custom print page range changed.
         *
         * @param pageRanges current pageranges.
         * @param checkedPosition current position.
         * @param pageCount print pageCount.
         */
        void onCustomPageRangeChanged(PageRange[] pageRanges, int checkedPosition, int pageCount);
    }

    /**
     * Holds the CustomPreviewItem with id preview_item, which both the centered and the normal
     * item layouts provide.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        CustomPreviewItem mPreviewItem;

        MyViewHolder(View itemView) {
            super(itemView);
            mPreviewItem = itemView.findViewById(R.id.preview_item);
        }
    }
}
