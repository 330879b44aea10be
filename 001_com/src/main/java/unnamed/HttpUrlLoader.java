/*
 * A Glide model loader that turns a GlideUrl into load data fetched over HTTP, with a timeout
 * taken from the request options. When a model cache is present, it is queried with the URL: a
 * non-null answer replaces the URL as the key and fetch target, and otherwise the URL is passed to
 * the cache's b method as both arguments.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public final class HttpUrlLoader implements ModelLoader {
    /**
     * HttpUrlFetcher's timeout is read from this option in the request's Options on every
     * buildLoadData call.
     */
    public static final Option<Integer> TIMEOUT = Option.of(2500, "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout");

    @Nullable
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public HttpUrlLoader(@Nullable ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public final boolean handles(@NonNull Object model) {
        // Every model is accepted here; buildLoadData casts it to GlideUrl, so a model of another
        // type fails there with ClassCastException.
        return true;
    }

    @Override
    public final ModelLoader.LoadData buildLoadData(@NonNull Object model, int width, int height, @NonNull Options options) {
        GlideUrl url = (GlideUrl) model;
        ModelCache<GlideUrl, GlideUrl> modelCache = this.modelCache;
        if (modelCache != null) {
            GlideUrl urlModel = (GlideUrl) modelCache.a(url);
            if (urlModel == null) {
                modelCache.b(url, url);
            } else {
                url = urlModel;
            }
        }
        return new ModelLoader.LoadData(url, new HttpUrlFetcher(url, options.get(TIMEOUT).intValue()));
    }

    /**
     * Each factory owns one cache, which every loader it builds shares.
     */
    public static final class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>();

        @Override
        @NonNull
        public final ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpUrlLoader(this.modelCache);
        }
    }
}
