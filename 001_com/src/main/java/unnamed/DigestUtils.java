/*
 * Hashes the prefix, suffix and current time with SHA-256, then passes that time and the digest to
 * the callback.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class DigestUtils {


    public interface DigestCallback {
    }

    public static void computeDigest(String prefix, String suffix, DigestCallback callback) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        // The same timestamp is appended to the message and handed to the listener, so the
        // receiver gets the exact value that was hashed.
        long now = System.currentTimeMillis();

        String message = prefix + suffix + now;
        try {
            byte[] value = digest.digest(message.getBytes("UTF-8"));
            ((DigestListener) callback).onDigest(now, value);
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.reportFailure();
        }
    }
}
