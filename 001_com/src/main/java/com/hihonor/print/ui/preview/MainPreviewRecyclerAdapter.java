/*
 * Displays a list of bitmaps as preview pages and, when a listener is supplied, lets the user tick
 * pages to build a custom page range. Each click updates mCustomPageRanges through PageRangeUtils
 * and reports the new ranges together with the clicked position. notifyPageRangeChanged pushes
 * ranges in from outside and rebinds every item so the checkboxes match them.
 */
package com.hihonor.print.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PageRange;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.R;
import com.hihonor.print.ui.util.PageRangeUtils;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;

/**
 * Main RecyclerViewAdapter
 *
 * @hide
 */
public class MainPreviewRecyclerAdapter extends RecyclerView.Adapter<MainPreviewRecyclerAdapter.MyViewHolder> {
    private static final String TAG = "MyRecyclerAdapter";

    /**
     * The caller's list is kept by reference, not copied, so the item count follows changes the
     * caller makes to it.
     */
    private final ArrayList<Bitmap> mDatas;

    private final Context mContext;

    private final LayoutInflater inflater;

    private final boolean mShowPageRange;

    private final PageRangeChangeListener mListener;

    /**
     * Starts with all pages selected, so every checkbox is ticked until a range changes.
     */
    private PageRange[] mCustomPageRanges = new PageRange[] {PageRange.ALL_PAGES};

    /**
     * MainPreviewRecyclerAdapter
     *
     * @param mContext Context
     * @param mDatas ArrayList
     * @param mListener PageRangeChangeListener
     *
     * @hide
     */
    public MainPreviewRecyclerAdapter(Context mContext,
        ArrayList<Bitmap> mDatas, PageRangeChangeListener mListener) {
        this.mContext = mContext;
        this.mDatas = mDatas;
        inflater = LayoutInflater.from(mContext);
        this.mListener = mListener;
        // A null listener turns off the page counter and the checkboxes for every item.
        this.mShowPageRange = (mListener != null);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is picked when each holder is created, so a single bitmap gets the
        // single-image layout and two or more get the list layout.
        int layoutId = getItemCount() == 1 ? R.layout.item_single_image : R.layout.item_main_preview;
        View view = inflater.inflate(layoutId, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        if (mDatas.get(position) == null) {
            holder.mHolderImage.setImageBitmap(null);
        } else {
            holder.mHolderImage.setImageBitmap(mDatas.get(position));
        }

        if (mShowPageRange) {
            holder.mTextView.setText((position + 1) + "/" + mDatas.size());
            // The listener is set again on every bind because holders are reused. It reads
            // holder.getAdapterPosition() at click time, so it acts on the page currently shown.
            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view instanceof HwCheckBox) {
                        HwCheckBox checkBox = (HwCheckBox) view;
                        // The checkbox state has already toggled when onClick runs, so a checked
                        // box adds the page and an unchecked one removes it.
                        if (checkBox.isChecked()) {
                            mCustomPageRanges = PageRangeUtils.addPosition(mCustomPageRanges, holder.getAdapterPosition());
                        } else {
                            mCustomPageRanges = PageRangeUtils.removePosition(mCustomPageRanges, holder.getAdapterPosition(), getItemCount());
                        }
                        if (mListener != null) {
                            mListener.onCustomPageRangeChanged(mCustomPageRanges, holder.getAdapterPosition());
                        }
                    }
                }
            });
            // Restores the tick from the current ranges. setChecked does not trigger the click
            // listener, so binding never changes the ranges.
            holder.mCheckBox.setChecked(PageRangeUtils.contains(mCustomPageRanges, holder.getAdapterPosition()));
        } else {
            holder.mTextView.setVisibility(View.GONE);
            holder.mCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * notifyPageRangeChanged
     *
     * @param customPageRanges PageRange[]
     *
     * @hide
     */
    public void notifyPageRangeChanged(PageRange[] customPageRanges) {
        // The array is cloned so later changes the caller makes to its array do not alter this
        // adapter's selection.
        mCustomPageRanges = customPageRanges.clone();
        // Rebinds all items so each checkbox reflects the new ranges.
        notifyDataSetChanged();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        HwImageView mHolderImage;
        HwCheckBox mCheckBox;
        HwTextView mTextView;
        MyViewHolder(View itemView) {
            super(itemView);
            mHolderImage = itemView.findViewById(R.id.iv);
            // Caps the image width at the preview width for every holder.
            mHolderImage.setMaxWidth(PrintPreviewUtils.getPreviewWidth(mContext));
            mCheckBox = itemView.findViewById(R.id.cb_page_check);
            mTextView = itemView.findViewById(R.id.tv_page_num);
        }
    }

    public interface PageRangeChangeListener {
        /**
         * changedPage is the adapter position of the clicked item, counted from 0.
         */
        void onCustomPageRangeChanged(PageRange[] customPageRanges, int changedPage);
    }
}
