/*
 * Declares the callbacks an image load sends to its destination: size lookup through a
 * SizeCallback, load start, failure, readiness and clearing with optional drawables, and storage
 * of the current ImageRequest, plus lifecycle events.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;

public interface ImageTarget<R> extends LifecycleListener {
    public void getSize(@NonNull SizeCallback cb);

    @Nullable
    ImageRequest getRequest();

    void onLoadStarted(@Nullable Drawable placeholder);

    void onLoadFailed(@Nullable Drawable errorDrawable);

    void onResourceReady(@NonNull R resource, @Nullable Transition<? super R> transition);

    void onLoadCleared(@Nullable Drawable placeholder);

    void setRequest(@Nullable ImageRequest request);

    void removeCallback(@NonNull SizeCallback cb);
}
