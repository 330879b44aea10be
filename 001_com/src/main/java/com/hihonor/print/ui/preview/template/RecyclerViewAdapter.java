/*
 * Shows a row of image thumbnails loaded with Glide from a list of URIs and marks one position as
 * selected. onBindViewHolder styles each row by comparing its position with mCurrentPosition. It
 * then installs a click handler that moves the selection, rebinds all rows and reports the
 * position to the optional OnItemClickListener. setCurrentPosition moves the selection from code
 * after a range check. onViewRecycled clears the image and the click handler, so a reused holder
 * starts with no stale state.
 */
package com.hihonor.print.ui.preview.template;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

    private final ArrayList<Uri> mUris;
    private final LayoutInflater mInflater;
    /**
     * The constructor does not range-check this, so an out-of-range starting value simply leaves
     * no row drawn as selected.
     */
    private int mCurrentPosition;
    private OnItemClickListener mListener;

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * 构造方法
     *
     * @param context context
     * @param uris uris
     * @param position position
     */
    public RecyclerViewAdapter(Context context, ArrayList<Uri> uris, int position) {
        mUris = uris;
        mInflater = LayoutInflater.from(context);
        mCurrentPosition = position;
    }

    /**
     * onCreateViewHolder
     *
     * @param parent parent
     * @param viewType viewType
     * @return MyViewHolder
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.template_item, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * onBindViewHolder
     *
     * @param holder holder
     * @param position position
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // Selection styling comes before the URI check, so rows without an image still show
        // whether they are selected.
        if (position == mCurrentPosition) {
            holder.mSelectedView.setBackgroundResource(R.drawable.template_item_selected_bg);
            holder.mSelectedView.setVisibility(View.VISIBLE);
        } else {
            holder.mSelectedView.setBackgroundResource(R.drawable.template_item_unselected_bg);
            holder.mSelectedView.setVisibility(View.GONE);
        }

        // A null URI leaves the row with no image and no click handler, so touch cannot select it.
        if (mUris == null || mUris.get(position) == null) {
            return;
        }
        Glide.with(holder.mImageView).load(mUris.get(position)).into(holder.mImageView);
        holder.mRootView.setOnClickListener(v -> {
            // The position is captured at bind time; notifyDataSetChanged rebinds every row, which
            // clears the frame on the previously selected one.
            mCurrentPosition = position;
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mUris.size();
    }

    /**
     * setCurrentPosition
     *
     * @param position position
     */
    public void setCurrentPosition(int position) {
        // Out-of-range values are ignored; with 4 URIs, both -1 and 4 leave the selection and the
        // rows untouched.
        if (position < 0 || position >= mUris.size()) {
            return;
        }
        mCurrentPosition = position;
        notifyDataSetChanged();
    }

    /**
     * 设置监听事件
     *
     * @param onItemClickListener listener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mListener = onItemClickListener;
    }

    @Override
    public void onViewRecycled(@NonNull MyViewHolder holder) {
        super.onViewRecycled(holder);
        // The click listener is removed as well, so a recycled holder cannot report the old
        // position.
        holder.mImageView.setImageBitmap(null);
        holder.mRootView.setOnClickListener(null);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        HwImageView mImageView;
        View mRootView;
        View mSelectedView;

        MyViewHolder(View itemView) {
            super(itemView);
            mRootView = itemView;
            mImageView = itemView.findViewById(R.id.template_image);
            mSelectedView = itemView.findViewById(R.id.template_selected_view);
        }
    }

    /**
     * 条目点击监听
     */
    public interface OnItemClickListener {
        /**
         * onItemClick
         *
         * @param position position
         */
        void onItemClick(int position);
    }
}
