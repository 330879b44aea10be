package com.hihonor.hwddmp.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers of the nearby-device stack: hex and address conversion, device and account ids,
 * masking of ids for logs, local encryption of stored secrets and the caller whitelist.
 */
public final class CommonUtils {
    private static final String TAG = "CommonUtils";

    private static final String UNKNOWN = "unknow";

    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    /** A short device id is the first 8 bytes (16 hex characters) of the udid. */
    private static final int SHORT_DEVICE_ID_BYTES = 8;

    private static final int SHORT_DEVICE_ID_CHARS = SHORT_DEVICE_ID_BYTES * 2;

    private static final int SHORT_USER_ID_HASH_LEN = 2;

    private static final int MAX_PORT = 65535;

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final String KEY_STORE = "AndroidKeyStore";

    private static final String KEY_ALIAS = "hwddmp_local_storage_key";

    private static final String KEY_PREFS = "hwddmp_local_key";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int GCM_TAG_BITS = 128;

    private static final int AES_KEY_BYTES = 32;

    private static final String WHITELIST_FILE = "com_hihonor_nearby_whitelist.json";

    /** Package name to the SHA-256 of its signing certificate, loaded by initWhitelist. */
    private static final Map<String, String> WHITELIST = new HashMap<>();

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private CommonUtils() {
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return SystemUtils.byteArrayToHexString(bytes);
    }

