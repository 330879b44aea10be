/*
 * Stand-in for the vendor animation SDK's AnimationDefaults.
 */
package com.hihonor.dynamicanimation;

public final class AnimationDefaults {
    /** Distance from the end below which a spring counts as at rest. */
    public static final float DEFAULT_VALUE_THRESHOLD = 0.001f;

    private AnimationDefaults() {
    }
}
