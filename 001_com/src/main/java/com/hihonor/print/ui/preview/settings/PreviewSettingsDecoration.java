/*
 * Item decoration that adds grid spacing around each settings cell. Cells whose view type equals
 * the excluded type get the default offsets instead. The column comes from the adapter position,
 * and left and right offsets swap in right-to-left layouts. includeEdge chooses between spacing
 * split across the columns with outer margins and a scheme built from whole multiples of the
 * padding.
 */
package com.hihonor.print.ui.preview.settings;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PreviewSettingsDecoration extends RecyclerView.ItemDecoration {
    private final int mColumnNum;

    private final int mPaddingVertical;

    private final int mPaddingHorizontal;

    private final boolean mIncludeEdge;

    private int mExcludeType;

    public PreviewSettingsDecoration(int columnNum, int paddingVertical, int paddingHorizontal, boolean includeEdge,
        int excludeType) {
        this.mColumnNum = columnNum;
        this.mPaddingVertical = paddingVertical;
        this.mPaddingHorizontal = paddingHorizontal;
        this.mIncludeEdge = includeEdge;
        this.mExcludeType = excludeType;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
        @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (parent.getAdapter().getItemViewType(position) == mExcludeType) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }
        // Uses position plus one, so with two columns position 0 falls in column 1 and position 1
        // in column 0.
        int column = (position + 1) % mColumnNum;
        // RTL布局时左右间距互换
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (mIncludeEdge) {
            // Example, two columns, padding 20, column 1, left-to-right: left = 20 - 20/2 = 10 and
            // right = 2 * 20 / 2 = 20; right-to-left swaps them.
            outRect.left = rtl ? (column + 1) * mPaddingHorizontal / mColumnNum :
                    mPaddingHorizontal - column * mPaddingHorizontal / mColumnNum;
            outRect.right = rtl ? mPaddingHorizontal - column * mPaddingHorizontal / mColumnNum :
                    (column + 1) * mPaddingHorizontal / mColumnNum;
            // Only the first mColumnNum positions get a top offset, so the padding between rows
            // comes from the bottom offsets alone.
            if (position < mColumnNum) {
                outRect.top = mPaddingVertical;
            }
            outRect.bottom = mPaddingVertical;
        } else {
            outRect.left = rtl ? (1 - column) * mPaddingHorizontal : mPaddingHorizontal * column;
            outRect.right = rtl ? column * mPaddingHorizontal : mPaddingHorizontal * (1 - column);
            // Example, two columns, vertical padding 10: every position from 1 on gets a top of
            // 20, and position 0 gets none.
            if (position >= mColumnNum - 1) {
                outRect.top = mPaddingVertical * mColumnNum;
            }
        }
    }
}
