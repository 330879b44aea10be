/*
 * Stand-in for the vendor UI kit's HwToolbar: behaves as the plain android.widget.Toolbar it extends,
 * with an optional icon button at its end.
 */
package com.hihonor.uikit.hwtoolbar.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toolbar;

public class HwToolbar extends Toolbar {
    private ImageButton endIcon;

    public HwToolbar(Context context) {
        super(context);
    }

    public HwToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows or hides the end icon, with its image and click listener. */
    public void setEndIcon(boolean visible, Drawable icon, View.OnClickListener listener) {
        if (endIcon == null) {
            endIcon = new ImageButton(getContext());
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END);
            addView(endIcon, params);
        }
        endIcon.setImageDrawable(icon);
        endIcon.setOnClickListener(listener);
        endIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
