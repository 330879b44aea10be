package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The JSON converter factory given to the Retrofit builders of the HTTPS clients: request and
 * response bodies of other types than okhttp's own are written and read as JSON with Gson.
 */
public final class ConverterFactories extends Converter.Factory {
    private static final MediaType JSON = MediaType.parse("application/json;charset=UTF-8");

    private final Gson gson = new Gson();

    private ConverterFactories() {
    }

    public static ConverterFactories create() {
        return new ConverterFactories();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return body -> {
            try {
                return adapter.fromJson(body.charStream());
            } finally {
                body.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations, Retrofit retrofit) {
        return value -> RequestBody.create(JSON, gson.toJson(value, type));
    }
}
