/*
 * Reads and writes a handful of values in one private SharedPreferences file named by
 * PROTOCOL_SHELF: three timestamps, a user id, a confirm-scan flag and arbitrary string sets.
 * Every accessor opens that same file, so all keys share one namespace, and deleteSpecifySpKey or
 * saveListDataToSp can touch any of them, including the fixed keys declared here. Writes go
 * through apply(), so they are queued and a read right after sees the in-memory value. Most
 * methods guard against a null context by logging and returning a fallback: the current time for
 * timestamp getters, false, an empty string, or doing nothing.
 */
package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.ArraySet;

import java.util.Set;

public class SharedPrefUtils {
    public static final String SSID_NAME = "ssidName";
    public static final String SHELF_LONGCON_SSID_NAME = "shelfLongConSsidName";
    private static final String PROTOCOL_SHELF = "protocolShelf";
    private static final String CP_PROTOCOL_CONFIG_TIME_STAMP = "cpProtocolConfigTimeStamp";
    private static final String PRINTER_TIME_STAMP = "printerTimeStamp";
    private static final String TAG = "SharedPrefUtils";
    private static final String USER_ID = "userId";
    private static final String TIME_STAMP = "timeStamp";
    private static final String IS_ENTER_CONFIRM_SCAN = "isEnterConfirmScan";
    private static Set<String> newStrLists = null;

    private SharedPrefUtils() {}

    /**
     * 删除指定key的sp value
     *
     */
    public static void deleteSpecifySpKey(Context context, String key) {
        // There is no null guard here, so the caller must pass a non-null context; the key may be
        // any key in the shared file, fixed or caller-chosen.
        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 获取云端局域网配置更新时间戳
     *
     * @param context 上下文
     * @return 时间戳
     */
    public static long getCpCfgUpdateTimeStamp(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            // With no context the current time is returned, not the 0 default used when the key is
            // simply absent.
            return System.currentTimeMillis();
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        // A result of 0 means no timestamp has been stored yet; unlike the other timestamp
        // getters, nothing is written here.
        return sp.getLong(CP_PROTOCOL_CONFIG_TIME_STAMP, 0);
    }

    /**
     * 获取是否进入确认扫描
     *
     * @param context 上下文
     * @return 是否进入确认扫描
     */
    public static boolean getIsEnterConfirmScan(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        return sp.getBoolean(IS_ENTER_CONFIRM_SCAN, false);
    }

    /**
     * 获取云端打印机黑名单更新时间戳, 未记录时以当前时间记录
     */
    public static long getPrinterBacklistUpdateTimeStamp(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return System.currentTimeMillis();
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        // When nothing is stored yet, the current time is saved for later calls, but this call
        // still returns the 0 that was read before the write.
        long timeStamp = sp.getLong(PRINTER_TIME_STAMP, 0);
        if (timeStamp == 0) {
            setPrinterBacklistUpdateTimeStamp(context, System.currentTimeMillis());
        }
        return timeStamp;
    }

    /**
     * 获取云端协议列表时间戳
     *
     * @param context 上下文
     * @return 时间戳
     */
    public static long getProtocolShelfTimeStamp(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return System.currentTimeMillis();
        }
        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        long timeStamp = sp.getLong(TIME_STAMP, 0);
        // A missing value is both stored and returned; for example, a first call at time T writes
        // T and returns T, and later calls return T until setProtocolShelfTimeStamp replaces it.
        if (timeStamp == 0) {
            long currentTimeStamp = System.currentTimeMillis();
            setProtocolShelfTimeStamp(context, currentTimeStamp);
            return currentTimeStamp;
        }
        return timeStamp;
    }

    /**
     * 获取里面的userId
     *
     * @param context 上下文
     * @return userId
     */
    public static String getProtocolShelfUserId(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        return sp.getString(USER_ID, "");
    }

    /**
     * 解析后的字符串集合
     * @param context: 上下文
     * @param key: 键值
     * @return Set<String>
     */
    public static synchronized Set<String> getStringList(Context context,String key) {
        LogUtil.d(TAG, "getStringList:" + key);
        // No null guard on context here; a missing key yields a new empty ArraySet rather than
        // null.
        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        return sp.getStringSet(key, new ArraySet<>());
    }

    /**
     * 删除里面的userId
     *
     * @param context 上下文
     */
    public static void removeProtocolShelfUserId(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE).edit();
        editor.remove(USER_ID).apply();
    }

    /**
     * 字符串集合数据保存到SP
     *
     * @param key: 键值
     * @param value:数据值
     */
    public static void saveListDataToSp(Context context, String key, Set<String> value) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE).edit();
        // The key is checked only after the editor is obtained; an empty or null key returns with
        // nothing written.
        if (TextUtils.isEmpty(key)) {
            LogUtil.e(TAG, "key is null");
            return;
        }
        // The values are copied into a fresh ArraySet before storing, so later changes to the
        // caller's set do not reach what is saved.
        ArraySet<String> newSetList = new ArraySet<>();
        newSetList.addAll(value);
        editor.putStringSet(key, newSetList);

        // Entries pass through CommonUtils.convertAnonymousListToStr before logging rather than
        // being logged raw.
        LogUtil.i(TAG, "saveListDataToSp key: " + key + ",newSetList:"
                + CommonUtils.convertAnonymousListToStr(newSetList));
        editor.apply();
    }

    /**
     * 存储云端局域网协议配置更新时间戳
     *
     * @param context 上下文
     */
    public static void setCpCfgUpdateTimeStamp(Context context, long timeStamp) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        sp.edit().putLong(CP_PROTOCOL_CONFIG_TIME_STAMP, timeStamp).apply();
    }

    /**
     * 存储是否进入确认扫描
     *
     * @param context 上下文
     */
    public static void setIsEnterConfirmScan(Context context, boolean isEnterConfirmScan) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        sp.edit().putBoolean(IS_ENTER_CONFIRM_SCAN, isEnterConfirmScan).apply();
    }

    /**
     * 存储云端打印机黑名单更新时间戳
     *
     * @param context 上下文
     */
    public static void setPrinterBacklistUpdateTimeStamp(Context context, long timeStamp) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        sp.edit().putLong(PRINTER_TIME_STAMP, timeStamp).apply();
    }

    /**
     * 存储云端时间戳
     *
     * @param context 上下文
     */
    public static void setProtocolShelfTimeStamp(Context context, long timeStamp) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        sp.edit().putLong(TIME_STAMP, timeStamp).apply();
    }

    /**
     * 记录协议数据库的userId
     *
     * @param context 上下文
     */
    public static void setProtocolShelfUserId(Context context, String userIdStr) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }
        // Null or empty ids are rejected, so clearing the stored id has to go through
        // removeProtocolShelfUserId.
        if (TextUtils.isEmpty(userIdStr)) {
            LogUtil.e(TAG, "userId is null");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PROTOCOL_SHELF, Context.MODE_PRIVATE);
        sp.edit().putString(USER_ID, userIdStr).apply();
    }
}
