/*
 * Serves as an invisible placeholder Drawable whose main job is to carry an AnimationListener. It
 * draws nothing, reports zero intrinsic size, and treats color filters and reset as no-ops.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ListenerDrawable extends Drawable {
    /**
     * Null until setListener is called. Nothing in this class invokes it, so other code fetches it
     * through getListener to deliver updates.
     */
    private AnimationListener listener;

    public ListenerDrawable() {}

    /**
     * Set the {@linkplain AnimationListener animation listener} of this drawable.
     */
    public final void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Get the {@linkplain AnimationListener animation listener} of this drawable.
     *
     * @return the animation listener of this drawable.
     */
    public final AnimationListener getListener() {
        return listener;
    }

    public final void reset() {}

    @Override
    public final void draw(@NonNull Canvas canvas) {}

    @Override
    public final int getIntrinsicHeight() {
        // Zero intrinsic height and width mean the drawable asks for no space when it is measured
        // by its content size.
        return 0;
    }

    @Override
    public final int getIntrinsicWidth() {
        return 0;
    }

    @Override
    public final int getOpacity() {
        // Reported as translucent rather than opaque, so views behind it are still drawn; the
        // empty draw leaves them visible.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void getOutline(@NonNull Outline outline) {
        super.getOutline(outline);
    }

    @Override
    public final void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        throw new NullPointerException();
    }

    @Override
    public final void setColorFilter(@Nullable ColorFilter colorFilter) {}
}
