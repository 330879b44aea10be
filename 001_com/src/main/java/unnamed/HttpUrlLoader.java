package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.f;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.j;

import java.io.InputStream;

public final class HttpUrlLoader implements j {
    /**
     * The key string keeps the option compatible with Glide's own timeout option. The value read
     * below is what the fetcher receives.
     */
    public static final Option<Integer> TIMEOUT = Option.of(2500, "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout");

    @Nullable
    private final ModelCache<UrlModel, UrlModel> modelCache;

    public HttpUrlLoader(@Nullable ModelCache<UrlModel, UrlModel> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public final boolean a(@NonNull Object model) {
        // Accepts every model.
        return true;
    }

    @Override
    public final j.a b(@NonNull Object model, int width, int height, @NonNull Options options) {
        UrlModel url = (UrlModel) model;
        ModelCache<UrlModel, UrlModel> modelCache = this.modelCache;
        // With no cache, each call uses the model exactly as given.
        if (modelCache != null) {
            UrlModel urlModel = (UrlModel) modelCache.a(url);
            // A null result leads to b(url, url). A non-null result replaces url for the rest of
            // this call.
            if (urlModel == null) {
                modelCache.b(url, url);
            } else {
                url = urlModel;
            }
        }
        return new j.a(url, new f(url, options.get(TIMEOUT).intValue()));
    }

    public static final class Factory implements ModelLoaderFactory<UrlModel, InputStream> {
        /**
         * There is one cache per factory, shared by every loader it builds.
         */
        private final ModelCache<UrlModel, UrlModel> modelCache = new ModelCache<>();

        @Override
        @NonNull
        public final j<UrlModel, InputStream> build(com.bumptech.glide.load.model.m multiFactory) {
            return new HttpUrlLoader(this.modelCache);
        }
    }
}
