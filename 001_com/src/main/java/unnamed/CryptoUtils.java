package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.IdentityUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers of the cloud device manager: random challenge bytes and their hex form, the device's
 * udid for registration, bundled JSON files and masked JSON for logs.
 */
public final class CryptoUtils {
    private static final String TAG = "CryptoUtils";

    /**
     * Decimal digits only, as the register type of a network config is written.
     */
    public static final Pattern pattern = Pattern.compile("^[0-9]+$");

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    public static byte[] generateRandom(int length) {
        byte[] bytes = new byte[Math.max(length, 0)];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Upper-case hex, two digits a byte; null gives "".
     */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02X", b));
        }
        return builder.toString();
    }

    /**
     * The udid this device registers with: the SHA-256 of its Android id in hex, or null when there
     * is none.
     */
    public static String getByteUdid(Context context) {
        String androidId = IdentityUtils.getInstance().getAndroidId(context);
        if (TextUtils.isEmpty(androidId)) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return encode(digest.digest(androidId.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "getByteUdid: no SHA-256");
            return null;
        }
    }

    /**
     * The text of an asset file, or "" when it is missing or unreadable.
     */
    public static String readJsonFile(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return "";
        }
        try (InputStream is = context.getAssets().open(fileName)) {
            byte[] buffer = new byte[is.available()];
            int length = is.read(buffer);
            return length <= 0 ? "" : new String(buffer, 0, length, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(TAG, "readJsonFile failed: " + fileName);
            return "";
        }
    }

    /**
     * The keys of the object with each value masked to its first and last character.
     */
    public static String formatForLog(JSONObject json) {
        if (json == null) {
            return "";
        }
        JSONObject masked = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = String.valueOf(json.opt(key));
            try {
                masked.put(key, value.length() <= 2 ? "**" : value.charAt(0) + "**" + value.charAt(value.length() - 1));
            } catch (org.json.JSONException e) {
                LogUtil.e(TAG, "formatForLog failed");
            }
        }
        return masked.toString();
    }
}
