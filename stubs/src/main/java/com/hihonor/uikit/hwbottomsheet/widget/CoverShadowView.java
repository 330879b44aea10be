/*
 * Stand-in for the vendor UI kit's CoverShadowView (com.hihonor.uikit.hwbottomsheet.widget): behaves as the plain View it extends.
 */
package com.hihonor.uikit.hwbottomsheet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CoverShadowView extends View {
    public CoverShadowView(Context context) {
        super(context);
    }

    public CoverShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
