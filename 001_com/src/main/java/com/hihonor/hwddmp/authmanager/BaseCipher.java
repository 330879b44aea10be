/*
 * Implements AES-GCM framing for a connection: encrypt takes the current session key from
 * getSessionKey and emits the key index, a random nonce and the cipher text with its tag. decrypt
 * reads that index back out of the frame and asks getSessionKey for that specific key, waiting up
 * to 2000 ms. The other members hold per-connection state, such as device ids, auth type, root key
 * indexes, error code, transport protocol and buffer size, set and read through the
 * IAuthConnection accessors. The static JSON helpers convert between UTF-8 bytes and JSONObject
 * and return null on failure.
 */
package com.hihonor.hwddmp.authmanager;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCipher implements IAuthConnection {
    private static final String TAG = "BaseCipher";
    /**
     * Timeout in milliseconds passed to both getSessionKey overloads, so an encrypt or decrypt
     * call can block up to this long waiting for a key.
     */
    private static final int WAIT_AUTH_MS = 2000;
    /**
     * Upper bound for getRandomBytes; a request above 32 bytes returns null.
     */
    private static final int MAX_KEY_LEN = 32;
    private byte authType;
    private String deviceId;
    private int deviceIdTypeVersion;
    private String cloudDevId;
    private String deviceUdid;
    private int maxBufferSize;
    private int rootKeyIndex;
    private int peerExistRootKeyIndex;
    private int errorCode;
    private int transProto;

    /**
     * Both root key indexes and the error code start at -1 and cloudDevId starts empty rather than
     * null; deviceId, deviceUdid and authType keep Java defaults until set.
     */
    public BaseCipher() {
        this.rootKeyIndex = -1;
        this.peerExistRootKeyIndex = -1;
        this.cloudDevId = "";
        this.errorCode = -1;
        this.transProto = 0;
    }

    /**
     * Returns null for null input and also for text that is not a valid JSON object; the parse
     * error is only logged.
     */
    public static final JSONObject bytesToJson(final byte[] bytes) {
        JSONObject jsonObject = null;
        if (bytes == null) {
            return null;
        }
        try {
            jsonObject = new JSONObject(new String(bytes, "UTF-8"));
        } catch (UnsupportedEncodingException | JSONException ex) {
            LogUtil.e("BaseCipher", "new Sring exception:" + ex.getMessage());
        }
        return jsonObject;
    }

    /**
     * Tag length in bytes; it is multiplied by 8 where GCMParameterSpec expects bits, giving 128.
     */
    private int getGcmMacLength() {
        return 16;
    }

    /**
     * Size of the nonce that encrypt generates fresh each call and decrypt reads back from each
     * frame.
     */
    private int getGcmNonceLength() {
        return 12;
    }

    /**
     * Width of the key-index prefix, which is written and read as 4 little-endian bytes.
     */
    private int getIndexLength() {
        return 4;
    }

    // Reads a little-endian key index from the given bytes.
    private int getKeyIndex(final byte[] bytes, final int offset, final int length) {
        // Each byte is masked with 0xFF so sign extension cannot set higher bits; for example,
        // bytes 05 01 00 00 give 5 | (1 << 8) = 261.
        int keyIndex = 0;
        for (int i = 0; i < length; ++i) {
            keyIndex |= (bytes[offset + i] & 0xFF) << 8 * i;
        }
        return keyIndex;
    }

    public static byte[] getRandomBytes(final int length) {
        // Lengths 0, negative or above 32 return null; otherwise the bytes come from a new
        // SecureRandom.
        if (length <= 0 || length > MAX_KEY_LEN) {
            LogUtil.e("BaseCipher", "getRandomBytes: invalid param");
            return null;
        }
        final byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static final byte[] jsonToBytes(final JSONObject jsonObject) {
        byte[] bytes = null;
        if (jsonObject == null) {
            return null;
        }
        try {
            // Only the encoding exception is caught; if it occurs, null is returned.
            bytes = jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            LogUtil.e("BaseCipher", "new Sring exception:" + ex.getMessage());
        }
        return bytes;
    }

    @Override
    public final byte[] decrypt(final byte[] data, final int offset, final int length) {
        // Rejects a null array, a negative offset, an empty slice or a slice running past the
        // array before any key lookup is made.
        if (data == null || offset < 0 || length <= 0 || offset + length > data.length) {
            LogUtil.e("BaseCipher", "decrypt: invalid params");
            return null;
        }
        final int indexLength = this.getIndexLength();
        if (length < indexLength) {
            LogUtil.e("BaseCipher", "decrypt: data too short");
            return null;
        }
        // The first 4 bytes choose which session key decrypts this frame; a null from
        // getSessionKey means no key for that index arrived within WAIT_AUTH_MS.
        final int keyIndex = this.getKeyIndex(data, offset, indexLength);
        final ISessionKey sessionKey = this.getSessionKey(keyIndex, WAIT_AUTH_MS);
        if (sessionKey == null) {
            LogUtil.e("BaseCipher", "decrypt: getSessionKey index=" + keyIndex + this.toString());
            return null;
        }
        final int gcmNonceLength = this.getGcmNonceLength();
        final byte[] nonce = new byte[gcmNonceLength];
        try {
            // The nonce sits right after the index; if the array ends first, the copy throws and
            // the method returns null.
            System.arraycopy(data, offset + indexLength, nonce, 0, gcmNonceLength);
        } catch (IndexOutOfBoundsException | ArrayStoreException e) {
            LogUtil.e("BaseCipher", "decrypt copy fail:" + e.getMessage());
            return null;
        }
        final SecretKeySpec secretKeySpec = new SecretKeySpec(sessionKey.getKey(), "AES");
        try {
            final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE, with a 128-bit tag.
            instance.init(2, secretKeySpec, new GCMParameterSpec(8 * this.getGcmMacLength(), nonce));
            // Example: offset 0 and length 60 give a cipher region starting at 16 that is 44 bytes
            // long, whose last 16 bytes are the tag. A tag mismatch throws AEADBadTagException, a
            // BadPaddingException caught below, so tampered frames return null.
            final int cipherOffset = offset + (indexLength + gcmNonceLength);
            final int cipherLength = length - (indexLength + gcmNonceLength);
            final byte[] plainText = instance.doFinal(data, cipherOffset, cipherLength);
            // Empty plaintext is treated as failure, which matches encrypt refusing zero-length
            // input.
            if (plainText == null || plainText.length <= 0) {
                LogUtil.e("BaseCipher", "decrypt doFinal null");
                return null;
            }
            LogUtil.i("BaseCipher", new String[]{"decrypt, inOffset: " + cipherOffset + ", inLen: " + cipherLength + ", in.length: " + data.length + ", out.length: " + plainText.length});
            return plainText;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException | InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException | BadPaddingException ex) {
            LogUtil.e("BaseCipher", this.toString() + "decrypt fail:" + ex.getMessage());
            return null;
        }
    }

    @Override
    public final byte[] encrypt(final byte[] data, final int offset, final int length) {
        if (data == null || offset < 0 || length <= 0 || offset + length > data.length) {
            LogUtil.e("BaseCipher", "encrypt: invalid params");
            return null;
        }
        // The overload without an index returns the current key, and its getIndex goes into the
        // header so the peer's decrypt selects the same key.
        final ISessionKey sessionKey = this.getSessionKey(WAIT_AUTH_MS);
        if (sessionKey == null) {
            LogUtil.e("BaseCipher", "encrypt: getSessionKey failed " + this.toString());
            return null;
        }
        final int gcmNonceLength = this.getGcmNonceLength();
        final byte[] nonce = new byte[gcmNonceLength];
        // A fresh random nonce is drawn on every call, because GCM must never reuse a nonce with
        // the same key.
        new SecureRandom().nextBytes(nonce);
        final SecretKeySpec secretKeySpec = new SecretKeySpec(sessionKey.getKey(), "AES");
        final int indexLength = this.getIndexLength();
        try {
            final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            instance.init(1, secretKeySpec, new GCMParameterSpec(8 * this.getGcmMacLength(), nonce));
            final byte[] cipherText = instance.doFinal(data, offset, length);
            if (cipherText == null || cipherText.length <= 0) {
                LogUtil.e("BaseCipher", "encrypt doFinal null");
                return null;
            }
            // Output layout: key index (little-endian) | nonce | cipher text
            final byte[] output = new byte[cipherText.length + (indexLength + gcmNonceLength)];
            LogUtil.i("BaseCipher", new String[]{"encrypt, inOffset: " + offset + ", inLen: " + length + ", in.length: " + data.length + ", out.length: " + cipherText.length});
            final int index = sessionKey.getIndex();
            // Writes the lowest byte first, so index 261 becomes 05 01 00 00, the order
            // getKeyIndex reads.
            for (int i = 0; i < indexLength; ++i) {
                output[i] = (byte)(index >> 8 * i);
            }
            try {
                System.arraycopy(nonce, 0, output, indexLength, gcmNonceLength);
                System.arraycopy(cipherText, 0, output, indexLength + gcmNonceLength, cipherText.length);
                return output;
            } catch (IndexOutOfBoundsException | ArrayStoreException e) {
                LogUtil.e("BaseCipher", "encrypt copy nonce fail:" + e.getMessage());
                return null;
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException | InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException | BadPaddingException ex) {
            LogUtil.e("BaseCipher", "encrypt fail:" + ex.getMessage());
            return null;
        }
    }

    @Override
    public byte getAuthType() {
        return this.authType;
    }

    @Override
    public String getCloudDeviceId() {
        return this.cloudDevId;
    }

    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public int getDeviceIdTypeVersion() {
        return this.deviceIdTypeVersion;
    }

    @Override
    public String getDeviceUdid() {
        return this.deviceUdid;
    }

    @Override
    public final int getEncryptOverhead() {
        // 4 + 12 + 16 = 32 bytes added to every encrypted payload.
        return this.getIndexLength() + this.getGcmNonceLength() + this.getGcmMacLength();
    }

    @Override
    public int getErrCode() {
        return this.errorCode;
    }

    @Override
    public int getMaxBufferSize() {
        return this.maxBufferSize;
    }

    @Override
    public int getPeerExistRootKeyIndex() {
        return this.peerExistRootKeyIndex;
    }

    @Override
    public int getRootKeyIndex() {
        return this.rootKeyIndex;
    }

    @Override
    public int getTransProto() {
        return this.transProto;
    }

    @Override
    public void setAuthType(final byte authType) {
        this.authType = authType;
    }

    @Override
    public void setCloudDeviceId(final String cloudDevId) {
        this.cloudDevId = cloudDevId;
    }

    @Override
    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void setDeviceIdTypeVersion(final int deviceIdTypeVersion) {
        this.deviceIdTypeVersion = deviceIdTypeVersion;
    }

    @Override
    public void setDeviceUdid(final String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    @Override
    public void setErrCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void setMaxBufferSize(final int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    @Override
    public void setPeerExistRootKeyIndex(final int peerExistRootKeyIndex) {
        this.peerExistRootKeyIndex = peerExistRootKeyIndex;
    }

    @Override
    public void setRootKeyIndex(final int rootKeyIndex) {
        this.rootKeyIndex = rootKeyIndex;
    }

    @Override
    public void setTransProto(final int transProto) {
        this.transProto = transProto;
    }
}
