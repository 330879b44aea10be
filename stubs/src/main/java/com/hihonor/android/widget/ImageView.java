/*
 * Stand-in for the vendor UI kit's ImageView (com.hihonor.android.widget): behaves as the plain ImageView it extends.
 */
package com.hihonor.android.widget;

import android.content.Context;
import android.util.AttributeSet;


public class ImageView extends android.widget.ImageView {
    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
