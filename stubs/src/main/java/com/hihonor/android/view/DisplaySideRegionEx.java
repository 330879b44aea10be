/*
 * Stand-in for the vendor framework's DisplaySideRegionEx: the safe insets of a curved-edge display.
 */
package com.hihonor.android.view;

import android.graphics.Rect;

public class DisplaySideRegionEx {
    private final Rect safeInsets;

    public DisplaySideRegionEx(Rect safeInsets) {
        this.safeInsets = new Rect(safeInsets);
    }

    public Rect getSafeInsets() {
        return new Rect(safeInsets);
    }
}
