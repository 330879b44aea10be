package jp.co.fenrovex.bsd.ad.sdk.extension.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.DebugLog;

/**
 * The Cryptography for Message Digest.
 * <p>
 * This class use SHA-1.
 */
public class Digest {
    // Constants
    /** Algorithm: SHA-1 */
    private static final String SHA_1 = "SHA-1";

    /** Message Digest */
    private MessageDigest mDigest;

    /**
     * Constructor.
     */
    private Digest() {
        // If SHA-1 is unavailable, mDigest stays null. Every method then does nothing, and doFinal
        // returns null.
        mDigest = null;
        try {
            mDigest = MessageDigest.getInstance(SHA_1);
        } catch (NoSuchAlgorithmException e) {
            DebugLog.logError(e.toString());
        }
    }

    /**
     * Method to do Message Digest.
     * @return Message digest
     */
    private byte[] doFinal() {
        if (mDigest != null) {
            // digest() also resets the state, so the next update starts a new hash.
            return mDigest.digest();
        }
        return null;
    }

    /**
     * Method to Initialize.
     */
    private void init() {
        if (mDigest != null) {
            mDigest.reset();
        }
    }

    /**
     * Method to Update.
     * @param data Input Data
     */
    private void update(byte[] data) {
        if (mDigest != null) {
            mDigest.update(data);
        }
    }
}
