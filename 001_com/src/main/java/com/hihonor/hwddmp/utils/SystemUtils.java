/*
 * Gathers static helpers for the runtime environment, device identity, package signatures and
 * platform calls reached through reflection. A process-wide context and an out-of-device flag are
 * set by initRuntimeEnv (or setMyContext for the context alone) under initLock, and isOwnSystem
 * reads that flag so getClientId, getSelfPackageName, getUDID, getChannelListFor5G, getTcisInfo,
 * isSelfProcess and registerReceiverForAllUsers can pick platform-only paths or fallbacks. Until
 * initRuntimeEnv runs, the flag starts true, so the device counts as out-of-device and the context
 * is null. The reflective wrappers catch ReflectiveOperationException, log its class name and
 * return a fallback such as null, -1, false or the caller's default.
 */
package com.hihonor.hwddmp.utils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 系统版本判断工具
 */
public class SystemUtils {
    private static final String DEFAULT_MANUFACTURER = "HONOR";
    private static final String VERSION_NAME = "12.0.1.114";
    private static final int MIN_RELEASE_VERSION = 11;
    private static final int VERSION_DOMESTIC_COMMERCIAL = 1;
    private static final int VERSION_DOMESTIC_BETA = 3;
    private static final int VERSION_OVERSEAS_BETA = 5;
    private static final int VERSION_OVERSEAS_COMMERCIAL = 6;
    private static final String TAG = "SystemUtils";
    /**
     * Lower-case hex digits indexed by a 4-bit value, used by byteArrayToHexString.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * Client ids returned by getClientId: IN_DEVICE on the own system, OUT_DEVICE otherwise.
     */
    private static final byte IN_DEVICE = 0x00;
    private static final byte OUT_DEVICE = 0x01;

    /**
     * SystemNearby应用包名
     */
    private static final String PACKAGE_NAME = "com.hihonor.nearby";

    private static Context myContext = null;
    /**
     * Starts true, so before initRuntimeEnv is called isOwnSystem reports false.
     */
    private static boolean isOutDevice = true;
    private static boolean isPreinstall = true;
    /**
     * Guards myContext and the two flags; every read and write of them in this class happens while
     * holding it.
     */
    private static final Object initLock = new Object();

