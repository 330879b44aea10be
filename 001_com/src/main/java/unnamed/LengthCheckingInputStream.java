/*
 * Wraps an input stream and counts the bytes read, so that reaching end of stream before the
 * expected length raises an IOException instead of silently giving a short read. Instances come
 * only from wrap, and the counting reads and available are synchronized on the wrapper.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用于确保读取的数据与预期大小匹配的输入流
 */
public final class LengthCheckingInputStream extends FilterInputStream {
    private final long expectedLength;

    private int count;

    private LengthCheckingInputStream(@NonNull InputStream inputStream, long expectedLength) {
        super(inputStream);
        this.expectedLength = expectedLength;
    }

    /**
     * A count of -1 means end of stream; for example, expected 100 with 60 read throws with
     * "expected: 100, but read: 60", while reaching the end at or past 100 passes.
     */
    private void updateCount(int readCount) throws IOException {
        if (readCount >= 0) {
            count += readCount;
        } else if (expectedLength - count > 0) {
            throw new IOException(MessageJoiner.newBuilderLongString(
                    "Failed to read all expected data, expected: ", expectedLength, ", but read: ")
                    .append(count).toString());
        }
    }

    @NonNull
    public static LengthCheckingInputStream wrap(@NonNull InputStream inputStream, long expectedLength) {
        return new LengthCheckingInputStream(inputStream, expectedLength);
    }

    @Override
    public final synchronized int available() throws IOException {
        // Returns the larger of the bytes still expected and what the wrapped stream reports.
        return (int) Math.max(expectedLength - count, in.available());
    }

    @Override
    public final synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        updateCount(read);
        return read;
    }

    @Override
    public final synchronized int read() throws IOException {
        int read = super.read();
        updateCount(read >= 0 ? 1 : -1);
        return read;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }
}
