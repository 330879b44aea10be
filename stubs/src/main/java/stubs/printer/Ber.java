/*
 * Reads and writes BER elements for the stub's SNMP agent: a Reader moves a cursor over a shared
 * byte array, and a Writer appends tag, length and content to a growing buffer.
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The BER (ASN.1) encoding that the stand-in printer's SNMP agent reads and writes: tag, length,
 * content, with the integer, octet-string, null and object-identifier types that SNMP uses.
 */
final class Ber {
    private Ber() {
    }

    /** Reads the elements of one constructed element in order. */
    static final class Reader {
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data, int start, int end) {
            this.data = data;
            this.pos = start;
            this.end = end;
        }

        boolean more() {
            return pos < end;
        }

        int peekTag() {
            return data[pos] & 0xFF;
        }

        /** Reads a tag and length; returns the content start and leaves pos at the content. */
        private int[] head() {
            if (pos + 2 > end) {
                throw new IllegalArgumentException("truncated");
            }
            int tag = data[pos++] & 0xFF;
            int length = data[pos++] & 0xFF;
            // A length byte of 0x80 reads as length zero here, whereas BER uses it for the
            // indefinite form, which is ended by end-of-contents bytes.
            if ((length & 0x80) != 0) {
                int bytes = length & 0x7F;
                length = 0;
                while (bytes-- > 0) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + length > end) {
                throw new IllegalArgumentException("truncated");
            }
            return new int[] {tag, pos, length};
        }

        /** The next element's content as a reader, whatever its tag. */
        Reader enter() {
            int[] h = head();
            pos = h[1] + h[2];
            return new Reader(data, h[1], h[1] + h[2]);
        }

        Reader sequence() {
            return enter();
        }

        long integer() {
            int[] h = head();
            long value = h[2] > 0 && (data[h[1]] & 0x80) != 0 ? -1 : 0;
            for (int i = 0; i < h[2]; i++) {
                value = (value << 8) | (data[h[1] + i] & 0xFF);
            }
            pos = h[1] + h[2];
            return value;
        }

        byte[] octets() {
            int[] h = head();
            byte[] out = new byte[h[2]];
            System.arraycopy(data, h[1], out, 0, h[2]);
            pos = h[1] + h[2];
            return out;
        }

        String oid() {
            byte[] c = octets();
            // The first content byte is read alone as forty times the first arc plus the second,
            // whereas BER lets that first subidentifier span several bytes.
            StringBuilder sb = new StringBuilder().append((c[0] & 0xFF) / 40).append('.').append((c[0] & 0xFF) % 40);
            long value = 0;
            for (int i = 1; i < c.length; i++) {
                value = (value << 7) | (c[i] & 0x7F);
                if ((c[i] & 0x80) == 0) {
                    sb.append('.').append(value);
                    value = 0;
                }
            }
            return sb.toString();
        }

        /** The next element as it was encoded (tag and length included). */
        byte[] raw() {
            int start = pos;
            int[] h = head();
            pos = h[1] + h[2];
            byte[] out = new byte[pos - start];
            System.arraycopy(data, start, out, 0, out.length);
            return out;
        }
    }

    /** Writes elements one after the other. */
    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        static byte[] string(String text) {
            return new Writer().tlv(0x04, text.getBytes(StandardCharsets.UTF_8)).bytes();
        }

        Writer tlv(int tag, byte[] content) {
            out.write(tag);
            int length = content.length;
            if (length < 128) {
                out.write(length);
            } else if (length < 256) {
                out.write(0x81);
                out.write(length);
            } else {
                out.write(0x82);
                out.write(length >>> 8);
                out.write(length);
            }
            out.write(content, 0, length);
            return this;
        }

        Writer integer(long value) {
            int n = 8;
            while (n > 1 && ((value >> ((n - 1) * 8 - 1)) == 0 || (value >> ((n - 1) * 8 - 1)) == -1)) {
                n--;
            }
            byte[] content = new byte[n];
            for (int i = 0; i < n; i++) {
                content[i] = (byte) (value >> ((n - 1 - i) * 8));
            }
            return tlv(0x02, content);
        }

        Writer oid(String dotted) {
            String[] parts = dotted.split("\\.");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
            for (int i = 2; i < parts.length; i++) {
                long value = Long.parseLong(parts[i]);
                int groups = 1;
                while ((value >> (7 * groups)) != 0) {
                    groups++;
                }
                for (int g = groups - 1; g >= 0; g--) {
                    body.write((int) ((value >> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
                }
            }
            return tlv(0x06, body.toByteArray());
        }

        Writer append(byte[] encoded) {
            out.write(encoded, 0, encoded.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
