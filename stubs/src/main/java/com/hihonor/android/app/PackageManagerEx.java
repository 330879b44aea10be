/*
 * Stand-in for the vendor framework's PackageManagerEx: preinstalled apps that the user removed can
 * be installed again from their system folders. The scan list holds the folders under the system app
 * roots that hold an APK; installing one answers whether its folder holds an APK (the system
 * installer is not rebuilt: nothing is installed).
 */
package com.hihonor.android.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageManagerEx {
    private static final String[] APP_ROOTS = {"/system/app", "/product/app", "/product_h/region_comm/china/app"};

    private PackageManagerEx() {
    }

    public static List<String> getScanInstallList() {
        List<String> paths = new ArrayList<>();
        for (String root : APP_ROOTS) {
            File[] dirs = new File(root).listFiles(File::isDirectory);
            if (dirs == null) {
                continue;
            }
            for (File dir : dirs) {
                if (hasApk(dir)) {
                    paths.add(dir.getPath());
                }
            }
        }
        return paths;
    }

    public static boolean scanInstallApk(String path) {
        return path != null && hasApk(new File(path));
    }

    private static boolean hasApk(File dir) {
        File[] apks = dir.listFiles((d, name) -> name.endsWith(".apk"));
        return apks != null && apks.length > 0;
    }
}
