/*
 * Authenticates a BLE peer through the trust engine, then encrypts and decrypts that peer's
 * traffic with the session key the trust engine hands back. Each peer device id maps to one
 * BleAuthConn in authConnMap. startVerify creates it on demand, and so does the first incoming
 * frame in onDataUpdate. Outgoing trust-engine messages go through BleAuthConn.postBytes, which
 * frames them as BleAuthData and passes them to IBleAuthCallback.postBytes. Incoming frames arrive
 * in onDataUpdate, are parsed and are forwarded to AuthInterfaceBt.onDataReceived. Once
 * setAuthState has stored a key, encrypt and decrypt produce or consume the index, nonce and
 * AES-GCM ciphertext layout built in BleAuthConn.
 */
package com.hihonor.hwddmp.blenet;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.bluetooth.IBTAuthConn;
import com.hihonor.hwddmp.authmanager.bluetooth.SendListener;
import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.trustengine.AuthInterfaceBt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.CommonHelpers;

class BleAuthManager implements IBleDataCallback {

    interface IBleAuthCallback {
        void postBytes(String deviceId, byte[] data);
        void onAuthStateUpdate(String peerDevice, int state);
    }

    /**
     * Frame layout is a fixed 24-byte little-endian header followed by the payload: magic (4),
     * module (4), seq (8), flags (4), dataLen (4).
     */
    private static class BleAuthData {
        static final String TAG = "blenet";
        static final int MAX_DATA_LEN = 65536;
        static final int DATA_HEADER_SIZE = 24;
        static final int MAGIC_NUMBER = 0xBABEFACE;
        int module;
        long seq;
        int flags;
        int dataLen;
        byte[] data;

        BleAuthData(int module, long seq, int flags, int dataLen, byte[] data) {
            this.module = module;
            this.seq = seq;
            this.flags = flags;
            this.dataLen = dataLen;
            this.data = data;
        }

        /**
         * Parses a received frame and returns false on any header error. The input must be
         * strictly longer than the header, so an empty payload is never accepted, and dataLen must
         * lie in 1..(input.length - 24). Bytes past dataLen are dropped: a 30-byte input with
         * dataLen 6 yields 6 bytes, while dataLen 7 is rejected. data is assigned only on success,
         * but module, seq, flags and dataLen may already be overwritten when the dataLen check
         * fails.
         */
        boolean fromBytes(byte[] input) {
            if (input.length <= DATA_HEADER_SIZE) {
                Log.e(TAG, "wrong data header len=" + input.length);
                return false;
            }

            // Only the header region is read through this view; the payload is copied separately
            // below.
            ByteBuffer buffer = ByteBuffer.wrap(input, 0, DATA_HEADER_SIZE);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int magicNumber = buffer.getInt();
            if (magicNumber != MAGIC_NUMBER) {
                CommonHelpers.logError("wrong magicNumber ", magicNumber, TAG);
                return false;
            }

            module = buffer.getInt();
            seq = buffer.getLong();
            flags = buffer.getInt();
            dataLen = buffer.getInt();
            if (dataLen <= 0 || dataLen > input.length - DATA_HEADER_SIZE) {
                Log.e(TAG, "wrong dataLen " + dataLen);
                return false;
            }

            data = Arrays.copyOfRange(input, DATA_HEADER_SIZE,
                    dataLen + DATA_HEADER_SIZE);

            return true;
        }

        /**
         * Writes the header, then the payload. The buffer is sized from data.length, while the
         * header carries dataLen as the caller set it; postBytes passes bytes.length as dataLen,
         * so the two agree there.
         */
        byte[] toBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(data.length + DATA_HEADER_SIZE);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(MAGIC_NUMBER);
            buffer.putInt(module);
            buffer.putLong(seq);
            buffer.putInt(flags);
            buffer.putInt(dataLen);
            buffer.put(data);

            return buffer .array();
        }

