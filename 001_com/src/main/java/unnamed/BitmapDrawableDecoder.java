/*
 * Turns a decoder that produces Bitmaps into one that produces BitmapDrawables. Capability checks
 * are forwarded unchanged, and each decoded bitmap resource is wrapped, together with the
 * Resources held here, in Glide's LazyBitmapDrawableResource. Which sources are supported, and at
 * what size, is left entirely to the wrapped decoder.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import java.io.IOException;

/**
 * A resource decoder that wraps a second {@link ResourceDecoder} to decode data
 * into a {@link BitmapDrawable}.
 *
 * @param <DataType> The type of data that will be decoded from.
 */
public final class BitmapDrawableDecoder<DataType> implements ResourceDecoder<DataType, BitmapDrawable> {
    private final Resources resources;
    /**
     * Does all the real decoding; this class only adds the drawable wrapper on top of its result.
     */
    private final ResourceDecoder<DataType, Bitmap> bitmapDecoder;

    public BitmapDrawableDecoder(
            @NonNull Resources resources,
            @NonNull ResourceDecoder<DataType, Bitmap> bitmapDecoder
    ) {
        this.resources = resources;
        this.bitmapDecoder = bitmapDecoder;
    }

    @Override
    public final boolean handles(
            @NonNull DataType source,
            @NonNull Options options
    ) throws IOException {
        return bitmapDecoder.handles(source, options);
    }

    @Override
    public final Resource<BitmapDrawable> decode(
            @NonNull DataType source,
            int width,
            int height,
            @NonNull Options options
    ) throws IOException {
        var bitmapResource = bitmapDecoder.decode(source, width, height, options);
        // Resources goes with the bitmap so the drawable built from it uses the display density
        // that those Resources describe.
        return LazyBitmapDrawableResource.obtain(resources, bitmapResource);
    }
}
