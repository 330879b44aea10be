/*
 * Writes a BitmapDrawable resource to a file by taking out its Bitmap, wrapping it with the pool
 * as a bitmap resource, and passing that to the bitmap encoder. The encode strategy also comes
 * from that encoder, so the strategy and the actual writing follow one policy.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.io.File;

/**
 * An encoder that encodes BitmapDrawables by encoding the underlying bitmap.
 */
public final class BitmapDrawableEncoder implements ResourceEncoder {
    private final BitmapPool bitmapPool;
    private final ResourceEncoder<Bitmap> encoder;

    public BitmapDrawableEncoder(BitmapPool bitmapPool, BitmapEncoder encoder) {
        this.bitmapPool = bitmapPool;
        this.encoder = encoder;
    }

    @Override
    public final boolean encode(
            @NonNull Object data,
            @NonNull File file,
            @NonNull Options options
    ) {
        // The raw ResourceEncoder signature hands over Object, so the data must be a Resource
        // whose get() yields a BitmapDrawable, or a ClassCastException is thrown.
        Resource resource = (Resource) data;
        BitmapDrawable drawable = (BitmapDrawable) resource.get();
        // A fresh wrapper is built on each call only to fit the bitmap encoder's parameter type;
        // the drawable's bitmap is passed as it is.
        var bitmapResource = new BitmapResource(drawable.getBitmap(), bitmapPool);
        return encoder.encode(bitmapResource, file, options);
    }

    @Override
    @NonNull
    public final EncodeStrategy getEncodeStrategy(@NonNull Options options) {
        return encoder.getEncodeStrategy(options);
    }
}
