package com.hihonor.hwddmp.connection.bluetooth.mbb;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SafetyUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One application command of the MBB protocol: a service id byte, a command id byte (together the
 * op code, e.g. 0x0113) and a payload of TLVs. A TLV is a tag byte, a length (see
 * {@link #calLength(byte[])}) and the value. An encrypted command keeps its op code in clear and
 * carries, as its only TLVs, the IV (tag 0x7C) and the encrypted payload (tag 0x7D), with the link
 * key kept for the peer's address: AES-CBC (auth version 1) or AES-GCM (auth version 4).
 */
public class MbbCommand {
    private static final String TAG = "MbbCommand";

    private static final int TAG_IV = 0x7C;

    private static final int TAG_CIPHER = 0x7D;

    private static final int MODE_CBC = 1;

    private static final int MODE_GCM = 4;

    private static final int CBC_IV_LEN = 16;

    private static final int GCM_NONCE_RANDOM_LEN = 4;

    private static final int GCM_TAG_BITS = 128;

    private final byte[] mbbData;

    private final int opCode;

    private final byte[] payload;

    private MbbCommand(byte[] mbbData, byte[] payload) {
        this.mbbData = mbbData;
        this.opCode = mbbData.length < 2 ? 0 : ((mbbData[0] & 0xFF) << 8) | (mbbData[1] & 0xFF);
        this.payload = payload;
    }

    /**
     * @return the bytes to send
     */
    public byte[] getMbbData() {
        return mbbData;
    }

    public int getOpCode() {
        return opCode;
    }

    /**
     * @return the TLVs after the op code, decrypted when the command came encrypted
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @param data service id, command id, then the TLVs; shorter data has op code 0 and no payload
     * @return the plain command, or null for no data
     */
    public static MbbCommand encode(byte[] data) {
        if (data == null) {
            LogUtil.e(TAG, "encode: data = null.");
            return null;
        }
        return new MbbCommand(data.clone(), Arrays.copyOfRange(data, Math.min(2, data.length), data.length));
    }

    public static MbbCommand encode(byte[] data, Context context, String mac, long counter)
        throws NoSuchAlgorithmException {
        return encodeEncrypted(data, context, mac, counter, MODE_CBC);
    }

    public static MbbCommand encodeGcm(byte[] data, Context context, String mac, long counter)
        throws NoSuchAlgorithmException {
        return encodeEncrypted(data, context, mac, counter, MODE_GCM);
    }

    private static MbbCommand encodeEncrypted(byte[] data, Context context, String mac, long counter, int mode)
        throws NoSuchAlgorithmException {
        if (data == null || data.length < 2) {
            LogUtil.e(TAG, "encodeEncrypted: data too short.");
            return null;
        }
        byte[] key = getKey(context, mac);
        if (key == null) {
            LogUtil.e(TAG, "encodeEncrypted: no link key for the peer.");
            return null;
        }
        byte[] plain = Arrays.copyOfRange(data, 2, data.length);
        byte[] iv;
        if (mode == MODE_GCM) {
            iv = ByteBuffer.allocate(GCM_NONCE_RANDOM_LEN + Long.BYTES)
                .put(SafetyUtils.generateRandomBytes(GCM_NONCE_RANDOM_LEN)).putLong(counter).array();
        } else {
            iv = SafetyUtils.generateRandomBytes(CBC_IV_LEN);
        }
        byte[] cipherText;
        try {
            cipherText = crypt(Cipher.ENCRYPT_MODE, mode, key, iv, plain);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            LogUtil.e(TAG, "encodeEncrypted: " + e.getMessage());
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, 2);
        writeTlv(out, TAG_IV, iv);
        writeTlv(out, TAG_CIPHER, cipherText);
        return new MbbCommand(out.toByteArray(), plain);
    }

    /**
     * @return the command, or null when data has no op code
     */
    public static MbbCommand decode(byte[] data) {
        return data == null || data.length < 2 ? null : encode(data);
    }

    /**
     * Decodes a received command; an encrypted one is decrypted with the link key of the device
     * address in the given mode (1 CBC, 4 GCM).
     *
     * @return the command, or null when it is too short or can't be decrypted
     */
    public static MbbCommand decode(byte[] data, Context context, String device, int mode) {
        MbbCommand command = decode(data);
        if (command == null) {
            return null;
        }
        Map<Integer, String> tlvs;
        try {
            tlvs = builderTlvMap(HexUtils.byteToHex(command.payload));
        } catch (IllegalArgumentException e) {
            return command;
        }
        if (tlvs.size() != 2 || !tlvs.containsKey(TAG_IV) || !tlvs.containsKey(TAG_CIPHER)) {
            return command;
        }
        byte[] key = getKey(context, device);
        if (key == null) {
            LogUtil.e(TAG, "decode: no link key for the peer.");
            return null;
        }
        try {
            byte[] plain = crypt(Cipher.DECRYPT_MODE, mode == MODE_GCM ? MODE_GCM : MODE_CBC, key,
                HexUtils.hexToBytes(tlvs.get(TAG_IV)), HexUtils.hexToBytes(tlvs.get(TAG_CIPHER)));
            return new MbbCommand(data.clone(), plain);
        } catch (GeneralSecurityException e) {
            LogUtil.e(TAG, "decode: " + e.getMessage());
            return null;
        }
    }

    private static byte[] getKey(Context context, String mac) {
        if (context == null || TextUtils.isEmpty(mac)) {
            return null;
        }
        String keyHex = SafetyUtils.getKeyFromSharedpreferences(mac, context);
        return TextUtils.isEmpty(keyHex) ? null : HexUtils.hexToBytes(keyHex);
    }

    private static byte[] crypt(int opMode, int mode, byte[] key, byte[] iv, byte[] input)
        throws GeneralSecurityException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;
        if (mode == MODE_GCM) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(opMode, keySpec, new GCMParameterSpec(GCM_TAG_BITS, iv));
        } else {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(opMode, keySpec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(input);
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        byte[] len = calLength(value);
        out.write(len, 0, len.length);
        out.write(value, 0, value.length);
    }

    /**
     * The TLV length of a value: one byte below 0x80, else 7-bit groups, most significant first,
     * with bit 0x80 set on every byte but the last.
     */
    public static byte[] calLength(byte[] value) {
        int len = value == null ? 0 : value.length;
        if (len < 0x80) {
            return new byte[] {(byte) len};
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int shift = 28;
        while (shift > 0 && (len >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((len >>> shift) & 0x7F) | 0x80);
        }
        out.write(len & 0x7F);
        return out.toByteArray();
    }

    /**
     * Parses TLVs given as hex into tag to value hex, in order; a later tag replaces an earlier one.
     *
     * @throws IllegalArgumentException when a length runs past the end
     */
    public static Map<Integer, String> builderTlvMap(String tlvOfHex) {
        Map<Integer, String> map = new LinkedHashMap<>();
        byte[] bytes = HexUtils.hexToBytes(tlvOfHex == null ? "" : tlvOfHex);
        int pos = 0;
        while (pos < bytes.length) {
            int tag = bytes[pos++] & 0xFF;
            int len = 0;
            int b;
            do {
                if (pos >= bytes.length) {
                    throw new IllegalArgumentException("TLV length runs past the end");
                }
                b = bytes[pos++] & 0xFF;
                len = (len << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            if (len > bytes.length - pos) {
                throw new IllegalArgumentException("TLV value runs past the end");
            }
            map.put(tag, HexUtils.byteToHex(Arrays.copyOfRange(bytes, pos, pos + len)));
            pos += len;
        }
        return map;
    }
}
