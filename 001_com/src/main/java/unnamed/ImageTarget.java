package unnamed;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;

/**
 * Receives callbacks for one image load; R is the resource type passed to onResourceReady.
 */
public interface ImageTarget<R> extends LifecycleListener {
    public void getSize(@NonNull SizeCallback p0);

    @Nullable
    ImageRequest getRequest();

    void onLoadStarted(@Nullable Drawable p0);

    void onLoadFailed(@Nullable Drawable p0);

    void onResourceReady(@NonNull R p0, @Nullable Transition<? super R> p1);

    void onLoadCleared(@Nullable Drawable p0);

    /**
     * The request is kept here so getRequest can return it later; null clears it.
     */
    void setRequest(@Nullable ImageRequest p0);

    void removeCallback(@NonNull SizeCallback p0);
}
