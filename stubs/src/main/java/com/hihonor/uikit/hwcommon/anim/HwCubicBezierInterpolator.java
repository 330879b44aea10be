/*
 * Stand-in for the vendor UI kit's HwCubicBezierInterpolator: a cubic Bezier easing curve from (0,0)
 * to (1,1) with the two given control points.
 */
package com.hihonor.uikit.hwcommon.anim;

import android.view.animation.Interpolator;

public class HwCubicBezierInterpolator implements Interpolator {
    private final float x1;

    private final float y1;

    private final float x2;

    private final float y2;

    public HwCubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static float bezier(float s, float p1, float p2) {
        float u = 1 - s;
        return 3 * u * u * s * p1 + 3 * u * s * s * p2 + s * s * s;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        float lo = 0f;
        float hi = 1f;
        for (int i = 0; i < 30; i++) {
            float mid = (lo + hi) / 2;
            if (bezier(mid, x1, x2) < input) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return bezier((lo + hi) / 2, y1, y2);
    }
}
