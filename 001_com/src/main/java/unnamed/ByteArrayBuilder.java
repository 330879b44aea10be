/*
 * Collects byte chunks into one internal array that grows when a write does not fit, and hands
 * back a copy trimmed to exactly the bytes written so far.
 */
package unnamed;

/**
 * Growable byte buffer.
 */
public final class ByteArrayBuilder {
    private int count = 0;

    private byte[] buffer = null;

    public ByteArrayBuilder(int size) {
        buffer = new byte[size];
    }

    public final void write(final byte[] data, int len) {
        if (len <= 0) {
            return;
        }
        // Grow the buffer when the new data does not fit
        if (buffer.length - count < len) {
            // The new capacity is twice the old length plus the incoming length, e.g. length 8
            // with 6 bytes used and len 5 gives (8 + 5) << 1 = 26.
            byte[] newData = new byte[(buffer.length + len) << 1];
            System.arraycopy(buffer, 0, newData, 0, count);
            System.arraycopy(data, 0, newData, count, len);
            buffer = newData;
        } else {
            System.arraycopy(data, 0, buffer, count, len);
        }
        count += len;
    }

    public final byte[] toByteArray() {
        if (count <= 0) {
            return new byte[0];
        }
        byte[] newData = new byte[count];
        System.arraycopy(buffer, 0, newData, 0, count);
        return newData;
    }

    public final int size() {
        return count;
    }
}
