/*
 * A Glide transformation for GIF drawables that reuses a bitmap transformation. The first frame is
 * wrapped as a bitmap resource backed by Glide's bitmap pool and transformed, and the GIF is
 * updated in place, so the resource passed in is the one returned.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.security.MessageDigest;

/**
 * Runs the wrapped bitmap transformation on the bitmap from gif.getFirstFrame() and stores the result back on
 * the same GIF. The disk cache key, equals and hashCode all delegate to the wrapped
 * transformation, so they stay consistent.
 */
public final class GifFrameTransformation implements Transformation<GifDrawable> {
    private final Transformation<Bitmap> bitmapTransformation;

    public GifFrameTransformation(Transformation<Bitmap> bitmapTransformation) {
        CloudHelper.checkNotNull(bitmapTransformation);
        this.bitmapTransformation = bitmapTransformation;
    }

    @Override
    public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        this.bitmapTransformation.updateDiskCacheKey(messageDigest);
    }

    @Override
    @NonNull
    public final Resource transform(@NonNull Context context, @NonNull Resource resource, int outWidth, int outHeight) {
        // The resource must hold a GifDrawable, or this cast throws.
        GifDrawable gif = (GifDrawable) resource.get();
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        Bitmap frame = gif.getFirstFrame();
        BitmapResource bitmapResource = new BitmapResource(frame, bitmapPool);
        Transformation<Bitmap> transformation = this.bitmapTransformation;
        Resource transform = transformation.transform(context, bitmapResource, outWidth, outHeight);
        // The wrapper around the original frame is recycled only when the transformation produced
        // a different resource; when it returned the same wrapper, that bitmap is the one stored
        // next and must stay alive.
        if (!bitmapResource.equals(transform)) {
            bitmapResource.recycle();
        }
        // The GIF is given both the transformation and its output bitmap, so the transformed frame
        // and the way it was made are kept together.
        gif.setFrameTransformation(transformation, (Bitmap) transform.get());
        return resource;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof GifFrameTransformation)) {
            return false;
        }
        return this.bitmapTransformation.equals(((GifFrameTransformation) other).bitmapTransformation);
    }

    @Override
    public final int hashCode() {
        return this.bitmapTransformation.hashCode();
    }
}
