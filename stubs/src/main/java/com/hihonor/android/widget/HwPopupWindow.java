/*
 * Stand-in for the vendor framework's HwPopupWindow: behaves as the plain android.widget.PopupWindow
 * it extends.
 */
package com.hihonor.android.widget;

import android.view.View;
import android.widget.PopupWindow;

public class HwPopupWindow extends PopupWindow {
    public HwPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}
