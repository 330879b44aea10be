package jp.co.fenrovex.bsd.ad.sdk.extension.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.DebugLog;

/**
 * The Cryptography for Message Authentication Code.
 * <p>
 * This class use HmacSHA1.
 */
public class Hmac {
    // Constants
    /** Algorithm: HmacSHA1 */
    private static final String HMAC_SHA_1 = "HmacSHA1";

    /**
     * Hash function.
     * @param key     key
     * @param source  source data
     * @return Hashed data
     */
    private static byte[] hash(byte[] key, byte[] source) {
        try {
            // Each call gets a new Mac, so no state is shared between calls.
            Mac mac = Mac.getInstance(HMAC_SHA_1);
            // HMAC accepts keys of any length, but a null or empty key throws
            // IllegalArgumentException, which is not caught.
            mac.init(new SecretKeySpec(key, HMAC_SHA_1));
            return mac.doFinal(source);
        } catch (NoSuchAlgorithmException e) {
            DebugLog.logError(e.toString());
        } catch (InvalidKeyException e) {
            DebugLog.logError(e.toString());
        }
        // This is reached only after a logged failure; null means no MAC was computed.
        return null;
    }
}
