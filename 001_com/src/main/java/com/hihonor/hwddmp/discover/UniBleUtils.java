/*
 * Static helpers for the discovery layer: byte, hex and MAC string conversions, short SHA-256
 * identifiers of the device and the account, Bluetooth adapter queries, caller permission checks,
 * and a startup routine that publishes PC collaboration services over BLE. setContext stores one
 * shared Context. checkPermission and the settings-based Bluetooth address lookup read that
 * context, so it must be set before they are called, or they take their null-context branches.
 * initStaticPublish first checks the process uid and a collaboration property bitmask, then hands
 * two publish requests to UniBleManager.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class UniBleUtils {
    private static final String ACTION = "com.hihonor.nearby.NearbyProvider";

    private static final String BIND_DISCOVER_SERVICE = "com.hihonor.hwddmp.permission.BIND_DISCOVER_SERVICE";

    private static final String DANGER_APP_PERMISSION = "com.hihonor.permission.DISTRIBUTED_DATASYNC";

    private static final int INVALID_UID = -1;

    private static final int MAC_BYTES_LENGTH = 6;

    private static final int MAC_STRING_LENGTH = 17;

    private static final int MULTE_USER_RADIX = 100000;

    private static final String PACKAGE_NAME = "com.hihonor.nearby";

    private static final String PACKAGE_NAME_PCASSISTANT = "com.hihonor.pcassistant";

    private static final int PAD_PC_COLLABORATION_WIRELESS = 4;

    private static final int PAD_PC_COLLABORTION_WIRED = 8;

    private static final int PAD_PHONE_COLLABORATION_BASE = 1;

    private static final int PAD_PHONE_COLLABORATION_OSD_LITE = 2;

    private static final String PROP_PAD_COLLABORATION_VALUE = "msc.multiscreen.padcollaboration.value";

    private static final String SECURE_SETTINGS_BLUETOOTH_ADDRESS = "bluetooth_address";

    private static final String SECURE_SETTINGS_BLUETOOTH_ADDR_VALID = "bluetooth_addr_valid";

    private static final int SHORT_DEVICE_ID_HASH_LENGTH = 8;

    private static final int SHORT_USER_ID_HASH_LENGTH = 2;

    private static final String TAG = "UniBleUtils";

    private static Context sContext;

    /**
     * Renders each byte as two uppercase hex digits. Masking with 255 stops sign extension, so -1
     * becomes FF rather than FFFFFFFF, and single digits get a leading zero: {0x0A, (byte) 0xFF}
     * gives "0AFF". Null or empty input yields an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            String hexString = Integer.toHexString(b & 255);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * Formats exactly six bytes as colon-separated uppercase pairs. %02X on a Byte prints negative
     * values unsigned, so (byte) 0xAB prints AB. Any other length, or null, gives an empty string.
     */
    public static String bytesToMac(byte[] bytes) {
        if (bytes != null && bytes.length == 6) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format(Locale.ENGLISH, "%02X:", Byte.valueOf(b)));
            }
            // Drops the trailing colon left by the last append.
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "";
    }

    public static boolean checkAdapterStateOn() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            LogUtil.e(TAG, "this device do not support Bluetooth!");
            return false;
        }
        // Turning-on and turning-off states count as off.
        return defaultAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * True only for a non-null array with at least one byte.
     */
    public static boolean checkBytes(byte[] bytes) {
        return (bytes == null || bytes.length == 0) ? false : true;
    }

    /**
     * Checks run in order and the first match grants access: not running on the own system, the
     * call coming from this process, a calling uid of 1000 or any uid congruent to 1000 modulo
     * 100000, holding either of the two permissions, and finally the package whitelist. False is
     * returned only when every check fails.
     */
    public static boolean checkPermission() {
        if (!SystemUtils.isOwnSystem()) {
            return true;
        }
        if (SystemUtils.isSelfProcess()) {
            Log.i(TAG, "myself process");
            return true;
        }
        int callingUid = Binder.getCallingUid();
        ExceptionFormatter.logInt("checkPermission: ", callingUid, TAG);
        if (callingUid == 1000 || isSystemMultiUser(callingUid)) {
            return true;
        }
        Context context = sContext;
        // checkCallingPermission returns 0 when granted. This branch is taken when the context is
        // missing or both permissions are denied, which leaves the whitelist as the last chance.
        if (context == null || (context.checkCallingPermission(BIND_DISCOVER_SERVICE) != 0 && sContext.checkCallingPermission(DANGER_APP_PERMISSION) != 0)) {
            if (CommonUtils.isPackageInWhiteList(sContext, Binder.getCallingUid())) {
                Log.i(TAG, "granted white list");
                return true;
            }
            return false;
        }
        Log.d(TAG, "BIND_DISCOVER_SERVICE OK");
        return true;
    }

    /**
     * Prefers the adapter's own address. A null, empty or 02:00:00:00:00:00 value sends the lookup
     * to the per-user secure settings instead.
     */
    public static String getBtAddress() {
        String address;
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            address = defaultAdapter.getAddress();
        } else {
            address = "";
        }
        return (address == null || address.isEmpty() || "02:00:00:00:00:00".equals(address)) ? getBtAddressViaReflection() : address;
    }

    /**
     * Reads the current user's secure settings, with no reflection involved. Returns empty when
     * the context is unset or the validity flag reads 0, which is also the value passed as the
     * fallback.
     */
    private static String getBtAddressViaReflection() {
        Context context = sContext;
        if (context == null) {
            Log.w(TAG, "cannot get context!");
            return "";
        }
        if (SystemUtils.getIntForUser(context.getContentResolver(), "bluetooth_addr_valid", 0, SystemUtils.getCurrentUser()) == 0) {
            Log.d(TAG, "invalid bluetooth name and address stored");
            return "";
        }
        return SystemUtils.getStringForUser(sContext.getContentResolver(), "bluetooth_address", SystemUtils.getCurrentUser());
    }

    /**
     * Passes 1 as the fallback value for the collaboration bitmask property.
     */
    private static int getCollaborationValue() {
        return SystemUtils.getSystemProperty(PROP_PAD_COLLABORATION_VALUE, PAD_PHONE_COLLABORATION_BASE);
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getDeviceName() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            LogUtil.e(TAG, "this device do not support Bluetooth!");
            return "";
        }
        String name = defaultAdapter.getName();
        return name == null ? "" : name;
    }

    /**
     * Reads ro.build.characteristics through reflection on the hidden SystemProperties class. Each
     * reflection failure is only logged and leaves the value empty.
     */
    public static DeviceType getDeviceType() {
        String characteristics = "";
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            if (method != null) {
                Object invoke = method.invoke(null, "ro.build.characteristics", "");
                if (invoke instanceof String) {
                    characteristics = (String) invoke;
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "SystemProperties ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "SystemProperties NoSuchMethodException");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "SystemProperties IllegalArgumentException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "SystemProperties InvocationTargetException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "SystemProperties IllegalAccessException");
        }
        Log.d(TAG, "device type: " + characteristics);
        int typeIndex;
        // The switch maps the string to an index and the return maps the index to a type.
        // "default", any unknown value and the empty string all end as SMART_PHONE; "tv" gives
        // index 2 and SMART_TV.
        switch (characteristics) {
            case "tablet":
                typeIndex = 0;
                break;
            case "pc":
                typeIndex = 1;
                break;
            case "tv":
                typeIndex = 2;
                break;
            case "car":
                typeIndex = 3;
                break;
            case "default":
                typeIndex = 4;
                break;
            default:
                typeIndex = -1;
                break;
        }
        return typeIndex != 0 ? typeIndex != 1 ? typeIndex != 2 ? typeIndex != 3 ? typeIndex != 4 ? DeviceType.SMART_PHONE : DeviceType.SMART_PHONE : DeviceType.SMART_CAR : DeviceType.SMART_TV : DeviceType.DESKTOP_PC : DeviceType.SMART_PAD;
    }

    /**
     * Parses a 17-character colon-separated MAC, so "AA:BB:CC:DD:EE:FF" gives six bytes. Null, a
     * wrong length or a non-hex pair returns an empty array rather than a partial result.
     */
    public static byte[] getMacBytes(String mac) {
        if (mac == null || mac.length() != MAC_STRING_LENGTH) {
            return new byte[0];
        }
        byte[] bytes = new byte[MAC_BYTES_LENGTH];
        String[] split = mac.split(":");
        for (int i = 0; i < split.length; i++) {
            try {
                bytes[i] = (byte) Integer.parseInt(split[i], 16);
            } catch (NumberFormatException e) {
                Log.e(TAG, "getMacBytes: " + e.getMessage());
                return new byte[0];
            }
        }
        return bytes;
    }

    public static String getShortDeviceIdHash() {
        return bytesToHexString(getShortDeviceIdHashBytes());
    }

    /**
     * Hashes the UTF-8 UDID with SHA-256 and keeps the first 8 bytes, so getShortDeviceIdHash
     * yields 16 hex characters. An empty UDID or a missing algorithm gives an empty array, and
     * therefore an empty string.
     */
    public static byte[] getShortDeviceIdHashBytes() {
        String udid = SystemUtils.getUDID();
        if (TextUtils.isEmpty(udid)) {
            return new byte[0];
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException: " + e.getLocalizedMessage());
            return new byte[0];
        }
        messageDigest.update(udid.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(messageDigest.digest(), SHORT_DEVICE_ID_HASH_LENGTH);
    }

    public static String getShortUserIdHash() {
        return bytesToHexString(getShortUserIdHashBytes());
    }

    /**
     * Uses the same scheme for the current account id written as decimal text, but keeps only 2
     * bytes (4 hex characters). An id of 0 is treated as no account and returns an empty array.
     */
    public static byte[] getShortUserIdHashBytes() {
        long curUserId = HwIdHandler.getCurUserId(false);
        if (curUserId == 0) {
            return new byte[0];
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException: " + e.getLocalizedMessage());
            return new byte[0];
        }
        messageDigest.update(Long.toString(curUserId).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(messageDigest.digest(), SHORT_USER_ID_HASH_LENGTH);
    }

    /**
     * Shrinks the text one code point at a time until its UTF-8 form fits maxLen, so multi-byte
     * characters are never split. The first pass keeps the full text because the count starts at
     * the total; each later pass drops one trailing code point. With maxLen 4, "héllo" (6 bytes)
     * passes through "héllo" and "héll" and stops at "hél", which is 4 bytes.
     */
    public static byte[] getStringMaxLenBytes(int maxLen, String text) throws UnsupportedEncodingException {
        if (maxLen <= 0 || text == null) {
            return new byte[0];
        }
        String truncated = text;
        int codePointCount = text.codePointCount(0, text.length());
        while (truncated.getBytes(StandardCharsets.UTF_8).length > maxLen) {
            truncated = truncated.substring(0, truncated.offsetByCodePoints(0, codePointCount));
            codePointCount--;
        }
        byte[] bytes = truncated.getBytes(StandardCharsets.UTF_8);
        // Logs the limit, the original byte length and the kept length.
        StringBuilder newBuilderIntString = TextBuilders.newBuilderIntString("getStringMaxLenBytes maxLen:", maxLen, ", origLen=");
        newBuilderIntString.append(text.getBytes(StandardCharsets.UTF_8).length);
        newBuilderIntString.append(", actual:");
        newBuilderIntString.append(bytes.length);
        Log.d(TAG, newBuilderIntString.toString());
        return bytes;
    }

    /**
     * Returns the uid of this context's own package, not the caller's uid. Returns -1 for a null
     * context or a failed lookup.
     */
    private static int getUid(Context context) {
        if (context == null) {
            Log.e(TAG, "getUid -1 for context is null");
            return INVALID_UID;
        }
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getUid ERROR:" + e.getLocalizedMessage());
            return INVALID_UID;
        }
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "0A1F" gives {0x0A, 0x1F}. Expects an
     * even length; null gives an empty array.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Runs only for a non-null context whose own uid passes isSystemUid. It finds each service
     * answering the nearby provider action. Only for the PC assistant package does it publish the
     * PC services, and only when the collaboration bitmask has the wireless bit 4 set. When the
     * property read returns 1, 1 & 4 is 0 and nothing is published.
     */
    public static void initStaticPublish(Context context) {
        Log.i(TAG, "staticPublish");
        if (context == null) {
            Log.e(TAG, "initStaticPublish: context is null");
        } else if (!isSystemUid(context)) {
            Log.e(TAG, "not system uid");
        } else {
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentServices(new Intent(ACTION), PackageManager.GET_META_DATA)) {
                String packageName = resolveInfo.serviceInfo.packageName;
                if (packageName != null) {
                    Log.i(TAG, "packageName " + packageName);
                    if (PACKAGE_NAME_PCASSISTANT.equals(packageName) && isSupportFeature(getCollaborationValue(), PAD_PC_COLLABORATION_WIRELESS)) {
                        Log.e(TAG, "initStaticPublish: support");
                        publishServiceForPC(context);
                    }
                }
            }
        }
    }

    /**
     * Invokes BluetoothDevice's non-public isConnected through reflection. The caught reflection
     * failures are logged and reported as not connected.
     */
    public static boolean isConnected(BluetoothDevice bluetoothDevice) {
        try {
            Method declaredMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", new Class[0]);
            declaredMethod.setAccessible(true);
            return ((Boolean) declaredMethod.invoke(bluetoothDevice, new Object[0])).booleanValue();
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "isConnected NoSuchMethodException");
            return false;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "isConnected IllegalArgumentException");
            return false;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "isConnected InvocationTargetException");
            return false;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "isConnected IllegalAccessException");
            return false;
        }
    }

    /**
     * True only when every bit of feature is set in value: value 5 with feature 4 gives 5 & 4 = 4,
     * so the feature is supported.
     */
    private static boolean isSupportFeature(int value, int feature) {
        TextBuilders.logInt("value: ", value, TAG);
        return (value & feature) == feature;
    }

    /**
     * Matches uid 1000 in any user range of 100000, such as 1000, 101000 and 1101000.
     */
    private static boolean isSystemMultiUser(int uid) {
        return uid % MULTE_USER_RADIX == 1000;
    }

    /**
     * Accepts uids from 0 to 9999 except 2000. The -1 from a failed lookup is rejected by the
     * lower bound.
     */
    private static boolean isSystemUid(Context context) {
        int uid = getUid(context);
        if (uid > INVALID_UID && uid < 10000 && uid != 2000) {
            Log.i(TAG, "system uid");
            return true;
        }
        Log.i(TAG, "not system uid");
        return false;
    }

    /**
     * Concatenates the arrays in order, so {1, 2}, null, {3} gives {1, 2, 3}. A single array is
     * returned itself, not a copy. Null entries are replaced with empty arrays inside the caller's
     * varargs array before the lengths are summed.
     */
    public static byte[] jointByteArrays(byte[]... arrays) {
        if (arrays == null || arrays.length == 0) {
            return new byte[0];
        }
        if (arrays.length == 1) {
            return arrays[0];
        }
        int totalLength = 0;
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i] == null) {
                arrays[i] = new byte[0];
            }
            totalLength += arrays[i].length;
        }
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Publishes two passive, low-frequency BLE services under the nearby package name, with
     * publish ids 0 and 1 and the two PC collaboration capabilities. Both callbacks only log the
     * outcome.
     */
    private static void publishServiceForPC(Context context) {
        Log.d(TAG, "publishServiceForPC: ");
        UniBleManager uniBleManager = UniBleManager.getInstance(context);
        uniBleManager.publishService(PACKAGE_NAME, new PublishInfo.Builder().setPublishId(0).setExchangeFreq(ExchangeFreq.LOW).setExchangeMedium(ExchangeMedium.BLE).setCapability(Capability.PC_COLLABORATION).setDiscoverMode(DiscoverMode.PASSIVE).build(), new InnerPublishCallback() {
            @Override
            public void onPublishFail(int publishId, String reason) {
                Log.i(TAG,"onPublishFail: " + publishId + " " +reason);
            }

            @Override
            public void onPublishSuccess(int publishId) {
                TextBuilders.logInt("onPublishSuccess: ", publishId, TAG);
            }
        });
        Log.d(TAG, "publishServiceForPC 2: ");
        uniBleManager.publishService(PACKAGE_NAME, new PublishInfo.Builder().setPublishId(1).setExchangeFreq(ExchangeFreq.LOW).setExchangeMedium(ExchangeMedium.BLE).setCapability(Capability.PC_COLLABORATION2).setDiscoverMode(DiscoverMode.PASSIVE).build(), new InnerPublishCallback() {
            @Override
            public void onPublishFail(int publishId, String reason) {
                Log.i(TAG,"publishServiceForPC 2 onPublishFail: " + publishId + " " +reason);
            }

            @Override
            public void onPublishSuccess(int publishId) {
                TextBuilders.logInt("publishServiceForPC 2 onPublishSuccess: ", publishId, TAG);
            }
        });
    }

    /**
     * Must run before checkPermission or getBtAddress rely on the context.
     */
    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * getBytes() uses the platform default charset, and a null text throws. Returns 64 uppercase
     * hex characters, or null when SHA-256 is unavailable.
     */
    public static String shaEncrypt(String text) {
        byte[] bytes = text.getBytes();
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        messageDigest.update(bytes);
        return bytesToHexString(messageDigest.digest());
    }
}
