package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * An interface for decoding resources.
 *
 * @param <T> The type of data that will be decoded.
 * @param <Z> The type of resource that will be decoded.
 */
public interface ResourceDecoder<T, Z> {

    /**
     * Returns {@code true} if the given source can be decoded by this decoder.
     *
     * @param source A data type.
     */
    boolean handles(
            @NonNull T source,
            @NonNull Options options
    ) throws IOException;

    /**
     * Returns a {@link Resource} containing the decoded
     * resource for the given source, or {@code null} if no resource could be decoded.
     *
     * @param source A data type.
     * @param width  The requested width of the resource.
     * @param height The requested height of the resource.
     */
    @Nullable
    Resource<Z> decode(@NonNull T source,
                       int width,
                       int height,
                       @NonNull Options options
    ) throws IOException;
}
