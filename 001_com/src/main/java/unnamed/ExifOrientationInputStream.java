/*
 * Wraps a stream and rewrites its start. The first two bytes come from the wrapped stream,
 * positions 2 to 30 are served from the fixed exifHeader table, position 31 is the orientation
 * byte, and from 32 onward reads pass through again. bytesRead tracks the caller's position and
 * decides which source serves each read, which is why mark and reset are refused.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ExifOrientationInputStream extends FilterInputStream {
    /**
     * Equals 2 plus the 29-byte table length, which is the first position after the table.
     */
    private static final int orientationOffset;
    private static final byte[] exifHeader = { -1, -31, 0, 28, 69, 120, 105, 102, 0, 0, 77, 77, 0, 0, 0, 0, 0, 8, 0, 1, 1, 18, 0, 2, 0, 0, 0, 1, 0 };
    private final byte orientation;
    private int bytesRead;

    static {
        orientationOffset = 31;
    }

    /**
     * Accepts -1 to 8; anything else throws IllegalArgumentException.
     */
    public ExifOrientationInputStream(InputStream inputStream, int orientation) {
        super(inputStream);
        if (orientation < -1 || orientation > 8) {
            throw new IllegalArgumentException("Cannot add invalid orientation: " + orientation);
        }
        this.orientation = (byte)orientation;
    }

    @Override
    public final void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean markSupported() {
        return false;
    }

    @Override
    public final int read() throws IOException {
        int result;
        int position = this.bytesRead;
        if (position < 2 || position > orientationOffset) {
            result = super.read();
        } else if (position == orientationOffset) {
            result = this.orientation;
        } else {
            // Position 2 maps to table index 0, and masking with 255 turns the signed byte into
            // the 0..255 range read() must return.
            result = exifHeader[position - 2] & 255;
        }
        // End of stream does not advance the position.
        if (result != -1) {
            this.bytesRead++;
        }
        return result;
    }

    @Override
    public final void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        long skipped = super.skip(byteCount);
        if (skipped > 0) {
            // Skipped bytes count toward the position, just as bytes that are read do.
            this.bytesRead = (int) (this.bytesRead + skipped);
        }
        return skipped;
    }

    @Override
    public final int read(@NonNull byte[] buffer, int offset, int byteCount) throws IOException {
        int count;
        int position = this.bytesRead;
        int orientationPosition = orientationOffset;
        if (position > orientationPosition) {
            count = super.read(buffer, offset, byteCount);
        } else if (position == orientationPosition) {
            buffer[offset] = this.orientation;
            count = 1;
        } else if (position < 2) {
            // Stops at the two-byte boundary even when byteCount is larger, so the next call
            // starts on the table.
            count = super.read(buffer, offset, 2 - position);
        } else {
            // Copies from the table up to the orientation position. For example, at position 10
            // with byteCount 100, 21 bytes are copied.
            count = Math.min(orientationPosition - position, byteCount);
            System.arraycopy(exifHeader, this.bytesRead - 2, buffer, offset, count);
        }
        if (count > 0) {
            this.bytesRead += count;
        }
        return count;
    }
}
