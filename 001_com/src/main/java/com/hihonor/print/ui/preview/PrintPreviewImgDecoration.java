package com.hihonor.print.ui.preview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.password.util.DimensionUtil;

/**
 * print preview RecyclerView image item decoration
 */
public class PrintPreviewImgDecoration extends RecyclerView.ItemDecoration {
    /**
     * Each neighbour adds half the system spacing, so the gap between two items is one full
     * spacing.
     */
    private static final int HALF_NUM = 2;

    private final Context mContext;

    /**
     * construction of print preview recycler view item decoration
     *
     * @param context mContext
     */
    public PrintPreviewImgDecoration(Context context) {
        this.mContext = context;
    }

    /**
     * Example: a spacing of 16 px gives 8 px per side, so inner gaps are 16 px and outer edges get
     * 0. A single item gets no offset at all.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Set divider half between image
        int offset = DimensionUtil.getSystemDimen(mContext, 33620187) / HALF_NUM;
        // RecyclerView getChildAdapterPosition get adapter position
        int itemPosition = parent.getChildAdapterPosition(view);
        // Set left divider when image is not the first image
        if (itemPosition != 0) {
            outRect.left = offset;
        }

        // Set right divider when image is not the last image
        if (itemPosition != parent.getAdapter().getItemCount() - 1) {
            outRect.right = offset;
        }
    }
}
