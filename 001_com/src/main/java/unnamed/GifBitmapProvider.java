/*
 * Supplies Glide's GIF decoder with bitmaps and work arrays. Bitmaps always come from the bitmap
 * pool and go back to it. Arrays come from the optional object store when one was given. Without a
 * store, arrays are allocated fresh and released ones are left to the garbage collector.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;

public final class GifBitmapProvider implements GifDecoder.BitmapProvider {

    private final BitmapPool bitmapPool;

    @Nullable
    private final ObjectStore arrayPool;



    public GifBitmapProvider(BitmapPool bitmapPool, @Nullable ObjectStore arrayPool) {

        this.bitmapPool = bitmapPool;

        this.arrayPool = arrayPool;

    }



    @NonNull

    public final Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {

        return this.bitmapPool.getBitmap(width, height, config);

    }



    @NonNull

    public final byte[] obtainByteArray(int length) {

        ObjectStore arrayPool = this.arrayPool;

        // Without a store, each request allocates a new array of exactly the requested length.
        if (arrayPool == null) {

            return new byte[length];

        }

        return (byte[]) arrayPool.lookup(byte[].class, length);

    }



    @NonNull

    public final int[] obtainIntArray(int length) {

        ObjectStore arrayPool = this.arrayPool;

        if (arrayPool == null) {

            return new int[length];

        }

        return (int[]) arrayPool.lookup(int[].class, length);

    }



    public final void release(@NonNull Bitmap bitmap) {

        this.bitmapPool.putBitmap(bitmap);

    }



    public final void release(@NonNull byte[] bytes) {

        ObjectStore arrayPool = this.arrayPool;

        // With no store there is nowhere to return the array, so release does nothing.
        if (arrayPool != null) {

            arrayPool.put(bytes);

        }

    }



    public final void release(@NonNull int[] ints) {

        ObjectStore arrayPool = this.arrayPool;

        if (arrayPool != null) {

            arrayPool.put(ints);

        }

    }
}
