/*
 * Base Glide target for image views: placeholder and error drawables are set directly on the view,
 * while loaded resources go to the subclass through setResource. An Animatable resource is kept so
 * that the lifecycle hooks onStart and onStop can resume and pause it.
 */
package unnamed;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

public abstract class ImageViewTarget<Z> extends ViewTarget<ImageView, Z>
{

    /**
     * Set only by onResourceReady for animatable results; it is null whenever the view shows a
     * placeholder.
     */
    @Nullable
    private Animatable animatable;

    public ImageViewTarget(HwImageView hwimageview)
    {
        super(hwimageview);
    }

    @Override
    public final void onLoadCleared(@Nullable Drawable drawable)
    {
        super.onLoadCleared(drawable);
        if (animatable != null)
        {
            // The running animation is stopped before the reference is dropped. setResource(null)
            // runs before setImageDrawable so that the placeholder is what remains shown.
            animatable.stop();
        }
        setResource(null);
        animatable = null;
        view.setImageDrawable(drawable);
    }

    @Override
    public final void onLoadFailed(@Nullable Drawable drawable)
    {
        super.onLoadFailed(drawable);
        setResource(null);
        animatable = null;
        view.setImageDrawable(drawable);
    }

    @Override
    public final void onLoadStarted(@Nullable Drawable drawable)
    {
        super.onLoadStarted(drawable);
        setResource(null);
        animatable = null;
        view.setImageDrawable(drawable);
    }

    @Override
    public final void onResourceReady(@NonNull Z resource, @Nullable Transition<? super Z> resourcetransition)
    {
        setResource(resource);
        // Animation starts right after the resource is displayed; a non-animatable resource clears
        // any earlier reference.
        if (resource instanceof Animatable)
        {
            animatable = (Animatable)resource;
            animatable.start();
            return;
        } else
        {
            animatable = null;
            return;
        }
    }

    @Override
    public final void onStart()
    {
        if (animatable != null)
        {
            animatable.start();
        }
    }

    @Override
    public final void onStop()
    {
        if (animatable != null)
        {
            animatable.stop();
        }
    }

    protected abstract void setResource(@Nullable Z resource);
}
