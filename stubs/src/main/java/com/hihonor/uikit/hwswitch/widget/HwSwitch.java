/*
 * Stand-in for the vendor UI kit's HwSwitch: behaves as the plain android.widget.Switch it extends.
 */
package com.hihonor.uikit.hwswitch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class HwSwitch extends Switch {
    public HwSwitch(Context context) {
        super(context);
    }

    public HwSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Posted value setter of the kit: a non-zero value checks the switch, zero clears it.
     */
    public static void a(HwSwitch view, int value) {
        view.setChecked(value != 0);
    }
}
