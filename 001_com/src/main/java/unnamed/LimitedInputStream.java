/*
 * Wraps a content stream so that after mark(n), no more than n bytes can be read or skipped before
 * reset. Each read and skip first shrinks its request through clampToLimit, then subtracts what
 * was consumed through updateLimit. When the count reaches zero, reads report end of stream. reset
 * returns the underlying stream to the mark and removes the cap.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;

public final class LimitedInputStream extends FilterInputStream {

    // Integer.MIN_VALUE means no mark is active
    private int limit = Integer.MIN_VALUE;


    public LimitedInputStream(@NonNull ContentStream contentStream) {

        super(contentStream);

    }


    /**
     * Returns -1 when the cap is used up, the cap itself when the request is larger, and otherwise
     * the request unchanged.
     */
    private long clampToLimit(long count) {

        int i = this.limit;

        if (i == 0) {

            return -1;

        } else if (i != Integer.MIN_VALUE && count > ((long) i)) {

            return (long) i;

        } else {

            return count;

        }

    }


    /**
     * A count of -1 means end of stream and consumes nothing; with no mark active there is nothing
     * to track.
     */
    private void updateLimit(long count) {

        int i = this.limit;

        if (!(i == Integer.MIN_VALUE || count == -1)) {

            this.limit = (int) (((long) i) - count);

        }

    }


    @Override
    public final int available() throws IOException {

        int i = this.limit;

        return i == Integer.MIN_VALUE ? super.available() : Math.min(i, super.available());

    }


    @Override
    public final synchronized void mark(int readlimit) {

        super.mark(readlimit);

        this.limit = readlimit;

    }


    @Override
    public final int read() throws IOException {

        if (clampToLimit(1) == -1) {

            return -1;

        }

        int result = super.read();

        updateLimit(1);

        return result;

    }


    @Override
    public final synchronized void reset() throws IOException {

        super.reset();

        this.limit = Integer.MIN_VALUE;

    }


    /**
     * An exhausted cap yields 0 rather than -1, because skip reports the number of bytes skipped.
     */
    @Override
    public final long skip(long n) throws IOException {

        long clamped = clampToLimit(n);

        if (clamped == -1) {

            return 0;

        }

        long result = super.skip(clamped);

        updateLimit(result);

        return result;

    }


    /**
     * Example: after mark(10), a request for 25 bytes is cut to 10; if all 10 arrive the cap drops
     * to 0 and the next call returns -1.
     */
    @Override
    public final int read(@NonNull byte[] buffer, int offset, int length) throws IOException {

        long clamped = clampToLimit((long) length);

        if (clamped == -1) {

            return -1;

        }

        int result = super.read(buffer, offset, (int) clamped);

        updateLimit((long) result);

        return result;

    }

}
