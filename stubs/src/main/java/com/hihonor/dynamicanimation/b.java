/*
 * Stand-in for the vendor animation SDK's spring model (obfuscated name "b"): a damped spring of unit
 * mass, x'' = -stiffness * (x - end) - dampingRatio * 2 * sqrt(stiffness) * x'. snap puts it at rest at a
 * position, setEndPosition starts it towards an end with a start velocity; getPosition and
 * getVelocity give its state t seconds after that start.
 */
package com.hihonor.dynamicanimation;

public class b {
    protected static final float DEFAULT_VALUE_THRESHOLD = AnimationDefaults.DEFAULT_VALUE_THRESHOLD;

    private float stiffness;

    private float damping;

    private float valueThreshold;

    private float start;

    private float end;

    private float startVelocity;

    public b(float stiffness, float damping, float valueThreshold) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.valueThreshold = valueThreshold;
    }

    public b setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }

    public b setDamping(float damping) {
        this.damping = damping;
        return this;
    }

    public b withValueThreshold(float threshold) {
        this.valueThreshold = Math.abs(threshold);
        return this;
    }

    public float getValueThreshold() {
        return valueThreshold;
    }

    public b snap(float position) {
        start = position;
        end = position;
        startVelocity = 0f;
        return this;
    }

    /** The time argument is not used: the motion starts from the current position now. */
    public b setEndPosition(float endPosition, float velocity, long time) {
        end = endPosition;
        startVelocity = velocity;
        return this;
    }

    public float getPosition(float t) {
        return end + displacement(t)[0];
    }

    public float getVelocity(float t) {
        return displacement(t)[1];
    }

    public boolean isAtEquilibrium(float t) {
        float[] state = displacement(t);
        return Math.abs(state[0]) < valueThreshold && Math.abs(state[1]) < valueThreshold;
    }

    /** Offset from the end and velocity at time t. */
    private float[] displacement(float t) {
        double x0 = start - end;
        double v0 = startVelocity;
        if (stiffness <= 0f) {
            return new float[] {(float) (x0 + v0 * t), (float) v0};
        }
        double omega = Math.sqrt(stiffness);
        double zeta = damping;
        double x;
        double v;
        if (zeta < 1) {
            double wd = omega * Math.sqrt(1 - zeta * zeta);
            double a = x0;
            double c = (v0 + zeta * omega * x0) / wd;
            double decay = Math.exp(-zeta * omega * t);
            double cos = Math.cos(wd * t);
            double sin = Math.sin(wd * t);
            x = decay * (a * cos + c * sin);
            v = -zeta * omega * x + decay * (-a * wd * sin + c * wd * cos);
        } else if (zeta == 1) {
            double c = v0 + omega * x0;
            double decay = Math.exp(-omega * t);
            x = (x0 + c * t) * decay;
            v = (c - omega * (x0 + c * t)) * decay;
        } else {
            double root = omega * Math.sqrt(zeta * zeta - 1);
            double r1 = -zeta * omega + root;
            double r2 = -zeta * omega - root;
            double c2 = (r1 * x0 - v0) / (r1 - r2);
            double c1 = x0 - c2;
            x = c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
            v = c1 * r1 * Math.exp(r1 * t) + c2 * r2 * Math.exp(r2 * t);
        }
        return new float[] {(float) x, (float) v};
    }
}
