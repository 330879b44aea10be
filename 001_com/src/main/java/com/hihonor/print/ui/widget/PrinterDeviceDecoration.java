/*
 * Adds vertical spacing between RecyclerView rows: every item except the one at adapter position 0
 * gets the given padding as its top offset, so no gap sits above the first row.
 */
package com.hihonor.print.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PrinterDeviceDecoration extends RecyclerView.ItemDecoration {
    private final int mPaddingVertical;

    public PrinterDeviceDecoration(int paddingVertical) {
        this.mPaddingVertical = paddingVertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = 0;
        } else {
            outRect.top = mPaddingVertical;
        }
    }
}