        BleAuthData() {
        }
    }

    /**
     * Per-peer connection handed to the trust engine as IBTAuthConn. It frames outgoing messages,
     * receives the auth result and session key, and runs the AES-GCM operations for that peer. As
     * an inner class it reads the manager's btMac when constructed, and it uses the shared static
     * seqCounterGlobal.
     */
    private class BleAuthConn implements IBTAuthConn {
        static final String TAG = "blenet";
        /**
         * State value marking a passed authentication. It is also the initial authState and the
         * only state for which setAuthState keeps a key.
         */
        static final int AUTH_PASS = 100;

        String deviceId;
        IBleAuthCallback authCallback;
        AtomicLong seqCounterLocal = new AtomicLong(1);
        long globalSeqBase;
        AtomicInteger authState;
        SessionKey sessionKey;

        BleAuthConn(String device, IBleAuthCallback callback) {
            authState = new AtomicInteger(AUTH_PASS);

            deviceId = device;
            authCallback = callback;
            // The local Bluetooth MAC, with colons removed, is parsed as a hex number to seed
            // global sequence numbers; for example, 00:00:00:00:01:0A gives a base of 266. Without
            // a MAC the base is 0.
            if (btMac != null && !btMac.equals("")) {
                String btmac = btMac.replace(":", "");
                globalSeqBase = Long.valueOf(btmac, 16);
            } else {
                globalSeqBase = 0;
            }
            Log.v(TAG, "BleAuthConn: globalSeqBase=" + globalSeqBase);
        }

        public void close() {
            Log.v(TAG, "close ble auth session");
        }

        public boolean isAvailable() {
            return authCallback != null;
        }

        /**
         * The counter is static and shared by every connection, so values do not repeat across
         * peers; each value is offset by the local adapter's MAC base.
         */
        public long getGlobalSeq() {
            return globalSeqBase + seqCounterGlobal.getAndIncrement();
        }

        /**
         * Per-connection counter starting at 1, independent of the global one.
         */
        public long getSeq() {
            return seqCounterLocal.getAndIncrement();
        }

        /**
         * Frames a trust-engine message and hands it to the manager callback for transmission,
         * storing priority in the header flags field. The listener is called only on failure: -101
         * for null bytes, -102 when bytes exceed 65512 (65536 minus the 24-byte header), and -104
         * when no callback is set. No encryption is applied here.
         */
        public void postBytes(int module, long seq, int priority,
                byte[] bytes, boolean encrypt, SendListener listener) {
            Log.v(TAG, "postBytes module=" +  module + ",seq=" + seq);

            if (bytes == null) {
                Log.w(TAG, "postBytes: data = null!");
                if (listener != null) {
                    listener.onFailure(-101);
                }
                return;
            }
            int maxDataLen = BleAuthData.MAX_DATA_LEN - BleAuthData.DATA_HEADER_SIZE;
            if (bytes.length > maxDataLen) {
                Log.w(TAG, "postBytes: too large!");
                if (listener != null) {
                    listener.onFailure(-102);
                }
                return;
            }

            if (!isAvailable()) {
                if (listener != null) {
                    listener.onFailure(-104);
                }
                return;
            }

            BleAuthData data = new BleAuthData(module, seq,
                    priority, bytes.length, bytes);
            byte[] buffer = data.toBytes();

            authCallback.postBytes(deviceId, buffer);
        }

        public String getPeerDevice() {
            return deviceId;
        }

        /**
         * Records the trust engine's verdict. A key is kept only when state is AUTH_PASS and key
         * is non-null, so an earlier key stays in place when a later call carries no key or
         * another state. The callback hears the new state, and the previous state is returned.
         */
        public int setAuthState(long seq, int state, byte[] key) {
            if (state == AUTH_PASS && key != null) {
                sessionKey = new SessionKey(seq, key);
            }
            Log.i(TAG, "setAuthState seq=" + Long.toHexString(seq) + ",state=" + state);
            int preState = authState.getAndSet(state);
            authCallback.onAuthStateUpdate(deviceId, state);

            return preState;
        }

        /**
         * Used by decrypt: returns the stored key only when its index equals the index read from
         * the ciphertext header, otherwise null.
         */
        SessionKey getSessionKey(int index) {
            if (sessionKey == null) {
                return null;
            }
            int skIndex = sessionKey.getIndex();
            if (skIndex != index) {
                Log.e(TAG, "key index don't match");
                return null;
            }

            return sessionKey;
        }

        SessionKey getSessionKey() {
            return sessionKey;
        }

        int getGcmMacLength() {
            return 16;
        }

        int getGcmNonceLength() {
            return 12;
        }

        int getIndexLength() {
            return 4;
        }

        /**
         * 4-byte key index + 12-byte nonce + 16-byte GCM tag = 32 bytes, added by encrypt and
         * removed by decrypt.
         */
        int getEncryptOverhead() {
            return getIndexLength() + getGcmNonceLength() + getGcmMacLength();
        }

        /**
         * Encrypts accData into outData as [index (4, little-endian)][random nonce
         * (12)][ciphertext plus 16-byte tag] and returns the written length, or -1. outData needs
         * room for accDataLen + 32 bytes from outDataOffset. The non-positive sum checks also
         * catch int overflow, since such a sum wraps negative. Example: 100 plaintext bytes give 4
         * + 12 + 116 = 132 bytes.
         */
        int encrypt(byte[] accData, int accDataOffset, int accDataLen, byte[] outData, int outDataOffset) {
            int outDataLen = accDataLen + getEncryptOverhead();
            if (accData == null ||
                    accDataOffset < 0 ||
                    accDataLen <= 0 ||
                    accDataOffset + accDataLen <= 0 ||
                    accDataOffset + accDataLen > accData.length ||
                    outData == null ||
                    outDataOffset < 0 ||
                    outDataLen <= 0 ||
                    outDataOffset + outDataLen <= 0 ||
                    outDataOffset + outDataLen > outData.length) {
                Log.w(TAG, "encrypt: invalid params");
                return -1;
            }

            SessionKey sk = getSessionKey();
            if (sk == null) {
                Log.e(TAG, "encrypt: getSessionKey failed " + toString());
                return -1;
            }

            int gcmNonceLen = getGcmNonceLength();
            byte[] gcmNonce = new byte[gcmNonceLen];
            // A fresh random nonce is drawn on each call, because GCM must not reuse a nonce under
            // the same key.
            SecureRandom random = new SecureRandom();
            random.nextBytes(gcmNonce);

            SecretKeySpec key = new SecretKeySpec(sk.getKey(), "AES");
            Cipher ciper;
            int indexLen;
            int cipherLen;
            try {
                ciper = Cipher.getInstance("AES/GCM/NoPadding");
                ciper.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(getGcmMacLength() * 8, gcmNonce));

                indexLen = getIndexLength();
                int cipherOffset = outDataOffset + indexLen;
                // Ciphertext is written past the index and nonce slots, which are filled only
                // after encryption succeeds.
                cipherLen = ciper.doFinal(accData, accDataOffset, accDataLen,
                        outData, cipherOffset + gcmNonceLen);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException
                    | InvalidKeyException | InvalidAlgorithmParameterException
                    | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException
                    | BadPaddingException | ShortBufferException e) {
                Log.e(TAG, "encrypt fail:" + e.getMessage());
                return -1;
            }

            int finalCipherLen = indexLen + gcmNonceLen + cipherLen;
            // GCM output should equal the plaintext length plus the 16-byte tag; any other total
            // is treated as failure.
            if (finalCipherLen != outDataLen) {
                Log.e(TAG, "cipherLen=" + cipherLen + " encryptLen=" + outDataLen);
                return -1;
            }

            int index = sk.getIndex();
            // The index is stored low byte first, matching the little-endian read in decrypt.
            for (int i = 0; i < indexLen; i++) {
                outData[outDataOffset + i] = (byte)(index >> (i * 8));
            }

            int dataOffset = outDataOffset + indexLen;
            try {
                System.arraycopy(gcmNonce, 0, outData, dataOffset, gcmNonceLen);
            } catch (IndexOutOfBoundsException | ArrayStoreException e) {
                Log.e(TAG, "encrypt copy fail:" + e.getMessage());
                return -1;
            }

            return outDataLen;
        }

        /**
         * Reverses encrypt: reads the little-endian key index, takes the session key only if its
         * index matches, uses the next 12 bytes as the nonce, and authenticates and decrypts the
         * rest. outData needs accDataLen - 32 bytes, so input of 32 bytes or less is rejected. A
         * tampered input, or one under a different key, fails the GCM tag check and returns -1.
         */
        int decrypt(byte[] accData, int accDataOffset, int accDataLen, byte[] outData, int outDataOffset) {
            int outDataLen = accDataLen - getEncryptOverhead();
            if (accData == null ||
                    accDataOffset < 0 ||
                    accDataLen <= 0 ||
                    accDataOffset + accDataLen <= 0 ||
                    accDataOffset + accDataLen > accData.length ||
                    outData == null ||
                    outDataOffset < 0 ||
                    outDataLen <= 0 ||
                    outDataOffset + outDataLen <= 0 ||
                    outDataOffset + outDataLen > outData.length) {
                Log.w(TAG, "decrypt: invalid params");
                return -1;
            }

            int indexLen = getIndexLength();
            int index = 0;
            for (int i = 0; i < indexLen; i++) {
                index |= (accData[accDataOffset + i] & 0xFF) << (i * 8);
            }

            SessionKey sk = getSessionKey(index);
            if (sk == null) {
                Log.e(TAG, "decrypt: getSessionKey index=" + index + toString());
                return -1;
            }

            byte[] gcmNonce = new byte[getGcmNonceLength()];
            int nonceOffset = accDataOffset + indexLen;
            try {
                System.arraycopy(accData, nonceOffset,
                        gcmNonce, 0, gcmNonce.length);
            } catch (IndexOutOfBoundsException | ArrayStoreException e) {
                Log.e(TAG, "decrypt copy fail:" + e.getMessage());
                return -1;
            }

            SecretKeySpec key = new SecretKeySpec(sk.getKey(), "AES");
            int plainLen;
            try {
                Cipher ciper = Cipher.getInstance("AES/GCM/NoPadding");
                ciper.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(getGcmMacLength() * 8, gcmNonce));

                // Ciphertext starts 16 bytes past accDataOffset; the length passed to doFinal
                // includes the trailing tag.
                int cipherOffset = indexLen + gcmNonce.length;
                plainLen = ciper.doFinal(accData, accDataOffset + cipherOffset,
                        accDataLen - cipherOffset, outData, outDataOffset);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalArgumentException
                    | InvalidKeyException | InvalidAlgorithmParameterException
                    | UnsupportedOperationException | IllegalStateException | IllegalBlockSizeException
                    | BadPaddingException | ShortBufferException e) {
                Log.e(TAG, toString() + "decrypt fail:" + e.getMessage());
                return -1;
            }

            if (plainLen != outDataLen) {
                Log.e(TAG, "plainLen=" + plainLen + " decryptLen=" + outDataLen);
                return -1;
            }

       return outDataLen;
        }
    }

    private static final String TAG = "blenet";

    private IBleAuthCallback authCallback;
    private String btMac;
    private Map<String, BleAuthConn> authConnMap;
    /**
     * Static, so global sequence numbers keep rising across all connections and all manager
     * instances.
     */
    private static AtomicLong seqCounterGlobal = new AtomicLong(1);

    /**
     * The local adapter address is read once here. BleAuthConn instances read btMac when created,
     * so their base is 0 when there is no adapter or getAddress throws.
     */
    BleAuthManager(IBleAuthCallback callback) {
        authConnMap = new HashMap<>();

        authCallback = callback;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                btMac = adapter.getAddress();
            } catch (Exception e) {
                Log.e(TAG, "error in getAddress " + e.getLocalizedMessage());
                btMac = null;
            }
        }
    }

    boolean init(Context context) {
        return AuthInterfaceBt.initTrustEngine(context);
    }

    /**
     * Reuses or creates the connection for deviceId and asks the trust engine to verify it; the
     * result comes straight from AuthInterfaceBt.
     */
    boolean startVerify(String deviceId) {
        IBTAuthConn authConn = openAuthConn(deviceId);
        return AuthInterfaceBt.verifyDevice(authConn);
    }

    /**
     * Synchronized on the manager, like closeAuthConn and the lookups in encrypt and decrypt, so
     * that authConnMap holds one connection per device id.
     */
    private synchronized IBTAuthConn openAuthConn(String deviceId) {
        if (authConnMap.containsKey(deviceId)) {
            return authConnMap.get(deviceId);
        }

        BleAuthConn authConn = new BleAuthConn(deviceId, authCallback);
        authConnMap.put(deviceId, authConn);
        return authConn;
    }

    /**
     * Removes the entry by the connection's peer device id after closing it; BleAuthConn.close
     * itself only logs.
     */
    private synchronized void closeAuthConn(IBTAuthConn authConn) {
        if (authConn == null) {
            Log.w(TAG, "closeBTAuthConn: authConn = null!");
            return;
        }

        authConn.close();
        String deviceId = authConn.getPeerDevice();
        authConnMap.remove(deviceId);
    }

    /**
     * Returns an empty array when the device has no connection or encryption fails. Otherwise the result is 32 bytes
     * longer than data, filled by authConn.encrypt from offset 0.
     */
    byte[] encrypt(String deviceId, byte[] data) {
        Log.v(TAG, "encrypt in len=" + data.length);

        BleAuthConn authConn;
        synchronized (this) {
            authConn = authConnMap.get(deviceId);
        }
        if (authConn == null) {
            Log.e(TAG, "authConn not found");
            return new byte[0];
        }

        // copyOf sizes the output and pre-fills it with the plaintext, which encrypt then
        // overwrites from offset 0.
        byte[] buffer = Arrays.copyOf(data, data.length + authConn.getEncryptOverhead());
      
        if (authConn.encrypt(data, 0, data.length, buffer, 0) < 0) {
            return new byte[0];
        }

        return buffer;
    }

    /**
     * Expects the layout produced by encrypt. Returns an empty array if the device has no
     * connection or decryption fails; otherwise returns the plaintext, 32 bytes shorter than data.
     */
    byte[] decrypt(String deviceId, byte[] data) {
        Log.v(TAG, "decrypt in len=" + data.length);

        BleAuthConn authConn;
        synchronized (this) {
            authConn = authConnMap.get(deviceId);
        }
        if (authConn == null) {
            Log.e(TAG, "authConn not found");
            return new byte[0];
        }

        byte[] buffer = new byte[data.length - authConn.getEncryptOverhead()];

        if (authConn.decrypt(data, 0, data.length, buffer, 0) < 0) {
            return new byte[0];
        }

        return buffer;
    }

    @Override
    public void onDataUpdate(BleNetDevice device, byte[] data) {
        Log.v(TAG, "BleAuthManager.BleDataCallback.onDataUpdae");
        if (device == null) {
            Log.e(TAG, "null device input");
            return;
        }

        // The connection is looked up or created before the frame is checked, so even a rejected
        // frame leaves an entry for the device.
        IBTAuthConn authConn = openAuthConn(device.getDeviceId());

        BleAuthData basicData = new BleAuthData();
        if (!basicData.fromBytes(data)) {
            return;
        }

        Log.d(TAG, "authData seq=" + basicData.seq +
                ",module=" + basicData.module +
                ",len=" + basicData.data.length);
        // Only module, seq and the payload are forwarded; the parsed flags are not passed on.
        AuthInterfaceBt.onDataReceived(authConn, basicData.module,
                basicData.seq, basicData.data);
    }
}
