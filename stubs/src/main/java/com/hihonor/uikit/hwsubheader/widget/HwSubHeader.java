/*
 * Stand-in for the vendor UI kit's HwSubHeader: a list with section headers, here the androidx
 * RecyclerView it extends; its adapter tells the item types apart with getItemType.
 */
package com.hihonor.uikit.hwsubheader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HwSubHeader extends RecyclerView {
    public HwSubHeader(Context context) {
        super(context);
    }

    public HwSubHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwSubHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecyclerView getRecyclerView() {
        return this;
    }

    /**
     * Adapter of a sub-header list: the item type of a position is the adapter's getItemType; a
     * position may bring its own header view.
     */
    public abstract static class SubHeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public abstract int getItemType(int position);

        public abstract View getHeaderViewAsPos(int position, Context context);

        @Override
        public int getItemViewType(int position) {
            return getItemType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }
}
