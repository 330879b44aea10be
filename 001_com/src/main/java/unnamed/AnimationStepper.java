package unnamed;

import com.hihonor.dynamicanimation.b;

/**
 * Stepping animation that manages physics based animation using a {@link PhysicsStates.MassState}.
 */
public final class AnimationStepper extends b {
    private float elapsedTime = 0;
    private final PhysicsStates.MassState state = new PhysicsStates.MassState();

    public AnimationStepper(float initialValue, float initialVelocity) {
        super(initialValue, initialVelocity, DEFAULT_VALUE_THRESHOLD);
    }

    public final void reset() {
        elapsedTime = 0;
        state.value = 0f;
        state.velocity = 0f;
    }

    /**
     * Advances the physics-based animation state based on the elapsed time provided.
     *
     * @param elapsedMillis time since the last update in milliseconds
     * @return the state of the advanced animation
     */
    public final PhysicsStates.MassState advance(long elapsedMillis) {
        // Elapsed time accumulates across calls, so position is computed from the start, not from
        // the last step. reset() sets it back to zero.
        elapsedTime += elapsedMillis;
        // Float division: 1500 ms gives 1.5 seconds.
        float dtSeconds = elapsedTime / 1000;
        state.value = getPosition(dtSeconds);
        state.velocity = getVelocity(dtSeconds);
        return state;
    }
}
