package unnamed;

import android.view.View;

import com.hihonor.dynamicanimation.AnimationDefaults;

/**
 * An animation whose value is driven by a spring ({@link AnimationStepper}).
 */
public class SpringAnimation extends PhysicsAnimation<SpringAnimation> {
    /**
     * The spring works in offsets from startValue. For start 100 and target 300, the spring runs
     * from 0 to 200. minValue at Float.MAX_VALUE means no pending value.
     */
    AnimationStepper spring = null;
    float startValue = 0;
    float minValue = Float.MAX_VALUE;
    float targetValue = 0.0F;

    /**
     * Constructs a {@code SpringAnimation} for the given {@link View}, starting at its
     * horizontal scroll position.
     *
     * @param view   View target to animate
     * @param spring spring used to drive the animation
     */
    public SpringAnimation(Object view, AnimationStepper spring) {
        super(view);
        this.spring = spring;
        // view must be a View, and the start is its scrollX.
        this.startValue = ((View) view).getScrollX();
        spring.withValueThreshold(getValueThreshold()).snap(0.0f);
    }

    /**
     * Animates towards the value given by {@code velocity}, starting with the speed given by
     * {@code velocityTime}. If the animation is already running, only the pending value is
     * stored.
     */
    public final void fling(float velocity, float velocityTime) {
        // A start listener must be a DefaultStartListener. velocity is used as the target value
        // and velocityTime as the start velocity.
        PhysicsAnimation.StartListener listener = this.startListener;
        if (listener != null) {
            ((DefaultStartListener) listener).onStart(this, true, velocity, velocityTime);
        }
        // While running, only the new target is stored, and the spring is left as is.
        if (isRunning()) {
            minValue = velocity;
            return;
        }
        minValue = Float.MAX_VALUE;
        startValue = property.getValue(target);
        this.startVelocity = velocityTime;
        this.targetValue = velocity;
        AnimationStepper spring = getSpring();
        spring.reset();
        spring.snap(0f).setEndPosition(targetValue - startValue, velocityTime, -1L);
        startAnimation();
    }

    /**
     * Returns the currently set spring within {@code SpringAnimation} that determines the final
     * position and stiffness of the animation.
     */
    public final AnimationStepper getSpring() {
        return spring;
    }

    /**
     * Resets the animation state and removes the animation from the animation scheduler.
     */
    public void cancelAnimation() {
        // Clears target and property, and re-arms the spring from 0 towards 1. It leaves the
        // scheduler before endAnimation runs.
        target = null;
        property = null;
        startVelocity = 0.0f;
        targetValue = 0.0F;
        startValue = 0.0f;
        this.spring.reset();
        this.spring.snap(0f)
                .setEndPosition(1.0F, 0.0F, -1L);
        unnamed.AnimationScheduler scheduler = AnimationScheduler.getInstance();
        scheduler.removeCallback(this);
        endAnimation();
    }

    /**
     * Prepares the spring animation for the given target, animating from the target's current
     * value to {@code endValue}.
     *
     * @param view proxy target, such as {@code View}
     * @param updateCallback callback for animation frame updates
     * @param stiffness spring stiffness
     * @param dampingRatio spring damping ratio
     * @param endValue target position the spring animation will stop
     * @param startVelocity initial start velocity
     */
    public final void start(Object view, PhysicsAnimation.UpdateListener updateCallback, float stiffness, float dampingRatio, float endValue, float startVelocity) {
        // Only configures the spring, and it does not call startAnimation.
        setTarget(view, updateCallback);
        this.startVelocity = startVelocity;
        this.targetValue = endValue;
        Object currentTarget = target;
        // Without a target, a fresh FloatHolder wrapper is used if no property exists. Otherwise
        // the property is set to 0, and the start counts as 0.
        if (currentTarget == null) {
            AnimatableProperty currentProperty = property;
            if (currentProperty == null) {
                FloatHolder holder = new FloatHolder();
                property = new WrapperProperty(holder);
            } else {
                currentProperty.setValue(currentTarget, 0);
            }
            startValue = 0.0f;
        } else {
            startValue = property.getValue(currentTarget);
        }

        // The reset comes before the new stiffness, damping and end are applied.
        this.spring.reset();
        this.spring.setStiffness(stiffness)
                .setDamping(dampingRatio)
                .snap(0f)
                .setEndPosition(targetValue - startValue, startVelocity, -1L);
    }

    /**
     * Sets the threshold that indicates an animation can be considered at rest.
     *
     * @param threshold absolute value of the threshold from the final position that indicates
     * close enough to be treated as at rest
     */
    void setThreshold(float threshold) {
        spring.withValueThreshold(threshold);
    }

    /**
     * Constructs a SpringAnimation that animates the given value holder towards 1.
     *
     * @param floatValueHolder a data model that holds float value
     */
    public SpringAnimation(FloatHolder floatValueHolder, float stiffness, float dampingRatio) {
        // The rest threshold scales with the distance to 1. A value of 0.2 gives 0.8 times
        // AnimationDefaults.DEFAULT_VALUE_THRESHOLD, and a value of exactly 1 gives 0.
        super(floatValueHolder);
        this.spring = null;
        this.minValue = Float.MAX_VALUE;
        this.startVelocity = 0.0f;
        this.targetValue = 1.0F;
        this.startValue = floatValueHolder.getValue();
        this.spring = new AnimationStepper(stiffness, dampingRatio);
        this.spring.withValueThreshold(Math.abs(1.0F - floatValueHolder.getValue()) * AnimationDefaults.DEFAULT_VALUE_THRESHOLD);
        this.spring.snap(0.0F);
        this.spring.setEndPosition(1.0F - startValue, 0.0F, -1L);
    }
}
