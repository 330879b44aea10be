/*
 * Stand-in for the vendor UI kit's HwRecyclerView (com.hihonor.uikit.phone.hwrecyclerview.widget): behaves as the androidx RecyclerView it
 * extends.
 */
package com.hihonor.uikit.phone.hwrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HwRecyclerView extends RecyclerView {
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
