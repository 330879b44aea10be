package unnamed;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inserts a fixed block after the first two source bytes. Output positions 2 to 30 come from
 * exifHeader and position 31 is the orientation; then the source resumes at its third byte, so
 * output is 30 bytes longer than input.
 */
public final class ExifOrientationInputStream extends FilterInputStream {
    private static final int orientationOffset;
    private static final byte[] exifHeader = { -1, -31, 0, 28, 69, 120, 105, 102, 0, 0, 77, 77, 0, 0, 0, 0, 0, 8, 0, 1, 1, 18, 0, 2, 0, 0, 0, 1, 0 };
    private final byte orientation;
    private int bytesRead;

    static {
        orientationOffset = 31;
    }

    /**
     * Accepts -1 through 8 and rejects anything else before any byte is read.
     */
    public ExifOrientationInputStream(InputStream inputStream, int orientation) {
        super(inputStream);
        if (orientation < -1 || orientation > 8) {
            throw new IllegalArgumentException("Cannot add invalid orientation: " + orientation);
        }
        this.orientation = (byte)orientation;
    }

    /**
     * Unsupported because bytesRead cannot be rewound together with the source.
     */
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
        int i;
        int i2 = this.bytesRead;
        if (i2 < 2 || i2 > orientationOffset) {
            i = super.read();
        } else if (i2 == orientationOffset) {
            i = this.orientation;
        } else {
            i = exifHeader[i2 - 2] & 255;
        }
        if (i != -1) {
            this.bytesRead++;
        }
        return i;
    }

    @Override
    public final void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long skip(long j) throws IOException {
        long jSkip = super.skip(j);
        if (jSkip > 0) {
            this.bytesRead = (int) (this.bytesRead + jSkip);
        }
        return jSkip;
    }

    /**
     * One call never crosses a region boundary, so short reads are normal. For example, at
     * position 2 a 100-byte request returns only 29 header bytes.
     */
    @Override
    public final int read(@NonNull byte[] bArr, int i, int i2) throws IOException {
        int iMin;
        int i3 = this.bytesRead;
        int i4 = orientationOffset;
        if (i3 > i4) {
            iMin = super.read(bArr, i, i2);
        } else if (i3 == i4) {
            bArr[i] = this.orientation;
            iMin = 1;
        } else if (i3 < 2) {
            iMin = super.read(bArr, i, 2 - i3);
        } else {
            iMin = Math.min(i4 - i3, i2);
            System.arraycopy(exifHeader, this.bytesRead - 2, bArr, i, iMin);
        }
        if (iMin > 0) {
            this.bytesRead += iMin;
        }
        return iMin;
    }
}
