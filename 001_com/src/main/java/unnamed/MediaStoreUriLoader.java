/*
 * Glide model loader that serves thumbnail streams for MediaStore Uris. Factory makes a new loader
 * on each build call. handles accepts a Uri when CloudHelper.isNonVideoMediaUri returns true.
 * buildLoadData returns thumbnail data only for small requested sizes and null otherwise.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public final class MediaStoreUriLoader
  implements com.bumptech.glide.load.model.ModelLoader
{
  private final Context context;
  
  public MediaStoreUriLoader(Context context)
  {
    // Keeps the application context instead of the context that was passed in.
    this.context = context.getApplicationContext();
  }
  
  @Override
  public final boolean handles(@NonNull Object model)
  {
    return CloudHelper.isNonVideoMediaUri((Uri)model);
  }
  
  @Override
  public final com.bumptech.glide.load.model.ModelLoader.LoadData buildLoadData(@NonNull Object model, int width, int height, @NonNull Options options)
  {
    Uri uri = (Uri)model;
    // Only requests with a known size no larger than 512x384 are served
    boolean withinThumbnailSize;
    // Integer.MIN_VALUE is Glide's original-size marker. So 512x384 is served, while 513x100 or an
    // original-size request gets null.
    if ((width != Integer.MIN_VALUE) && (height != Integer.MIN_VALUE) && (width <= 512) && (height <= 384)) {
      withinThumbnailSize = true;
    } else {
      withinThumbnailSize = false;
    }
    if (withinThumbnailSize) {
      // The cache key is built from the Uri alone, so every accepted size for the same Uri shares
      // one key.
      return new com.bumptech.glide.load.model.ModelLoader.LoadData<>(new ObjectKey(uri), com.bumptech.glide.load.data.mediastore.ThumbFetcher.buildImageFetcher(this.context, uri));
    }
    return null;
  }
  
  public static final class Factory
    implements ModelLoaderFactory<Uri, InputStream>
  {
    private final Context context;
    
    public Factory(Context context)
    {
      this.context = context;
    }
    
    @Override
    @NonNull
    public final com.bumptech.glide.load.model.ModelLoader<Uri, InputStream> build(com.bumptech.glide.load.model.MultiModelLoaderFactory loaderFactory)
    {
      // The MultiModelLoaderFactory argument is not used.
      return new MediaStoreUriLoader(this.context);
    }
  }
}
