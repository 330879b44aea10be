/*
 * Receives the outcome of a load: onSuccess with the result, or onFailure with a possibly null
 * exception.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.GlideException;

public interface ResourceCallback<R> {
    void onFailure(@Nullable GlideException glideException);

    void onSuccess(Object result);
}
