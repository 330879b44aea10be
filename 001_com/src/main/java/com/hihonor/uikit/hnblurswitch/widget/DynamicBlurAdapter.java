/*
 * Builds and runs show and hide animations for an IBlurView's blur view, pairing scale and alpha
 * animators with an optional blur-radius animator. setViewBlurEnable must run first for blur to be
 * animated: it creates the HnBlurSwitch and records the flag that isBlurSwitchEnabled checks.
 * startVisibleAnimation and startGoneAnimation cancel any running animator, build a new one
 * through startBlurAnim from an AnimatorBuilder, and keep it in the animator field so the next
 * call can cancel it.
 */
package com.hihonor.uikit.hnblurswitch.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

import com.hihonor.uikit.hwcommon.anim.HwCubicBezierInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives show/hide and blur animations for an IBlurView.
 *
 */
public class DynamicBlurAdapter {
    IBlurView view;

    /**
     * Null until setViewBlurEnable runs, so blur-related calls are skipped before then; each later
     * call replaces it with a new switch.
     */
    HnBlurSwitch blurSwitch;

    /**
     * Only counts together with a non-null blurSwitch, and is pushed back to the switch on every
     * blur animation frame.
     */
    boolean blurEnabled;

    /**
     * The last animator started by a visibility method, kept so a following show or hide can
     * cancel it first.
     */
    Animator animator;

    Context context;

