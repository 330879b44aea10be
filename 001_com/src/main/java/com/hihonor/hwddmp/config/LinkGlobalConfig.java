package com.hihonor.hwddmp.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Link settings that the print side hands to the nearby services, kept through
 * {@link LinkConfigProvider} so that every process of the app reads the same values.
 */
public final class LinkGlobalConfig {
    /** Authority of LinkConfigProvider: the app id followed by ".linkconfig". */
    public static final String AUTHORITY_SUFFIX = ".linkconfig";

    static final String KEY_CLIENT_FLAG = "client_flag";

    static final String KEY_CONFIG_AND_WORK_UNRELATED = "config_and_work_unrelated";

    private static final String TAG = "LinkGlobalConfig";

    private LinkGlobalConfig() {
    }

    /**
     * Stores the client flag: the kind of network set-up the client asks for.
     */
    public static void setClientFlag(Context context, int clientFlag) {
        put(context, KEY_CLIENT_FLAG, String.valueOf(clientFlag));
    }

    /**
     * The stored client flag; 0 when none is stored.
     */
    public static int getClientFlag(Context context) {
        String value = get(context, KEY_CLIENT_FLAG);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "bad client flag " + value);
            return 0;
        }
    }

    /**
     * Stores whether the printer set-up and the print work are separate steps.
     *
     * @return the value now stored
     */
    public static boolean isConfigAndWorkUnrelated(Context context, boolean unrelated) {
        put(context, KEY_CONFIG_AND_WORK_UNRELATED, String.valueOf(unrelated));
        return Boolean.parseBoolean(get(context, KEY_CONFIG_AND_WORK_UNRELATED));
    }

    static Uri getUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX);
    }

    private static void put(Context context, String key, String value) {
        if (context == null) {
            LogUtil.e(TAG, "put: context is null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(key, value);
        try {
            context.getContentResolver().insert(getUri(context), values);
        } catch (IllegalArgumentException | SecurityException e) {
            LogUtil.e(TAG, "put: no link config provider");
        }
    }

    private static String get(Context context, String key) {
        if (context == null) {
            LogUtil.e(TAG, "get: context is null");
            return null;
        }
        try (Cursor cursor = context.getContentResolver()
                .query(getUri(context), null, null, new String[] {key}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("value"));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            LogUtil.e(TAG, "get: no link config provider");
        }
        return null;
    }
}
