/*
 * Stand-in for the vendor framework's WindowManagerEx. The side region of a window is taken from the
 * display cutout of its insets (none: no side region); the display side mode is kept on the layout
 * params' private flags holder (LayoutParams.layoutInDisplayCutoutMode: 1 lays the window into the
 * sides).
 */
package com.hihonor.android.view;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

public class WindowManagerEx {
    private WindowManagerEx() {
    }

    public static class LayoutParamsEx {
        private final WindowManager.LayoutParams params;

        public LayoutParamsEx(WindowManager.LayoutParams params) {
            this.params = params;
        }

        public void setDisplaySideMode(int mode) {
            if (params != null) {
                params.layoutInDisplayCutoutMode = mode == 1
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
        }

        public static DisplaySideRegionEx getDisplaySideRegion(WindowInsets insets) {
            if (insets == null) {
                return null;
            }
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout == null) {
                return null;
            }
            return new DisplaySideRegionEx(new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
        }
    }
}
