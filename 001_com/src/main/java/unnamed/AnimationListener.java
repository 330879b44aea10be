package unnamed;

/**
 * Listener for receiving update and end events for an animation.
 */
public interface AnimationListener {
    /**
     * The status of the animation has updated.
     */
    void onAnimationUpdate(float fraction);

    /**
     * The animation has ended.
     */
    void onAnimationEnd();
}
