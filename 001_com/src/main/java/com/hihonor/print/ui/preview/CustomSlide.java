/*
 * A Visibility transition that builds one 500 ms animator sliding the settings panel away: the
 * scroll view moves up by half the scene height, while the bottom button, the spacer, the progress
 * view and the header's cover shadow move down by the same distance and fade out twice as fast.
 * createAnimator sends every call through onDisappear with a null view, so the views are found by
 * id under the scene root instead of through the transition arguments. When the animation ends,
 * each moved view gets zero translation and full alpha again.
 */
package com.hihonor.print.ui.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.hihonor.print.R;
import com.hihonor.uikit.hwbottomsheet.widget.CoverShadowView;

/**
 * 特殊场景动画滑动
 *
 */

public class CustomSlide extends Visibility {

    /**
     * Whether the view is appearing or disappearing does not matter here: the result is always the
     * slide-out animator, or null when no start values were captured.
     */
    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        return onDisappear(sceneRoot, null, startValues, endValues);
    }

    @Override
    @Nullable
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues,
            TransitionValues endValues) {
        // Returning null when no start values were captured means no animation is run for this
        // change.
        if (startValues == null) {
            return null;
        }
        final View frameView = sceneRoot.findViewById(R.id.settings_scrollview);
        final View header = sceneRoot.findViewById(R.id.settings_header);
        ViewGroup headerParent = sceneRoot.findViewById(R.id.settings_panel_header);
        View coverShadowView = null;
        // Only the first CoverShadowView child of the header panel is used. If there is none,
        // coverShadowView stays null and the null checks below skip it.
        for (int i = 0, count = headerParent.getChildCount(); i < count; i++) {
            View headerCover = headerParent.getChildAt(i);
            if (headerCover instanceof CoverShadowView) {
                coverShadowView = headerCover;
                break;
            }
        }
        final View bottomView1 = sceneRoot.findViewById(R.id.empty_foot_button);
        final View bottomView2 = sceneRoot.findViewById(R.id.preload_space);
        final View button = sceneRoot.findViewById(R.id.settings_progress);
        final int x = sceneRoot.getWidth() / 2;
        // The travel distance is half the scene height. For example, a root 2000 px tall gives
        // transY 1000, so at fraction 0.5 the moving views are 500 px from their resting place.
        float y = sceneRoot.getHeight() / 2.0F;

        // This is a final copy so the anonymous update listener can capture it, just as
        // finalCoverShadowView is for the loop result.
        final float transY = y;

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(500L);
        animator.setInterpolator(new FastOutLinearInInterpolator());

        final View finalCoverShadowView = coverShadowView;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (header != null) {
                    // A positive translationZ raises the header above its siblings, so the scroll
                    // view sliding upward passes beneath it.
                    header.setTranslationZ(5);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end state puts every moved view back at zero translation and full opacity.
                // The views stay in the hierarchy, so without this they would be left offset and
                // invisible.
                if (frameView != null) {
                    frameView.setTranslationY(0);
                    frameView.setAlpha(1);
                }

                if (bottomView1 != null) {
                    bottomView1.setTranslationY(0);
                    bottomView1.setAlpha(1);
                }

                if (bottomView2 != null) {
                    bottomView2.setTranslationY(0);
                    bottomView2.setAlpha(1);

                }

                if (finalCoverShadowView != null) {
                    finalCoverShadowView.setTranslationY(0);
                    finalCoverShadowView.setAlpha(1);
                }

                if (button != null) {
                    button.setTranslationY(0);
                    button.setAlpha(1);
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // Fade runs twice as fast as the movement: fraction = 0.25 gives alpha 0.5, and from fraction =
                // 0.5 on alpha is 0.
                float fadeFraction = fraction * 2;
                float alpha = Math.max(0, 1 - fadeFraction);

                if (frameView != null) {
                    // The scroll view moves up (negative translation) and keeps its alpha, while
                    // the other views move down and fade.
                    frameView.setTranslationY(-(transY * fraction));
                }

                if (bottomView1 != null) {
                    bottomView1.setTranslationY(transY * fraction);
                    bottomView1.setAlpha(alpha);
                }

                if (bottomView2 != null) {
                    bottomView2.setTranslationY(transY * fraction);
                    bottomView2.setAlpha(alpha);
                }

                if (finalCoverShadowView != null) {
                    finalCoverShadowView.setTranslationY(transY * fraction);
                    finalCoverShadowView.setAlpha(alpha);
                }

                if (button != null) {
                    button.setTranslationY((transY * fraction));
                    button.setAlpha(alpha);
                }
            }
        });

        return animator;
    }
}
