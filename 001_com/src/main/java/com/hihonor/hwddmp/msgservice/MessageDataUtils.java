/*
 * Static helpers for the message service. Two of them turn a JSONObject into UTF-8 bytes and back
 * for transfer. The rest ask the package manager about the binder caller or a named package: its
 * package name, whether it counts as privileged, a hex SHA-256 of its first signature, and the
 * services or content providers it offers.
 */
package com.hihonor.hwddmp.msgservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Process;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package look-ups and the byte form of messages.
 */
public final class MessageDataUtils {
    private static final String TAG = "MessageDataUtils";

    private MessageDataUtils() {
    }

    public static byte[] formatJsonToBytes(JSONObject json) {
        // A null object gives null, not an empty array.
        return json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static JSONObject formatBytesToJson(byte[] data) {
        // An empty array is treated the same as null.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // The text must be a JSON object; an array or a bare value throws and yields null.
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Log.e(TAG, "formatBytesToJson: not JSON");
            return null;
        }
    }

    /**
     * The package of the binder caller, or null.
     */
    public static String getCallingPackageName(Context context) {
        // Outside a binder call, getCallingUid returns this process's own uid. Packages that share
        // a uid come back as several names, and only the first is used.
        String[] pkgs = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        return pkgs == null || pkgs.length == 0 ? null : pkgs[0];
    }

    /**
     * True for this app itself and for system apps.
     */
    public static boolean checkCallingPrivilege(Context context) {
        int uid = Binder.getCallingUid();
        // Uids below Process.FIRST_APPLICATION_UID belong to the system, so a caller with uid 1000
        // passes without any package look-up, as does this app's own uid.
        if (uid == Process.myUid() || uid < Process.FIRST_APPLICATION_UID) {
            return true;
        }
        String pkgName = getCallingPackageName(context);
        if (pkgName == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            // FLAG_SYSTEM marks apps installed on the system image.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * SHA-256 of the package's first signature in hex, or null.
     */
    public static String getPackageSignature(Context context, String pkgName) {
        if (pkgName == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first signature is hashed. The 32-byte digest becomes 64 uppercase hex
            // characters; a byte 0x0A, for example, becomes "0A".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(TAG, "getPackageSignature: " + e.getMessage());
            return null;
        }
    }

    /**
     * The services that handle the action.
     */
    public static List<ServiceInfo> getServiceInfo(Context context, String action) {
        List<ServiceInfo> services = new ArrayList<>();
        // The result is never null; a null action gives an empty list.
        if (action == null) {
            return services;
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent(action), 0)) {
            // Entries that resolve to something other than a service have no serviceInfo and are
            // skipped.
            if (info.serviceInfo != null) {
                services.add(info.serviceInfo);
            }
        }
        return services;
    }

    /**
     * The content providers the package declares, or null.
     */
    public static ProviderInfo[] getProviderInfo(Context context, String pkgName) {
        if (pkgName == null) {
            return null;
        }
        try {
            // Gives the providers array as the package manager reports it, and null when the
            // package is not installed.
            return context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PROVIDERS).providers;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
