/*
 * Stand-in for the vendor UI kit's HwRecyclerView (com.hihonor.uikit.phone.hwrecyclerview.widget): the kit's plain
 * HwRecyclerView (an androidx RecyclerView), so that a layout's list serves callers of either class.
 */
package com.hihonor.uikit.phone.hwrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HwRecyclerView extends com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView {
    public HwRecyclerView(Context context) {
        super(context);
    }

    public HwRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The divider of a row fades with the row while it is deleted: the given alpha times the row's.
     */
    public float getDividerAlphaWhenDeleting(View child, float alpha) {
        return child == null ? alpha : alpha * child.getAlpha();
    }
}
