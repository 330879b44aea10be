/*
 * Stand-in for the vendor power kit's AppCycleUsedInfo: one app's use in the current cycle.
 */
package com.hihonor.android.powerkit.adapter;

public class AppCycleUsedInfo {
    private final String packageName;

    public AppCycleUsedInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
