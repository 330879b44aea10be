/*
 * Value object for the application named in a control-centre message, compared by package name and
 * app name together so that equal instances hash alike. It has no setters or constructor
 * arguments, so the fields are set only by reflective parsing.
 */
package com.hihonor.controlcenter_aar.bean;

import java.util.Objects;

/**
 * The application a command is about, as the control centre names it in its messages.
 */
public class ApplicationInfo {
    private String packageName;

    private String appName;

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof test also rejects null, and it lets a subclass instance compare equal to
        // this one.
        if (!(other instanceof ApplicationInfo)) {
            return false;
        }
        ApplicationInfo info = (ApplicationInfo) other;
        return Objects.equals(packageName, info.packageName) && Objects.equals(appName, info.appName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; null is allowed for either field.
        return Objects.hash(packageName, appName);
    }

    @Override
    public String toString() {
        return "ApplicationInfo{pkg='" + packageName + "', name='" + appName + "'}";
    }
}
