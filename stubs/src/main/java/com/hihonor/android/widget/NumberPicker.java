/*
 * Stand-in for the vendor UI kit's NumberPicker (com.hihonor.android.widget): behaves as the plain NumberPicker it extends.
 */
package com.hihonor.android.widget;

import android.content.Context;
import android.util.AttributeSet;


public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
