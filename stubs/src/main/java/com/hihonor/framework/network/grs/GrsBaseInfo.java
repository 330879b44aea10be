/*
 * Stand-in for the vendor route service's GrsBaseInfo: app name and countries of a route look-up.
 * The issue country is the device's region property (ro.product.locale.region), else the locale's.
 */
package com.hihonor.framework.network.grs;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.util.Locale;

public class GrsBaseInfo {
    private String appName;

    private String serCountry;

    private final String issueCountry;

    public GrsBaseInfo(Context context) {
        String region = SystemProperties.get("ro.product.locale.region", "");
        issueCountry = TextUtils.isEmpty(region) ? Locale.getDefault().getCountry() : region;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSerCountry() {
        return serCountry;
    }

    public void setSerCountry(String serCountry) {
        this.serCountry = serCountry;
    }

    public String getIssueCountry() {
        return issueCountry;
    }
}
