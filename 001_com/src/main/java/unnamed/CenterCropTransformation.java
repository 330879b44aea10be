/*
 * Center-crops each bitmap to the requested output size for Glide through
 * TransformationUtils.centerCrop, which can reuse bitmaps from the pool. All instances are equal
 * and feed the same fixed bytes into the disk cache key, so their cached results are shared.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public final class CenterCropTransformation extends BitmapTransformation {
    private static final byte[] idBytes;

    @Override
    public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key holds only these constant bytes because the transformation has no parameters
        // that could change its output.
        messageDigest.update(idBytes);
    }

    @Override
    protected final Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public final boolean equals(Object o) {
        // The class holds no state, so any two instances are interchangeable. The constant in
        // hashCode keeps equals and hashCode consistent, which cache key matching relies on.
        return o instanceof CenterCropTransformation;
    }

    @Override
    public final int hashCode() {
        return -599754482;
    }

    static {
        // The bytes are encoded once, with Glide's key charset, and reused by every instance.
        idBytes = "com.bumptech.glide.load.resource.bitmap.CenterCrop".getBytes(Key.CHARSET);
    }
}
