/*
 * Tracks value animators together with an int array and keeps a reference to the running animator,
 * which it clears once that animator ends. Each animator passed to track gets the one shared end
 * listener, and a holder for it is appended to a list.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import androidx.annotation.RestrictTo;

import java.util.ArrayList;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public final class AnimatorTracker {
    // Only grows: holders are appended in track and nothing shown removes them.
    private final ArrayList<PendingAnimation> holders = new ArrayList<>();
    // Package-visible so other code can set it; the end listener resets it to null.
    ValueAnimator runningAnimator = null;
    private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public final void onAnimationEnd(Animator animator) {
            AnimatorTracker animatorTracker = AnimatorTracker.this;
            // The identity check makes sure only the animator stored here clears the field. When
            // any other tracked animator ends, the field is left as it is.
            if (animatorTracker.runningAnimator == animator) {
                animatorTracker.runningAnimator = null;
            }
        }
    };

    // Calling this twice with the same animator adds the listener twice and stores two holders.
    public final void track(int[] arrayList, ValueAnimator valueAnimator) {
        PendingAnimation pendingAnimation = new PendingAnimation(arrayList, valueAnimator);
        valueAnimator.addListener(this.animatorListener);
        this.holders.add(pendingAnimation);
    }

    static final class PendingAnimation {
        PendingAnimation(int[] arrayList, ValueAnimator valueAnimator) {
        }
    }
}
