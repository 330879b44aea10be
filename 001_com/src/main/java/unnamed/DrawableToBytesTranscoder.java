/*
 * Glide transcoder that turns a decoded Drawable into bytes according to its concrete class.
 * Bitmaps go to the bitmap transcoder, GIFs go to the JobInfo transcoder, and any other drawable
 * yields null.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public final class DrawableToBytesTranscoder
    implements ResourceTranscoder<Drawable, byte[]>
{

    private final ResourceTranscoder<Bitmap, byte[]> bitmapEncoder;
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<GifDrawable, byte[]> gifEncoder;

    public DrawableToBytesTranscoder(@NonNull BitmapPool bitmappool, @NonNull BitmapToBytesTranscoder bitmaptobytestranscoder, @NonNull JobInfo jobinfo)
    {
        bitmapPool = bitmappool;
        bitmapEncoder = bitmaptobytestranscoder;
        // JobInfo is stored as the GIF transcoder, so it must implement
        // ResourceTranscoder<GifDrawable, byte[]>.
        gifEncoder = jobinfo;
    }

    @Override
    @Nullable
    public final Resource<byte[]> transcode(@NonNull Resource<Drawable> resource, @NonNull Options options)
    {
        Drawable drawable = resource.get();
        if (drawable instanceof BitmapDrawable)
        {
            // The bitmap is wrapped in a pool-backed BitmapResource so that the bitmap transcoder
            // receives the Resource type it expects.
            return bitmapEncoder.transcode(BitmapResource.obtain(((BitmapDrawable)drawable).getBitmap(), bitmapPool), options);
        }
        if (drawable instanceof GifDrawable)
        {
            // The original resource is reused through an unchecked cast; the instanceof check
            // above guarantees that it holds a GifDrawable.
            return gifEncoder.transcode((Resource<GifDrawable>)(Resource)resource, options);
        } else
        {
            return null;
        }
    }
}
