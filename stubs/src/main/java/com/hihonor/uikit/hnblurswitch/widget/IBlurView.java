/*
 * Stand-in for the vendor UI kit's IBlurView: a view that can be blurred through an HnBlurSwitch.
 */
package com.hihonor.uikit.hnblurswitch.widget;

import android.content.Context;
import android.view.View;

public interface IBlurView {
    HnBlurSwitch createBlurSwitch(Context context, int blurGrade, View view);

    int getBlurGrade(Context context);

    View getBlurView();

    void onBlur(HnBlurSwitch blurSwitch, boolean enable);
}
