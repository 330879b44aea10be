package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The device identity that reports and the udid fall-back use: the Android ID, read once.
 */
public final class IdentityUtils {
    private static final IdentityUtils INSTANCE = new IdentityUtils();

    private volatile String androidId;

    private IdentityUtils() {
    }

    public static IdentityUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The Android ID of this app on this device; "" when there is no context or no id.
     */
    public String getAndroidId(Context context) {
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        androidId = id;
        return id;
    }
}
