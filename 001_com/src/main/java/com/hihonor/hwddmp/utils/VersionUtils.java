/*
 * Reads the installed version name of the fixed package PKGNAME and splits it into numeric parts.
 * Every lookup first passes isSystemNearbyExists, which reports true only when the package is
 * installed and its SHA-256 signing hash matches an entry in a bundled JSON asset; otherwise the
 * version is null and the numeric getters return -1 or false. getVersionPart parses dotted
 * four-part names, and the major and minor helpers take parts 2 and 3, which
 * isSystemNearbyAvailable compares against fixed thresholds.
 */
package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtils {

    private static final String PKGNAME = "com.hihonor.nearby";

    /**
     * 获取系统Nearby版本号的第3位：8.0.1.xxx，则返回1
     * @param context Context
     * @return int
     */
    public static int getSystemNearbyMajor(@NonNull Context context) {
        String version = getSystemNearbyVersionName(context);
        // Null covers both a missing package and one whose signature is not in the whitelist
        // asset.
        if (version == null) {
            //返回-1表示没有安装能力提供侧应用
            return -1;
        }
        return getSystemNearbyMajor(version);
    }

    /**
     * 获取系统Nearby版本号的第4位：8.0.1.xxx，则返回xxx
     *
     * @param context Context
     * @return int
     */
    public static int getSystemNearbyMinor(@NonNull Context context) {
        String version = getSystemNearbyVersionName(context);
        if (version == null) {
            //返回-1表示没有安装能力提供侧应用
            return -1;
        }
        return getSystemNearbyMinor(version);
    }

    /*
    * 获取系统Nearby版本名
    */
    public static String getSystemNearbyVersionName(@NonNull Context context) {
        // The whitelist check runs before the version is read, so an installed but unlisted
        // package yields null.
        if (!isSystemNearbyExists(context)) {
            return null;
        }

        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                PKGNAME, 0);
            // versionName may itself be null, and that null is returned as is.
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * simpleVersionName为 xx.xx.xx.xx，则返回第1、2、 3、4位
     * 参数无效或解析失败时返回-1
     *
     * @param simpleVersionName 需要提取的版本名
     * @param part 第几个区域的值，x.x.x.x从0开始
     * @return int
     */
    public static int getVersionPart(@NonNull String simpleVersionName, int part) {
        // Only indexes 0 to 3 are valid, matching the four-part format checked below.
        if (part < 0 || part > 3) {
            return -1;
        }

        // Example: "8.0.100.1200" splits into four parts, so part 2 gives 100 and part 3 gives
        // 1200; "8.0.1" has three parts and gives -1, and a non-numeric part such as "1200-beta"
        // also gives -1.
        String[] parts = simpleVersionName.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[part]);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 判断系统Nearby是否可用：版本号第3位为100且第4位不小于1000
     * @param context Context
     * @return boolean
     */
    public static boolean isSystemNearbyAvailable(@NonNull Context context) {
        String version = getSystemNearbyVersionName(context);
        if (version == null) {
            return false;
        }

        int major = getSystemNearbyMajor(version);
        int minor = getSystemNearbyMinor(version);
        return major == 100 && minor >= 1000;

    }

    /**
     * @param context Context
     * @return boolean
     * true: 已安装该app且签名在白名单中
     * false：未安装该app或签名不匹配
     */
    public static boolean isSystemNearbyExists(@NonNull Context context) {
        if (context == null) {
            // A null context falls back to the shared context from SystemUtils; with neither, the
            // result is false.
            context = SystemUtils.getMyContext();
            if (context == null) {
                return false;
            }
        }

        // The asset is opened first; getPackageInfo then throws NameNotFoundException when the
        // package is missing, and the catch maps that to false.
        try (InputStream open = context.getAssets().open("com_hihonor_nearby_whitelist.json")) {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(PKGNAME, 0);
            // The buffer is sized from available() and filled by one read; reading zero or fewer
            // bytes returns false, and the string is decoded from all length bytes.
            int length = open.available();
            byte[] data = new byte[length];
            int len = open.read(data);
            if (len <= 0) {
                return false;
            }
            String jsonString = new String(data, 0, length, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(jsonString);
            // getJSONArray throws JSONException when the key is absent, which gives false. An
            // entry matches only when its packageName equals the fixed marker string and its
            // signature equals the installed package's hex digest, ignoring case. The digest is
            // recomputed for each entry checked.
            JSONArray jsonArray = jsonObject.getJSONArray("whitelist");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = (JSONObject) jsonArray.get(i);
                if (entry != null && entry.optString("packageName", "").equals("honor_system_signal")
                    && entry.optString("signature", "")
                    .equalsIgnoreCase(SystemUtils.getPackageSignature(context, PKGNAME))) {
                    return true;
                }
            }
        } catch (IOException | PackageManager.NameNotFoundException | JSONException e) {
            return false;
        }
        return false;
    }

    /*
     * simpleVersionName为 xx.xx.xx.xx，则返回第3位
     */
    public static int getSystemNearbyMajor(@NonNull String simpleVersionName) {
        // Part 2 of a four-part name, or -1 if the name is malformed.
        return getVersionPart(simpleVersionName, 2);
    }

    /*
     * simpleVersionName为 xx.xx.xx.xx，则返回第4位
     */
    public static int getSystemNearbyMinor(@NonNull String simpleVersionName) {
        // Part 3 of a four-part name, or -1 if the name is malformed.
        return getVersionPart(simpleVersionName, 3);
    }
}
