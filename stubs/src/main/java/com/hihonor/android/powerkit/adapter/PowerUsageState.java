/*
 * Stand-in for the vendor power kit's PowerUsageState: one app's power use in a time span.
 */
package com.hihonor.android.powerkit.adapter;

public class PowerUsageState {
    private final String packageName;

    public PowerUsageState(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
