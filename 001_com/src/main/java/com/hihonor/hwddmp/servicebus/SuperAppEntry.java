package com.hihonor.hwddmp.servicebus;

/**
 * An app service registered for remote binding: its sequence id, package, service and the
 * nstackx version it supports.
 */
public class SuperAppEntry {
    private final int appId;
    private final String pkgName;
    private final String serviceName;
    private final String supportVersion;

    public SuperAppEntry(int appId, String pkgName, String serviceName, String supportVersion) {
        this.appId = appId;
        this.pkgName = pkgName;
        this.serviceName = serviceName;
        this.supportVersion = supportVersion;
    }

    public int getAppId() {
        return appId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
