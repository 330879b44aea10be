package unnamed;

import java.util.Locale;

/**
 * One job that a scanner's status lists (the eSCL JobInfo element), and the hex text of random
 * keys.
 */
public final class JobInfo {
    /**
     * Lower-case hex of the bytes; "" for null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