    /**
     * Upper-case hex of the bytes; "" for null or empty input.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_UPPER[v >>> 4];
            chars[i * 2 + 1] = HEX_UPPER[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Decodes a hex string of even length; empty when it is null, odd or not hex.
     */
    public static Optional<byte[]> hexStringToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return Optional.empty();
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return Optional.empty();
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return Optional.of(out);
    }

    public static String bytesToIP(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return "";
        }
        return (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF) + "." + (bytes[2] & 0xFF) + "." + (bytes[3] & 0xFF);
    }

    /**
     * Four bytes of a dotted IPv4 address; four zero bytes when the address is not valid.
     */
    public static byte[] getIPBytes(String ip) {
        byte[] out = new byte[4];
        if (!checkIP(ip)) {
            return out;
        }
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) Integer.parseInt(parts[i]);
        }
        return out;
    }

    /**
     * The port as two bytes, high byte first.
     */
    public static byte[] getPortBytes(int port) {
        return new byte[] {(byte) ((port >> 8) & 0xFF), (byte) (port & 0xFF)};
    }

    public static boolean checkIP(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static boolean checkPort(int port) {
        return port > 0 && port <= MAX_PORT;
    }

    /**
     * Colon-separated lower-case MAC of the bytes, e.g. "aa:bb:cc:dd:ee:ff"; "" for null.
     */
    public static String bytesToMac(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The hex digits of a MAC address without separators, upper case; "" for null.
     */
    public static String getMacNumString(String mac) {
        if (mac == null) {
            return "";
        }
        return mac.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
    }

    /**
     * The BR/EDR address of a dual-mode peer. Its public BLE address is the BR address, for every
     * product.
     */
    public static String getBrMacFromBleMac(String bleMac, String productId) {
        if (TextUtils.isEmpty(bleMac)) {
            return "";
        }
        return bleMac.toUpperCase(Locale.ROOT);
    }

    public static Byte[] toObjects(byte[] bytes) {
        if (bytes == null) {
            return new Byte[0];
        }
        Byte[] out = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[i];
        }
        return out;
    }

    public static byte[] toPrimitives(Byte[] bytes) {
        if (bytes == null) {
            return new byte[0];
        }
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[i] == null ? 0 : bytes[i];
        }
        return out;
    }

    /**
     * The bytes without the zero bytes that pad their end.
     */
    public static byte[] removeZeroBehindBytes(byte[] bytes) {
        if (bytes == null) {
            return new byte[0];
        }
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        byte[] out = new byte[end];
        System.arraycopy(bytes, 0, out, 0, end);
        return out;
    }

    /**
     * At most maxLength characters of the text; "" for null.
     */
    public static String splitString(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * count distinct numbers in [min, max), drawn from a generator seeded with seed, so that both
     * sides of a link that know the seed get the same numbers.
     */
    public static int[] randomCommon(int min, int max, int count, long seed) {
        if (max <= min || count <= 0 || count > max - min) {
            return new int[0];
        }
        Random random = new Random(seed);
        int[] out = new int[count];
        int found = 0;
        while (found < count) {
            int candidate = min + random.nextInt(max - min);
            boolean duplicate = false;
            for (int i = 0; i < found; i++) {
                if (out[i] == candidate) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                out[found++] = candidate;
            }
        }
        return out;
    }

    public static String getCompanyName() {
        return "hihonor";
    }

    public static String getLocalDeviceId() {
        String udid = SystemUtils.getUDID();
        return udid == null ? "" : udid;
    }

    /**
     * The short form of a device id: its first 16 characters, upper case; an id that is already
     * short is returned upper case.
     */
    public static String getShortDeviceId(String deviceId) {
        if (deviceId == null) {
            return "";
        }
        String shortId = deviceId.length() > SHORT_DEVICE_ID_CHARS
                ? deviceId.substring(0, SHORT_DEVICE_ID_CHARS) : deviceId;
        return shortId.toUpperCase(Locale.ROOT);
    }

    /**
     * The 8 bytes of the short device id.
     */
    public static byte[] getShortDeviceIdBytes(String deviceId) {
        byte[] out = new byte[SHORT_DEVICE_ID_BYTES];
        Optional<byte[]> bytes = hexStringToBytes(getShortDeviceId(deviceId));
        if (bytes.isPresent()) {
            System.arraycopy(bytes.get(), 0, out, 0, Math.min(out.length, bytes.get().length));
        }
        return out;
    }

    /**
     * The short device id that the bytes of an advertisement carry.
     */
    public static String getShortDeviceIdString(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /**
     * True when both ids name the same device: equal ignoring case, or one is the short form of
     * the other.
     */
    public static boolean isSameDevice(String first, String second) {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
            return false;
        }
        if (first.equalsIgnoreCase(second)) {
            return true;
        }
        if (first.length() != SHORT_DEVICE_ID_CHARS && second.length() != SHORT_DEVICE_ID_CHARS) {
            return false;
        }
        return getShortDeviceId(first).equals(getShortDeviceId(second));
    }

    /**
     * SHA-256 of the decimal user id.
     */
    public static byte[] getCurUserIDHashBytes(long userId) {
        return sha256(String.valueOf(userId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first two bytes of the user id hash, as advertisements carry it.
     */
    public static byte[] getShortCurUserIDHashBytes(long userId) {
        byte[] hash = getCurUserIDHashBytes(userId);
        byte[] out = new byte[SHORT_USER_ID_HASH_LEN];
        System.arraycopy(hash, 0, out, 0, out.length);
        return out;
    }

    /**
     * True when accountHash is a leading part of the hex hash of accountId.
     */
    public static boolean isSameAccountId(String accountHash, long accountId) {
        if (TextUtils.isEmpty(accountHash)) {
            return false;
        }
        return bytesToHexString(getCurUserIDHashBytes(accountId)).startsWith(accountHash.toUpperCase(Locale.ROOT));
    }

    /**
     * The udid hash as reports carry it: its first 32 characters.
     */
    public static String toSecureUdid(String udidHash) {
        if (TextUtils.isEmpty(udidHash)) {
            return "";
        }
        return udidHash.length() > 32 ? udidHash.substring(0, 32) : udidHash;
    }

    /**
     * The device id for logs: first and last 4 characters; "unknow" when it is too short to mask.
     */
    public static String toSecureStringDeviceID(String deviceId) {
        if (deviceId == null || deviceId.length() < 8) {
            return UNKNOWN;
        }
        return deviceId.substring(0, 4) + "****" + deviceId.substring(deviceId.length() - 4);
    }

    /**
     * The MAC address for logs: its middle part masked, e.g. "AA:BB:**:**:EE:FF".
     */
    public static String toSecureStringMAC(String mac) {
        if (mac == null || mac.length() < 6) {
            return UNKNOWN;
        }
        String[] parts = mac.split(":");
        if (parts.length == 6) {
            return parts[0] + ":" + parts[1] + ":**:**:" + parts[4] + ":" + parts[5];
        }
        return convertAnonymousStr(mac);
    }

    /**
     * Any text for logs: its first and last quarter kept, the rest masked.
     */
    public static String convertAnonymousStr(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int keep = text.length() / 4;
        StringBuilder sb = new StringBuilder(text.substring(0, keep));
        for (int i = keep; i < text.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(text.substring(text.length() - keep)).toString();
    }

    public static String convertAnonymousListToStr(java.util.Collection<String> list) {
        if (list == null) {
            return "null";
        }
        List<String> masked = new ArrayList<>();
        for (String item : list) {
            masked.add(convertAnonymousStr(item));
        }
        return masked.toString();
    }

    /**
     * Puts the pair and swallows the JSONException a bad value gives.
     */
    public static void putInJsonQuietly(JSONObject json, String key, Object value) {
        if (json == null || key == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "putInJsonQuietly failed for " + key);
        }
    }

    /**
     * Puts the pair into result only when the request names the key.
     */
    public static void putInJsonQuietly(JSONObject request, JSONObject result, String key, Object value) {
        if (request == null || !request.has(key)) {
            return;
        }
        putInJsonQuietly(result, key, value);
    }

    public static boolean isScreenOn(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean isScreenUnlock(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km == null || !km.isKeyguardLocked();
    }

    /**
     * The credential-encrypted storage context; the context itself when it already is one or the
     * platform gives none.
     */
    public static Context getCredentialEncryptedContext(Context context) {
        if (context == null || !context.isDeviceProtectedStorage()) {
            return context;
        }
        Context ceContext = SystemUtils.createCredentialProtectedStorageContext(context);
        return ceContext == null ? context : ceContext;
    }

    /**
     * The package of the binder caller; this app's own package outside a binder call.
     */
    public static String getCallingPackageName(Context context) {
        if (context == null) {
            return "";
        }
        String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages == null || packages.length == 0) {
            return context.getPackageName();
        }
        return packages[0];
    }

    /**
     * Loads the whitelist asset: {"whitelist":[{"packageName":..,"signature":..}]}, the signature
     * being the SHA-256 hex of the package's signing certificate.
     */
    public static void initWhitelist(Context context) {
        if (context == null) {
            return;
        }
        try (InputStream in = context.getAssets().open(WHITELIST_FILE)) {
            byte[] data = new byte[in.available()];
            int len = in.read(data);
            if (len <= 0) {
                return;
            }
            JSONArray array = new JSONObject(new String(data, 0, len, StandardCharsets.UTF_8))
                    .getJSONArray("whitelist");
            synchronized (WHITELIST) {
                WHITELIST.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    WHITELIST.put(item.optString("packageName", ""), item.optString("signature", ""));
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "initWhitelist: no whitelist " + e.getClass().getSimpleName());
        }
    }

    /**
     * True when a package of the uid is in the whitelist and signed with the listed certificate.
     */
    public static boolean isPackageInWhiteList(Context context, int uid) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) {
            return false;
        }
        for (String pkg : packages) {
            String signature;
            synchronized (WHITELIST) {
                signature = WHITELIST.get(pkg);
            }
            if (!TextUtils.isEmpty(signature)
                    && signature.equalsIgnoreCase(SystemUtils.getPackageSignature(context, pkg))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encrypts with the local storage key (AES-GCM).
     *
     * @return {iv, ciphertext}, or null on failure
     */
    public static byte[][] encrypt(byte[] plain) {
        if (plain == null) {
            return null;
        }
        try {
            Key key = getStorageKey();
            if (key == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(plain);
            return new byte[][] {cipher.getIV(), cipherText};
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Decrypts what encrypt gave.
     *
     * @return the plain bytes, or null on failure
     */
    public static byte[] decrypt(byte[] cipherText, byte[] iv) {
        if (cipherText == null || iv == null) {
            return null;
        }
        try {
            Key key = getStorageKey();
            if (key == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            return cipher.doFinal(cipherText);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "decrypt failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The AES key of the Android key store; where the platform has no key store, a random key
     * kept in this app's private preferences.
     */
    private static synchronized Key getStorageKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            Key key = keyStore.getKey(KEY_ALIAS, null);
            if (key != null) {
                return key;
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.w(TAG, "no platform key store: " + e.getClass().getSimpleName());
        }
        Context context = SystemUtils.getMyContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_ALIAS, null);
        byte[] keyBytes;
        if (stored == null) {
            keyBytes = new byte[AES_KEY_BYTES];
            SECURE_RANDOM.nextBytes(keyBytes);
            prefs.edit().putString(KEY_ALIAS, Base64.encodeToString(keyBytes, Base64.NO_WRAP)).commit();
        } else {
            keyBytes = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new SecretKeySpec(keyBytes, KeyProperties.KEY_ALGORITHM_AES);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            return new byte[SHORT_USER_ID_HASH_LEN];
        }
    }
}
