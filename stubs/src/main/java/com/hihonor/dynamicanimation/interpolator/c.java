/*
 * Stand-in for the vendor animation SDK's spring interpolator (obfuscated name "c"): the progress of
 * a damped spring (stiffness, damping coefficient, end position, start velocity, rest threshold)
 * from 0 to its end; the animation's input 0..1 spans the time until the spring is at rest.
 */
package com.hihonor.dynamicanimation.interpolator;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

import com.hihonor.dynamicanimation.b;

public class c implements Interpolator, TimeInterpolator {
    private static final float STEP = 1f / 120f;

    private static final float MAX_SECONDS = 10f;

    private final b spring;

    private final float endPosition;

    private final float duration;

    public c(float stiffness, float damping, float endPosition, float velocity, float valueThreshold) {
        this.endPosition = endPosition == 0f ? 1f : endPosition;
        float ratio = stiffness > 0f ? damping / (2f * (float) Math.sqrt(stiffness)) : 1f;
        spring = new b(stiffness, ratio, valueThreshold).snap(0f).setEndPosition(this.endPosition, velocity, -1L);
        float t = 0f;
        while (t < MAX_SECONDS && !spring.isAtEquilibrium(t)) {
            t += STEP;
        }
        duration = Math.max(t, STEP);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) {
            return 1f;
        }
        return spring.getPosition(input * duration) / endPosition;
    }
}