    /**
     * Creates an adapter for the given IBlurView
     *
     * @param view   IBlurView
     * @param context context
     */
    public DynamicBlurAdapter(@NonNull IBlurView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private Animator createVisibilityAnimator(boolean isAnimIn) {
        // A fresh builder keeps scale and alpha on with no interpolator or duration, so only the
        // direction differs between show and hide.
        return startBlurAnim(new AnimatorBuilder().setIsAnimIn(isAnimIn));
    }

    /**
     * check if hnBlurSwitch is enabled
     *
     * @return true or false
     */
    public boolean isBlurSwitchEnabled() {
        return blurSwitch != null && blurEnabled;
    }

    /**
     * set blur area
     *
     * @param l      left
     * @param t      top
     * @param r      right
     * @param b      bottom
     * @param radius radius
     */
    public void setBlurOutline(int l, int t, int r, int b, float radius) {
        if (isBlurSwitchEnabled()) {
            blurSwitch.setBlurOutLine(l, t, r, b, radius);
        }
    }

    /**
     * set view blur enable
     *
     * @param enable enable
     */
    public void setViewBlurEnable(boolean enable) {
        // Each call asks the view for a new switch built from its blur grade for this context and
        // its blur view, then lets the view apply the state before the flag is stored.
        blurSwitch =
            view.createBlurSwitch(
                context, view.getBlurGrade(context), view.getBlurView());
        view.onBlur(blurSwitch, enable);
        blurEnabled = enable;
    }

    /**
     * Builds the scale/alpha animator and, if blur is enabled, the blur radius animator.
     *
     * @param builder AnimatorBuilder
     * @return Animator
     */
    public Animator startBlurAnim(@NonNull AnimatorBuilder builder) {
        AnimatorSet set = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        animators.add(createScaleAlphaAnimator(builder.animIn,
            builder.scaleEnabled,
            builder.alphaEnabled));
        if (isBlurSwitchEnabled()) {
            // A null interpolator or a zero duration counts as unset and falls back to this curve
            // or 300 ms; for example setBlurDuration(0) still gives 300 ms. These builder values
            // affect only the blur animator, not the scale and alpha set.
            Interpolator interpolator = builder.interpolator != null
                ? builder.interpolator
                : new HwCubicBezierInterpolator(
                    0.215f,
                    0.61f,
                    0.355f,
                    1.0f);
            long duration = builder.duration != 0
                ? builder.duration
                : 300L;
            animators.add(createBlurAnimator(interpolator, duration, builder.animIn));
        }
        // With blur off the set holds only the scale and alpha animator.
        set.playTogether(animators);
        return set;
    }

    /**
     * Animates the blur view out and hides it when done.
     */
    public void startGoneAnimation() {
        // Cancelling an Animator also calls its onAnimationEnd listeners, so a cancelled hide
        // still sets the view GONE.
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        animator = createVisibilityAnimator(false);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding waits for the end so the shrink and fade stay visible while they run.
                view.getBlurView().setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Shows the blur view and animates it in.
     */
    public void startVisibleAnimation() {
        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }
        // Set after the cancel above, so a GONE from an interrupted hide cannot override it.
        view.getBlurView().setVisibility(View.VISIBLE);
        animator = createVisibilityAnimator(true);
        animator.start();
    }

    private Animator createBlurAnimator(
        Interpolator interpolator, long duration, boolean isAnimIn) {
        ValueAnimator anim = new ValueAnimator();
        anim.setInterpolator(interpolator);
        anim.setDuration(duration);
        anim.setFloatValues(isAnimIn ? 0.0f : 1.0f, isAnimIn ? 1.0f : 0.0f);
        // The switch's radii are read once here; each frame scales them by the animated fraction,
        // e.g. a radiusX of 40 at fraction 0.5 gives 20, and a hide runs the fraction from 1 down
        // to 0.
        final float radiusX = blurSwitch.getRadiusX();
        final float radiusY = blurSwitch.getRadiusY();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                float cur = (Float) animation.getAnimatedValue();
                blurSwitch.setBlurRadius(radiusX * cur, radiusY * cur);
                // Reapplies the current flag on each frame, so a flag changed mid-animation takes
                // effect at the next frame.
                blurSwitch.setViewBlurEnable(blurEnabled);
            }
        });
        return anim;
    }

    /**
     * Scale runs between 0.6 and full size and alpha between 0 and 1, with the endpoints swapped
     * for a hide; the curve and 300 ms are fixed here, and with both flags false the set is empty.
     */
    private Animator createScaleAlphaAnimator(boolean in, boolean needScale, boolean needAlpha) {
        List<Animator> animators = new ArrayList<Animator>();
        if (needScale) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(
                view.getBlurView(),
                "scaleX",
                in ? 0.6f : 1.0f,
                in ? 1.0f : 0.6f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(
                view.getBlurView(),
                "scaleY",
                in ? 0.6f : 1.0f,
                in ? 1.0f : 0.6f);
            animators.add(scaleX);
            animators.add(scaleY);
        }
        if (needAlpha) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(
                view.getBlurView(),
                "alpha", in ? 0.0f : 1.0f,
                in ? 1.0f : 0.0f);
            animators.add(alpha);
        }
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new HwCubicBezierInterpolator(
            0.215f,
            0.61f,
            0.355f,
            1.0f));
        set.setDuration(300L);
        set.playTogether(animators);
        return set;
    }

    /**
     * the blur animator builder
     */
    public static class AnimatorBuilder {
        /**
         * Defaults are scale and alpha on and animating in; interpolator and duration stay null
         * and 0 until set, which startBlurAnim treats as unset.
         */
        boolean scaleEnabled = true;

        boolean alphaEnabled = true;

        boolean animIn = true;

        Interpolator interpolator;

        long duration;

        /**
         * add alpha animator
         *
         * @param alphaEnabled enable
         * @return AnimatorBuilder
         */
        public AnimatorBuilder addAlphaAnimator(boolean alphaEnabled) {
            this.alphaEnabled = alphaEnabled;
            return this;
        }

        /**
         * add scale animator
         *
         * @param scaleEnabled enable
         * @return AnimatorBuilder
         */
        public AnimatorBuilder addScaleAnimator(boolean scaleEnabled) {
            this.scaleEnabled = scaleEnabled;
            return this;
        }

        /**
         * set blur duration
         *
         * @param duration blur duration
         * @return AnimatorBuilder
         */
        public AnimatorBuilder setBlurDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * set blur interpolator
         *
         * @param pathInterpolator interpolator
         * @return AnimatorBuilder
         */
        public AnimatorBuilder setBlurInterpolator(Interpolator pathInterpolator) {
            this.interpolator = pathInterpolator;
            return this;
        }

        /**
         * set animator in
         *
         * @param animIn in
         * @return AnimatorBuilder
         */
        public AnimatorBuilder setIsAnimIn(boolean animIn) {
            this.animIn = animIn;
            return this;
        }
    }
}