    /**
     * byte数组转16进制字符串
     * @param bytes byte数组
     * @return 16进制字符串
     */
    public static String byteArrayToHexString(byte[] bytes) {
        // Null or empty input gives null rather than an empty string; getPackageSignature passes
        // that null on when getSignature returns an empty array.
        if (bytes == null || bytes.length == 0) {
            Log.e(TAG, "byteArrayToHexString input invalid");
            return null;
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0..255 and the high nibble is written first; for
            // example, byte -1 gives v=255 and the chars 'f','f', while byte 0x0A gives '0','a'.
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 生成凭据加密存储Context
     *
     * @param context 入参上下文
     * @return credential上下文
     */
    public static Context createCredentialProtectedStorageContext(Context context) {
        try {
            // Reached through reflection, so a missing method or a failure inside the call yields
            // null instead of an exception.
            Method method = Class.forName("android.content.Context").getMethod("createCredentialProtectedStorageContext");
            Object object = method.invoke(context);
            if (object instanceof Context) {
                return (Context) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "create credential context failed for exception: " + e.getClass().getSimpleName());
        }
        return null;
    }

    private static String getBuildExUDID() {
        try {
            // Static method invoked with a null receiver; a failure or a non-String result gives
            // null, which getUDID treats as empty.
            Method method = Class.forName("com.hihonor.android.os.Build").getMethod("getUDID");
            Object object = method.invoke(null);
            if (object instanceof String) {
                return (String) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get udid failed for exception: " + e.getClass().getSimpleName());
        }
        return null;
    }

    public static int[] getChannelListFor5G() {
        if (!isOwnSystem()) {
            Log.e(TAG, "getChannelListFor5G: out of the device");
            return null;
        }
        int[] res = null;
        try {
            Method method = Class.forName("com.hihonor.android.net.wifi.WifiManagerCommonEx").getMethod("getChannelListFor5G");
            Object result = method.invoke(null);
            // If the call returns null or a non-array, res stays null; each element is unboxed
            // (Array.get boxes primitive ints), and a single non-Integer element discards the
            // whole result and returns null.
            if (result != null && result.getClass().isArray()) {
                int length = Array.getLength(result);
                res = new int[length];
                for (int i = 0; i < length; i++) {
                    Object arrayElement = Array.get(result, i);
                    if (arrayElement instanceof Integer) {
                        res[i] = (int) arrayElement;
                    } else {
                        return null;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get my user id failed for exception: " + e.getClass().getSimpleName());
        }
        return res;
    }

    /**
     * 获取指示客户端是OwnDevice还是OutDevice的ID
     *
     * @return 当前客户端的id, 0x00: 本机自身; 0x01: out/device
     */
    public static byte getClientId() {
        // The choice follows only the flag set by initRuntimeEnv, not the actual hardware.
        if (SystemUtils.isOwnSystem()) {
            Log.i(TAG, "getClientId 0x00");
            return IN_DEVICE;
        } else {
            Log.i(TAG, "getClientId 0x01");
            return OUT_DEVICE;
        }
    }

    /**
     * 查询当前系统用户
     *
     * @return 系统用户
     */
    public static int getCurrentUser() {
        try {
            Method method = Class.forName("android.app.ActivityManager").getMethod("getCurrentUser");
            Object object = method.invoke(null);
            if (object instanceof Integer) {
                return (int) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get current user failed for exception: " + e.getClass().getSimpleName());
        }
        // -1 signals that the reflective lookup failed or returned a non-Integer.
        return -1;
    }

    public static int getIntForUser(ContentResolver cr, String name, int def, int userHandle) {
        // -1 is returned on reflective failure even when def differs; def is only handed to the
        // platform call.
        int res = -1;
        try {
            Method method = Class.forName("android.provider.Settings$System").
                    getMethod("getIntForUser", ContentResolver.class, String.class, int.class, int.class);
            Object object = method.invoke(null, cr, name, def, userHandle);
            if (object instanceof Integer) {
                res = (int) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get int for user failed for exception: " + e.getClass().getSimpleName());
        }
        return res;
    }

    /**
     * 获取本地Wi-Fi IP
     *
     * @return 本地Wi-Fi IP
     */
    public static String getLocalWifiIp() {
        // Each missing piece (context, WifiManager, WifiInfo) returns the empty string early.
        String wifiIp = "";
        Context context = getMyContext();
        if (context == null) {
            LogUtil.e(TAG, "getLocalWifiIp context null");
            return wifiIp;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            LogUtil.e(TAG, "wifiManager null");
            return wifiIp;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            LogUtil.e(TAG, "wifiInfo null");
            return wifiIp;
        }
        wifiIp = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        if (TextUtils.isEmpty(wifiIp)) {
            LogUtil.e(TAG, "wifiIp null");
        }
        return wifiIp;
    }

    public static Context getMyContext() {
        // Read under initLock so a context set by another thread through initRuntimeEnv or
        // setMyContext is seen.
        synchronized (initLock) {
            return myContext;
        }
    }

    /**
     * 获取包签名的SHA-256十六进制字符串
     *
     * @return 签名
     */
    public static String getPackageSignature(Context context, String packageName) {
        // Any failure along the way gives an empty string.
        if (context == null || TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "getPackageSignature invalid input");
            return "";
        }
        PackageManager pm = context.getPackageManager();
        Signature[] signatures;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                Log.e(TAG, "getPackageSignature package info");
                return "";
            }

            signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                Log.e(TAG, "null sign info");
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "failed to get packageInfo:" + e.getMessage());
            return "";
        }
        // Only the first signature is hashed with SHA-256 and hex-encoded; if getSignature returns
        // an empty array, byteArrayToHexString turns it into null.
        return byteArrayToHexString(getSignature(signatures[0].toByteArray(), "SHA-256"));
    }

    /**
     * 获取自身包名
     *
     * @return 包名
     */
    public static String getSelfPackageName() {
        // On the own system the fixed PACKAGE_NAME is returned without looking at the context;
        // otherwise the application context's package name is used, or PACKAGE_NAME when no
        // context has been set.
        if (isOwnSystem()) {
            return PACKAGE_NAME;
        }
        Context context = SystemUtils.getMyContext();
        if (context == null) {
            return PACKAGE_NAME;
        }
        return context.getApplicationContext().getPackageName();
    }

    /**
     * 获取签名
     *
     * @param signature 签名byte数组
     * @param algorithm 算法字符串
     * @return 凭据数组
     */
    public static byte[] getSignature(byte[] signature, String algorithm) {
        try {
            // An unknown algorithm name gives an empty array instead of throwing; the signature
            // array must be non-null because its length is read.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(signature, 0, signature.length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no algo supported");
            return new byte[0];
        }
    }

    public static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        // Stays null when reflection fails or the result is not a String.
        String res = null;
        try {
            Method method = Class.forName("android.provider.Settings$System").
                    getMethod("getStringForUser", ContentResolver.class, String.class, int.class);
            Object object = method.invoke(null, cr, name, userHandle);
            if (object instanceof String) {
                res = (String) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get my user id failed for exception: " + e.getClass().getSimpleName());
        }
        return res;
    }

    public static String getSystemProperty(String key, String def) {
        // Uses the String overload of SystemProperties.get; a null or non-String result falls back
        // to def.
        Object object = operateSystemProperty("get", key, String.class, def);
        if (object instanceof String) {
            return (String) object;
        }
        return def;
    }

    public static int getSystemUserFeild() {
        try {
            // Reads the static field by name; -1 is returned if it is missing or not an Integer.
            Field field = Class.forName("android.os.UserHandle").getDeclaredField("USER_SYSTEM");
            Object object = field.get(null);
            if (object instanceof Integer) {
                return (int) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get USER_SYSTEM failed for exception: " + e.getClass().getSimpleName());
        }
        return -1;
    }

    public static Bundle getTcisInfo() {
        if (!isOwnSystem()) {
            Log.e(TAG, "getTcisInfo: out of the device");
            return null;
        }
        // A fresh instance of the reflected class is created through its no-arg constructor on
        // every call; the result is null on failure or when no Bundle comes back.
        Bundle err = null;
        try {
            Class<?> cls = Class.forName("com.hihonor.android.trustcircle.TrustCircleManager");
            Object constructorInstance = cls.getDeclaredConstructor().newInstance();
            Method method = cls.getMethod("getTcisInfo");
            Object object = method.invoke(constructorInstance);
            if (object instanceof Bundle) {
                return (Bundle) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get tcis info failed for exception: " + e.getClass().getSimpleName());
        }
        return err;
    }

    public static String getUDID() {
        // The platform UDID is tried first, and only on the own system. If it is empty, the
        // Android ID from IdentityUtils is used with the shared context. With no context the
        // result is the empty string, or null when the platform lookup ran and returned null.
        String udid = "";
        if (isOwnSystem()) {
            udid = SystemUtils.getBuildExUDID();
        }
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }
        Context context = SystemUtils.getMyContext();
        if (context == null) {
            return udid;
        }
        return IdentityUtils.getInstance().getAndroidId(SystemUtils.getMyContext());
    }

    /**
     * 获取当前版本号
     * @return 返回当前版本值12.0.1.114
     */
    public static String getVersionName() {
        // A fixed constant, not read from the installed package.
        return VERSION_NAME;
    }

    /**
     * 初始化当前Context环境
     */
    public static void initRuntimeEnv(Context context, boolean isOutDevice) {
        // Context and flag are replaced together under one lock, so a reader never sees one
        // updated without the other.
        synchronized (initLock) {
            myContext = context;
            SystemUtils.isOutDevice = isOutDevice;
            Log.i(TAG, "initRuntimeEnv: isOutDevice:" + SystemUtils.isOutDevice);
        }
    }

    /**
     * 检查当前存储是否为凭据存储
     *
     * @param context 入参上下文
     * @return 是否为凭据存储
     */
    public static boolean isCredentialProtectedStorage(Context context) {
        try {
            Method method = Class.forName("android.content.Context").getMethod("isCredentialProtectedStorage");
            Object object = method.invoke(context);
            if (object instanceof Boolean) {
                return (boolean) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "check isCredentialProtectedStorage failed for exception: " + e.getClass().getSimpleName());
        }
        return false;
    }

    private static boolean isNewSystemVersion() {
        String releaseVer = Build.VERSION.RELEASE;
        if (TextUtils.isEmpty(releaseVer)) {
            return false;
        }
        try {
            int ver = Integer.parseInt(releaseVer);
            if (ver >= MIN_RELEASE_VERSION) {
                return true;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid number format");
        }
        return false;
    }

    public static boolean isOverseaVersion() {
        // The default 6 equals VERSION_OVERSEAS_COMMERCIAL, so when the property is unset or
        // reflection fails, the build counts as overseas.
        int userType = getSystemProperty("ro.logsystem.usertype", 6);
        LogUtil.i(TAG, "get ro.logsystem.usertype: " + userType);
        return userType == VERSION_OVERSEAS_BETA || userType == VERSION_OVERSEAS_COMMERCIAL;
    }

    private static boolean isOwnManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        Log.i(TAG, "manufacturer: " + manufacturer);
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return TextUtils.equals(manufacturer.toUpperCase(Locale.ENGLISH), DEFAULT_MANUFACTURER);
    }

    /**
     * 判断是否是OwnDevice
     *
     * @return 返回是否是自身设备
     */
    public static boolean isOwnSystem() {
        synchronized (initLock) {
            // Simply the inverse of isOutDevice, read under the lock.
            if (SystemUtils.isOutDevice) {
                return false;
            }
            return true;
        }
    }

    /**
     * 是否为预装包
     *
     * @return isPreinstall
     */
    public static boolean isPreinstall() {
        synchronized (initLock) {
            return isPreinstall;
        }
    }

    /**
     * 判断是否为自身进程
     *
     * @return true为自身进程
     */
    public static boolean isSelfProcess() {
        // 非自身系统时直接视为自身进程
        if (!isOwnSystem()) {
            return true;
        }
        // Compares the caller of the current Binder transaction with this process; outside a
        // transaction Binder reports the current process, so the check passes.
        return Binder.getCallingPid() == Process.myPid() && Binder.getCallingUid() == Process.myUid();
    }

    public static int myUserId() {
        try {
            Method method = Class.forName("android.os.UserHandle").getMethod("myUserId");
            Object object = method.invoke(null);
            if (object instanceof Integer) {
                return (int) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "get my user id failed for exception: " + e.getClass().getSimpleName());
        }
        // -1 signals that the reflective lookup failed or returned a non-Integer.
        return -1;
    }

    /**
     * Looks up the SystemProperties method by name, with type selecting the overload; for example,
     * "getInt" with int.class matches getInt(String, int). For "set" the result is null because
     * the method returns void, and null is also returned on failure, so callers fall back to their
     * default.
     */
    private static <T> Object operateSystemProperty(String method, String key, Class<T> type, T def) {
        Object object = null;
        try {
            Method sysPropMethod = Class.forName("android.os.SystemProperties").
                    getMethod(method, String.class, type);
            object = sysPropMethod.invoke(null, key, def);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "operate system property failed for exception: " + e.getClass().getSimpleName());
        }
        return object;
    }

    public static Intent registerReceiverForAllUsers(Context context, BroadcastReceiver receiver,
                                                     IntentFilter filter, String broadcastPermission, Handler scheduler) {
        Intent intent = null;
        // The own system uses the all-users variant; otherwise the public registerReceiver
        // overload with the same four parameters. The result is the returned sticky intent or
        // null.
        String methodName = isOwnSystem() ? "registerReceiverForAllUsers" : "registerReceiver";
        try {
            Method method = Class.forName("android.content.Context").
                    getMethod(methodName, BroadcastReceiver.class,
                            IntentFilter.class, String.class, Handler.class);
            Object object = method.invoke(context, receiver, filter, broadcastPermission, scheduler);
            if (object instanceof Intent) {
                intent = (Intent) object;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            Log.e(TAG, "register receiver for all users  failed for exception: " + e.getClass().getSimpleName());
        }
        return intent;
    }

    public static void setMyContext(Context context) {
        synchronized (initLock) {
            myContext = context;
        }
    }

    public static void setSystemProperty(String key, String val) {
        // The result is ignored; a failed write is only logged.
        operateSystemProperty("set", key, String.class, val);
    }

    public static int getSystemProperty(String key, int defInt) {
        // The default is passed to SystemProperties.getInt and is also returned if reflection
        // fails.
        Object object = operateSystemProperty("getInt", key, int.class, defInt);
        if (object instanceof Integer) {
            return (int) object;
        }
        return defInt;
    }

    public static boolean getSystemProperty(String key, boolean defBoolean) {
        // The default is passed to SystemProperties.getBoolean and is also returned if reflection
        // fails.
        Object object = operateSystemProperty("getBoolean", key, boolean.class, defBoolean);
        if (object instanceof Boolean) {
            return (boolean) object;
        }
        return defBoolean;
    }
}
