/*
 * Draws the theme's listDivider after each attached RecyclerView child except the last, below
 * items for a vertical list or to their right for a horizontal one. getItemOffsets reserves the
 * divider's intrinsic size after every item, and onDraw picks drawVertical or drawHorizontal by
 * mOrientation. Each divider follows its child's translation and takes its alpha from
 * HwRecyclerView.getDividerAlphaWhenDeleting; since one Drawable is shared by all dividers, the
 * alpha is reset to full after each draw.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

/**
 * HnDividerItemDecoration
 *
 */
public class HnDividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int HORIZONTAL_LIST = 0;
    private static final int VERTICAL_LIST = 1;
    private static final String TAG = "HnDividerItemDecoration";
    /**
     * Single-attribute array, so the divider is read from index 0 of the styled attributes.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private static final int MAX_ALPHA_VALUE = 255;

    private Drawable mDivider;
    /**
     * Starts at 0, horizontal, and keeps that value when the constructor is given an invalid
     * orientation.
     */
    private int mOrientation;
    private Context mContext;
    private HwRecyclerView mHwRecyclerView;

    /**
     * The theme's list divider will be used
     *
     * @param context Current context, it will be used to access resources
     * @param orientation Divider orientation. Should be {@link #HORIZONTAL_LIST}
     * or {@link #VERTICAL_LIST}.
     */
    public HnDividerItemDecoration(Context context,int orientation,HwRecyclerView recyclerView) {
        // Resolves android:listDivider from the context's theme; the TypedArray is recycled right
        // after the drawable is read.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mContext =context;
        mDivider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
        mHwRecyclerView = recyclerView;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            // Space is reserved below every item, the last included, while drawing skips the last
            // child.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // The vertical divider runs past the parent's horizontal padding on both sides by the sum
        // of two dimensions, so it can span wider than the item content.
        int paddingLeft = (int) mContext.getResources()
                .getDimension(R.dimen.magic_dimens_element_horizontal_small)
                + (int) mContext.getResources()
                .getDimension(R.dimen.magic_dimens_element_horizontal_middle);
        final int left = parent.getPaddingLeft() - paddingLeft;
        final int right = parent.getWidth() - parent.getPaddingRight() + paddingLeft;
        final int childCount = parent.getChildCount();
        // Stopping before childCount - 1 leaves the last attached child without a divider.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only RecyclerView.LayoutParams carry the margins read below; other children get no
            // divider.
            if (!(lp instanceof RecyclerView.LayoutParams)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) lp;
            // Adding the rounded translationY keeps the divider attached to a child that is moving
            // in an animation.
            final int top = child.getBottom() + params.bottomMargin
                    + Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            // The returned fraction is scaled to the 0–255 alpha range; e.g. 0.5 gives (int) 127.5
            // = 127.
            float alpha = mHwRecyclerView.getDividerAlphaWhenDeleting(child,1.0f);
            mDivider.setAlpha((int) (alpha * MAX_ALPHA_VALUE));
            mDivider.draw(canvas);
            // restore full opacity after drawing
            mDivider.setAlpha(MAX_ALPHA_VALUE);
        }
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        // Horizontal dividers span the parent's height inside its top and bottom padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (!(lp instanceof RecyclerView.LayoutParams)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) lp;
            // The divider starts after the child's right margin and follows its rounded
            // translationX.
            final int left = child.getRight() + params.rightMargin
                    + Math.round(ViewCompat.getTranslationX(child));
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            float alpha = mHwRecyclerView.getDividerAlphaWhenDeleting(child,1.0f);
            mDivider.setAlpha((int) (alpha * MAX_ALPHA_VALUE));
            mDivider.draw(canvas);
            // restore full opacity after drawing
            mDivider.setAlpha(MAX_ALPHA_VALUE);
        }
    }

    private void setOrientation(int orientation) {
        // Values other than 0 and 1 are logged and ignored, leaving mOrientation unchanged.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            HnLog.w(TAG, "setOrientation: invalid orientation");
            return;
        }
        mOrientation = orientation;
    }
}
