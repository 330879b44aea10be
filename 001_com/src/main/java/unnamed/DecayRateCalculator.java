/*
 * Turns a non-negative input into a rate in (0, 1] by computing exp(-1.848 * 0.75 * min(x / scale,
 * 1)).
 */
package unnamed;

import android.util.Log;

public final class DecayRateCalculator {
    private float decay;
    private final float weight = 0.75f;
    private float scale;

    public DecayRateCalculator(float scale) {
        this.scale = scale;
        decay = 1.848f;
    }

    public final float computeRate(float x) {
        if (Float.compare(x, 0.0f) < 0) {
            throw new IllegalArgumentException("input can not less than zero!!");
        }
        float ratio = x / scale;
        // Clamping bounds the rate from below at exp(-1.386), about 0.25. For example, x = scale /
        // 2 gives exp(-0.693), about 0.5.
        if (Float.compare(ratio, 1.0f) > 0) {
            ratio = 1.0f;
        }
        float exp = weight * ratio;
        float rate = (float) Math.exp(-decay * exp);
        Log.i("d3", "getRate: x=" + exp + ",rate=" + rate + ",input=" + x);
        return rate;
    }
}
