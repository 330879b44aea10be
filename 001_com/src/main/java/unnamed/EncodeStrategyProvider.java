package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;

/**
 * An encoder for Resource<T> that also reports which EncodeStrategy to use for the given options.
 */
public interface EncodeStrategyProvider<T> extends ResourceEncoder<Resource<T>> {
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull EncodeOptions encodeOptions);
}
