/*
 * Identifies the app on the other side of the current Binder call and reports its signing public
 * key. getCallingPackage maps Binder.getCallingUid to a package name through PackageManager.
 * getPackageSign looks that package up with its signatures, takes the first one and passes its
 * bytes to getApkPublicKey, which parses them as an X.509 certificate. Failures there end in an
 * empty string rather than an exception, while a missing context or package manager in
 * getCallingPackage gives "unknown".
 */
package com.hihonor.deviceauthengine.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * package utils
 *
 */
public class PackageUtils {
    /**
     * Returned when no context or package manager is available to resolve the caller.
     */
    private static final String UNKNOWN_PACKAGE = "unknown";

    private static final String TAG = "PackageUtils";

    private PackageUtils() {
    }

    /**
     * Returns the certificate's public key as the key object's toString text, not its encoded
     * bytes; each failure path logs and returns the empty string.
     */
    private static String getApkPublicKey(byte[] cert) {
        String publicKey = "";
        CertificateFactory certificateFactory = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            LogUtils.error(TAG, "getPublicKey failed");
            return publicKey;
        }

        Certificate certificate = null;
        try {
            certificate =
                    certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException inputException) {
            LogUtils.error(TAG, "getPublicKey failed");
            return publicKey;
        }

        // Only an X.509 certificate has its key read here; any other certificate type logs and
        // leaves the empty default.
        if (certificate != null && certificate instanceof X509Certificate) {
            PublicKey hcPublic = ((X509Certificate) certificate).getPublicKey();
            if (hcPublic != null) {
                publicKey = hcPublic.toString();
            }
        } else {
            LogUtils.error(TAG, "getPublicKey failed : not X509 certificate");
        }

        return publicKey;
    }

    /**
     * get calling package by context
     *
     * @param context context value
     * @return package name
     */
    public static String getCallingPackage(Context context) {
        if (context == null) {
            return UNKNOWN_PACKAGE;
        }

        PackageManager packageManager = context.getPackageManager();
        String packageName = UNKNOWN_PACKAGE;
        if (packageManager != null) {
            // getNameForUid can return null for an unknown uid, and getPackageSign turns that into
            // an empty string; outside an incoming Binder transaction the uid is this process's
            // own.
            packageName = packageManager.getNameForUid(Binder.getCallingUid());
        }
        return packageName;
    }

    /**
     * get package sign
     *
     * @param context the context
     * @return return the value
     */
    public static String getPackageSign(Context context) {
        return getPackageSign(getCallingPackage(context), context);
    }

    /**
     * get package sign
     *
     * @param callingPackage calling package
     * @param context the context value
     * @return sign value
     */
    public static String getPackageSign(String callingPackage, Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (callingPackage == null || packageManager == null) {
            return "";
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, "getPackageInfo failed");
        }
        if (packageInfo == null) {
            return "";
        }
        // Only the first signature is used, so a package signed with several certificates is
        // reported by its first entry alone.
        Signature[] signs = packageInfo.signatures;
        if (signs != null && signs.length > 0) {
            return getApkPublicKey(signs[0].toByteArray());
        }
        return "";
    }
}
