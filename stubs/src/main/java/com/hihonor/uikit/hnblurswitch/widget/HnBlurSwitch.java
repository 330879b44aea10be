/*
 * Stand-in for the vendor UI kit's HnBlurSwitch: holds the blur settings of one view (radius, outline,
 * on or off); the stand-in draws no blur.
 */
package com.hihonor.uikit.hnblurswitch.widget;

import android.graphics.Rect;
import android.view.View;

public class HnBlurSwitch {
    private final View view;

    private final int blurGrade;

    private float radiusX;

    private float radiusY;

    private final Rect outline = new Rect();

    private float outlineRadius;

    private boolean enabled;

    public HnBlurSwitch(View view, int blurGrade) {
        this.view = view;
        this.blurGrade = blurGrade;
    }

    public float getRadiusX() {
        return radiusX;
    }

    public float getRadiusY() {
        return radiusY;
    }

    public void setBlurRadius(float radiusX, float radiusY) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        if (view != null) {
            view.invalidate();
        }
    }

    public void setBlurOutLine(int left, int top, int right, int bottom, float radius) {
        outline.set(left, top, right, bottom);
        outlineRadius = radius;
    }

    public void setViewBlurEnable(boolean enable) {
        enabled = enable;
    }
}
