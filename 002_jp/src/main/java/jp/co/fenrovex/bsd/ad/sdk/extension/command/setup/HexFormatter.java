package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

/**
 * Formats bytes for the log: two lower-case hex digits per byte, 16 bytes per line.
 */
public class HexFormatter {

    public static String format(byte[] data) {
        if (data == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(i % 16 == 0 ? '\n' : ' ');
            }
            builder.append(String.format("%02x", data[i] & 0xFF));
        }
        return builder.toString();
    }
}
