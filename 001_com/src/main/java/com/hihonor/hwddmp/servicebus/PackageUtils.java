package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Package look-ups for the callers of the data bus, by uid.
 */
public final class PackageUtils {
    private static final String TAG = "PackageUtils";

    private PackageUtils() {
    }

    private static PackageManager getPackageManager() {
        Context context = DataBusService.getContext();
        return context == null ? null : context.getPackageManager();
    }

    /**
     * The first package of the uid, or null.
     */
    public static String getPkgNameByUid(int uid) {
        PackageManager pm = getPackageManager();
        String[] pkgs = pm == null ? null : pm.getPackagesForUid(uid);
        return pkgs == null || pkgs.length == 0 ? null : pkgs[0];
    }

    /**
     * True when pkgName is one of the packages of uid.
     */
    public static boolean isValidPkgName(int uid, String pkgName) {
        PackageManager pm = getPackageManager();
        String[] pkgs = pm == null || TextUtils.isEmpty(pkgName) ? null : pm.getPackagesForUid(uid);
        if (pkgs == null) {
            return false;
        }
        for (String pkg : pkgs) {
            if (pkgName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The signing certificate of the uid's package, Base64 encoded, or "" when it can't be read.
     */
    public static String getCertificate(int uid) {
        PackageManager pm = getPackageManager();
        String pkgName = getPkgNameByUid(uid);
        if (pm == null || pkgName == null) {
            return "";
        }
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return Base64.encodeToString(signatures[0].toByteArray(), Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getCertificate: package not found");
            return "";
        }
    }
}
