/*
 * Computes the geometry of a rounded corner for a box of the given width and height. It clamps the
 * radius to half the shorter side, caps a length using the ratio field, and splits what remains
 * into thirds. Callers read the results from the public fields after computeCorner.
 */
package unnamed;

import android.util.Log;

public final class RoundCornerCalculator {
    /**
     * Static, so the welcome line is logged by the first instance and later instances skip it.
     */
    private static boolean initialized;
    public float maxLength;
    public float startAngle;
    public float endAngle;
    public float innerOffset;
    public float outerOffset;
    public float radius;
    public float diagonal;
    public float curveStep;
    public float controlStep;
    private float ratio;

    public RoundCornerCalculator() {
        ratio = 0.6545454f;
        if (!initialized) {
            initialized = true;
            Log.i("MAGE", "Welcome to use MAGEAlgorithm Rounder Corner Formula \nApi Version:20250526\n");
        }
    }

    public final void computeCorner(float radius, float width, float height) {
        float minSide = Math.min(width, height);
        float sizeHalf = minSide / 2.0f;
        // Example: radius 20 in a 100 by 30 box clamps to 15, and maxLength becomes min(30 ×
        // 0.6545454 ≈ 19.64, 1.6 × 15 = 24) ≈ 19.64.
        float clampedRadius = radius > sizeHalf ? sizeHalf : radius;
        this.radius = clampedRadius;
        maxLength = Math.min(minSide * ratio, 1.6f * clampedRadius);
        endAngle = 35.999996f;
        startAngle = 27.000002f;
        float tanStart = (float) Math.tan(Math.toRadians(startAngle));
        diagonal = (float) (Math.sqrt(2.0d) * (Math.sin(Math.toRadians(17.999998f)) * this.radius));
        float cosStart = (float) (Math.cos(Math.toRadians(startAngle)) * (double) (float) (Math.tan(Math.toRadians(13.500001f)) * this.radius));
        innerOffset = cosStart;
        outerOffset = tanStart * cosStart;
        // What maxLength leaves after the diagonal and both offsets; curveStep takes one third of
        // it and controlStep two thirds.
        float stepLength = ((this.maxLength - this.diagonal) - cosStart) - this.outerOffset;
        curveStep = stepLength / 3.0f;
        controlStep = (stepLength / 3.0f) * 2.0f;
    }

    /**
     * Restores the value the constructor sets; within this class nothing else writes ratio.
     */
    public final void resetRatio() {
        ratio = 0.6545454f;
    }
}
