/*
 * Retrofit converter factory for Optional<T> response bodies: it asks Retrofit for a converter of
 * T and wraps that converter's result in an Optional.
 */
package unnamed;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

import retrofit2.Converter;
import retrofit2.Retrofit;

@IgnoreJRERequirement
final class OptionalConverterFactory extends Converter.Factory
{

    static final Converter.Factory FACTORY = new OptionalConverterFactory();

    @Override
    @Nullable
    public final Converter<ResponseBody, ?> responseBodyConverter(
            Type type, Annotation[] annotations, Retrofit retrofit)
    {
        // For non-Optional types, returning null tells Retrofit to try the next registered
        // factory.
        if (TypeUtils.getRawType(type) != Optional.class)
        {
            return null;
        }
        // Takes the upper bound of the type argument, so Optional<? extends Foo> resolves to Foo.
        Type innerType = TypeUtils.getParameterUpperBound(0, (ParameterizedType) type);
        Converter<ResponseBody, Object> delegate = retrofit.responseBodyConverter(innerType, annotations);
        return new OptionalResponseConverter<>(delegate);
    }

    @IgnoreJRERequirement
    static final class OptionalResponseConverter<T> implements Converter<ResponseBody, Optional<T>>
    {
        final Converter<ResponseBody, T> delegate;

        OptionalResponseConverter(Converter<ResponseBody, T> delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public final Optional<T> convert(ResponseBody value) throws IOException
        {
            // ofNullable turns a null from the delegate into an empty Optional instead of
            // throwing.
            return Optional.ofNullable(delegate.convert(value));
        }
    }
}
