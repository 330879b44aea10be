/*
 * Glide data rewinder for ByteBuffer input. Rewinding sets the wrapped buffer's position back to
 * zero and returns that same buffer, so it can be read again from the start. The nested factory
 * reports ByteBuffer as its data class and wraps the data object it receives.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataRewinder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ByteBufferFetcher implements DataRewinder {
    private final ByteBuffer buffer;

    public ByteBufferFetcher(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    @NonNull
    public final Object rewindAndGet() throws IOException {
        // Only the position is reset; the limit and contents are left as they are.
        this.buffer.position(0);
        return this.buffer;
    }

    @Override
    public final void cleanup() {}

    public static final class ByteBufferFetcherFactory implements DataRewinder.Factory {
        @Override
        @NonNull
        public final Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        @NonNull
        public final DataRewinder build(Object data) {
            // A data object that is not a ByteBuffer makes this cast throw ClassCastException.
            ByteBuffer byteBuffer = (ByteBuffer)data;
            return new ByteBufferFetcher(byteBuffer);
        }

    }
}
