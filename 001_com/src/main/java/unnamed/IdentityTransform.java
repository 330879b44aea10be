/*
 * A stateless Glide Transformation that returns each resource unchanged and adds nothing to the
 * cache key. A single shared instance serves every T.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class IdentityTransform<T> implements Transformation<T> {
    /**
     * One raw instance can serve every T because the class holds no state and never reads a T
     * value.
     */
    private static final IdentityTransform INSTANCE = new IdentityTransform();

    private IdentityTransform() {
    }

    @NonNull
    public static <T> IdentityTransform<T> getInstance() {
        return INSTANCE;
    }

    /**
     * Writes nothing to the digest, so applying this transform leaves the disk cache key the same.
     */
    @Override
    public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    }

    @Override
    @NonNull
    public final Resource transform(@NonNull Context context, @NonNull Resource resource, int outWidth, int outHeight) {
        // Returns the input resource itself, whatever outWidth and outHeight are.
        return resource;
    }
}
