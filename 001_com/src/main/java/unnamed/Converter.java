/*
 * Declares a conversion from F to T that may return null or throw IOException, plus a Factory
 * whose base methods return null.
 */
package unnamed;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

public interface Converter<F, T> {
    @Nullable
    T convert(F f) throws IOException;

    public static abstract class Factory {
        @Nullable
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // The base factory supplies no converter; a subclass overrides this to return one for
            // types it handles.
            return null;
        }

        @Nullable
        public Converter stringConverter(Type type) {
            return null;
        }
    }
}
