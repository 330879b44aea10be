package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Package and locale look-ups of the device-manager client SDK.
 */
public final class DeviceManagerPackageUtils {
    private static final String SERVICE_ACTION = "com.hihonor.devicemanager.CLOUD_DEVICE_MANAGER_SERVICE";

    private DeviceManagerPackageUtils() {
    }

    /**
     * The country of the context's locale, upper case when asked, "" when it has none.
     */
    public static String getCountryCode(Context context, boolean upperCase) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale == null ? "" : locale.getCountry();
        return upperCase ? country.toUpperCase(Locale.ENGLISH) : country.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The package that offers the device-manager service; with includeSelf false another package
     * than the caller's only. "" when none is installed.
     */
    public static String getServicePackageName(Context context, boolean includeSelf) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(new Intent(SERVICE_ACTION), 0);
        for (ResolveInfo info : services) {
            String pkg = info.serviceInfo.packageName;
            if (includeSelf || !pkg.equals(context.getPackageName())) {
                return pkg;
            }
        }
        return "";
    }

    public static Uri toFileUri(String path) {
        return Uri.fromFile(new File(path));
    }
}
