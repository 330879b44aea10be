/*
 * Gathers app and device identity values and reaches optional platform keystore classes through
 * reflection, so this code still loads where those classes are absent. Several methods branch on
 * SystemUtils.isOwnSystem. A reflective failure is logged through MessageJoiner and answered with
 * a fallback or null instead of being thrown.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.IdentityUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.security.Provider;

public final class AppIdentityUtils {
    public static String getAppPackage(Context context) {
        // A null context also yields the fixed package name rather than a NullPointerException.
        if (SystemUtils.isOwnSystem() || context == null) {
            return "com.hihonor.iconnect";
        }
        return context.getApplicationContext().getPackageName();
    }

    public static String getDeviceId(Context context) {
        String udid;
        // The UDID is looked up only on the own system; elsewhere udid stays null, and the Android
        // ID from IdentityUtils is returned.
        if (SystemUtils.isOwnSystem()) {
            try {
                Object invoke = Class.forName("com.hihonor.android.os.Build").getMethod("getUDID").invoke((Object) null);
                // A result that is not a String counts as missing, and null or empty falls through
                // to the Android ID below.
                udid = invoke instanceof String ? (String) invoke : null;
            } catch (ReflectiveOperationException e) {
                MessageJoiner.logReflectError(e, new StringBuilder("get udid failed for exception: "), "Utils");
                return IdentityUtils.getInstance().getAndroidId(context);
            }
        } else {
            udid = null;
        }
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }
        return IdentityUtils.getInstance().getAndroidId(context);
    }

    public static Provider getUniversalKeyStoreProvider() {
        try {
            Object newInstance = Class.forName("com.hihonor.android.security.keystore.HwUniversalKeyStoreProvider").getConstructor(new Class[0]).newInstance(new Object[0]);
            // Returns null both when the new object is not a Provider and on any reflective
            // failure.
            return newInstance instanceof Provider ? (Provider) newInstance : null;
        } catch (ReflectiveOperationException e) {
            MessageJoiner.logReflectError(e, new StringBuilder("get universal keystore provider failed for exception: "), "Utils");
            return null;
        }
    }

    public static void installUniversalKeyStoreProvider() {
        try {
            Class.forName("com.hihonor.android.security.keystore.HwUniversalKeyStoreProvider").getMethod("install", new Class[0]).invoke((Object) null, new Object[0]);
        } catch (ReflectiveOperationException e) {
            MessageJoiner.logReflectError(e, new StringBuilder("install universal keystore provider failed for exception: "), "Utils");
        }
    }

    public static boolean isOwnSystem() {
        return SystemUtils.isOwnSystem();
    }

    public static String maskString(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Keeps the first half of the text, rounded down, and appends three asterisks: "abcde"
        // gives "ab***". Null or empty text comes back unchanged.
        return text.substring(0, text.length() / 2) + "***";
    }
}
