/*
 * Mutable holder for a device service's settings: names, identifiers, hosts, credentials, app and
 * version details, flags and an Android Context. Values go in through setters and come out through
 * getters with no validation. Defaults are five retries, an empty permission array and
 * auto-connect on; every other field starts null or false. The permission array is copied both on
 * the way in and on the way out, so no caller can change the stored array. getEffectiveName falls
 * back from the display name to the default name.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

public final class ServiceConfig {
    private String hostName;
    /**
     * Has no getter of its own and is read only through getEffectiveName.
     */
    private String displayName;
    private String productId;
    private String pairingCode;
    private String appName;
    private String appId;
    private String cloudHost;
    private String serialNumber;
    private String sessionToken;
    private String brand;
    private boolean allowDiscovery;
    private String deviceModel;
    private String manufacturer;
    private String defaultName;
    private boolean encrypted;
    /**
     * Returned by both getRetryCount and getRetryLimit. setRetryCount is its only writer and has
     * no bounds, so zero or negative values are kept as given.
     */
    private int retryCount;
    private String versionName;
    /**
     * Held by a strong reference, so an Activity passed in stays reachable for as long as this
     * config does.
     */
    private Context context;
    /**
     * Stays non-null while setPermissions is given non-null arrays; a null argument throws
     * NullPointerException from clone and leaves the old array in place.
     */
    private String[] permissions;
    private boolean autoConnect;

    public ServiceConfig() {
        retryCount = 5;
        permissions = new String[0];
        autoConnect = true;
    }

    public final String getAppId() {
        return appId;
    }

    public final void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public final String getPairingCode() {
        return pairingCode;
    }

    public final void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public final String getBrand() {
        return brand;
    }

    public final void setCloudHost(String cloudHost) {
        this.cloudHost = cloudHost;
    }

    public final String getHostName() {
        return hostName;
    }

    public final void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public final String[] getPermissions() {
        return permissions.clone();
    }

    public final String getDeviceModel() {
        return deviceModel;
    }

    public final String getCloudHost() {
        return cloudHost;
    }

    public final String getSessionToken() {
        return sessionToken;
    }

    public final boolean isEncrypted() {
        return encrypted;
    }

    public final boolean isAllowDiscovery() {
        return allowDiscovery;
    }

    public final boolean isAutoConnect() {
        return autoConnect;
    }

    public final String getVersionName() {
        return versionName;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public final void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public final void setPermissions(String[] permissions) {
        this.permissions = permissions.clone();
    }

    public final String getProductId() {
        return productId;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final void setAllowDiscovery(boolean allowDiscovery) {
        this.allowDiscovery = allowDiscovery;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public final void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public final String getManufacturer() {
        return manufacturer;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final Context getContext() {
        return context;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public final int getRetryLimit() {
        return retryCount;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final String getEffectiveName() {
        // TextUtils.isEmpty treats null and empty alike, so either returns defaultName, which may
        // itself be null. Example: displayName null with defaultName Printer returns Printer,
        // while displayName Office returns Office.
        boolean isEmpty = TextUtils.isEmpty(displayName);
        return isEmpty ? defaultName : displayName;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final String getDefaultName() {
        return defaultName;
    }

    public final void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public final String getAppName() {
        return appName;
    }

    public final void setBrand(String brand) {
        this.brand = brand;
    }
}
