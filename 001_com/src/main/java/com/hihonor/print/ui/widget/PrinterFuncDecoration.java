/*
 * Spaces a grid of printer function items in a RecyclerView, handling each adapter view type
 * differently. Types 4 and 2 get the default offsets, and types 5 and 6 get only a top gap. Other
 * items get offsets only when the adapter is a SubHeaderPrinterListAdapter: half the horizontal
 * padding on their inner side, and a top gap except at sub positions 0 and 1.
 */
package com.hihonor.print.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.password.util.DimensionUtil;
import com.hihonor.print.ui.printer.SubHeaderPrinterListAdapter;

public class PrinterFuncDecoration extends RecyclerView.ItemDecoration {
    /**
     * Divisor that splits the horizontal padding between two neighbouring items, so their gap adds
     * up to the full padding.
     */
    private static final int BASE_ITEM_SIZE = 2;
    private final int mColumnNum;
    private final int mPaddingVertical;
    private final int mPaddingHorizontal;

    public PrinterFuncDecoration(@IntRange(from = 1) int columnNum, int paddingVertical,
            int paddingHorizontal) {
        this.mColumnNum = columnNum;
        this.mPaddingVertical = paddingVertical;
        this.mPaddingHorizontal = paddingHorizontal;
    }

    /**
     * In left-to-right layouts any column but the first counts as right; in right-to-left layouts
     * the first column does. With 2 columns in LTR, sub position 3 gives 3 % 2 = 1, so it is a
     * right item and gets a left offset.
     */
    private boolean isRightItem(int position, int direction) {
        return direction == View.LAYOUT_DIRECTION_RTL
                ? position % mColumnNum == 0
                : position % mColumnNum > 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemViewType = parent.getAdapter().getItemViewType(position);
        if (itemViewType == 4 || itemViewType == 2) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }
        if (itemViewType == 5 || itemViewType == 6) {
            outRect.top = mPaddingVertical;
            return;
        }

        if (parent.getAdapter() instanceof SubHeaderPrinterListAdapter) {
            SubHeaderPrinterListAdapter adapter = (SubHeaderPrinterListAdapter) parent.getAdapter();
            // Offsets are computed from the position within the section, not the position in the
            // whole adapter.
            position = adapter.getSubPosition(position);
            if (isRightItem(position, parent.getLayoutDirection())) {
                outRect.left = mPaddingHorizontal / BASE_ITEM_SIZE;
            } else {
                outRect.right = mPaddingHorizontal / BASE_ITEM_SIZE;
            }
            if (position == 0 || position == 1) {
                outRect.top = DimensionUtil.dpToPx(0);
            } else {
                outRect.top = mPaddingVertical;
            }
        }
    }
}
