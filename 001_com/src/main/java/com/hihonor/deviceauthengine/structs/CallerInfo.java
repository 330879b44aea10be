/*
 * Holds the identity of a calling package and its service type, plus the key alias and key
 * attribute tied to it when known, as a plain mutable value with no checks on any field.
 */
package com.hihonor.deviceauthengine.structs;

public class CallerInfo {
    /**
     * caller's package name
     */
    private String mPackageName;

    /**
     * service type
     */
    private String mServiceType;

    /**
     * caller's package sign value
     */
    private String mPackageSign;

    /**
     * key attribute
     */
    private String mKeyAttribute;

    /**
     * key object identification
     */
    private String mAlias;

    /**
     * Leaves key attribute, alias and package sign null; UnbindRequest uses this form to look up
     * keys for a caller before the alias and attribute are known.
     */
    public CallerInfo(String packageName, String serviceType) {
        this.mPackageName = packageName;
        this.mServiceType = serviceType;
    }

    public CallerInfo(String packageName, String serviceType, String keyAttribute, String alias) {
        this.mPackageName = packageName;
        this.mServiceType = serviceType;
        this.mKeyAttribute = keyAttribute;
        this.mAlias = alias;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getKeyAttribute() {
        return mKeyAttribute;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Package sign is set by neither constructor, so it stays null until setPackageSign is called.
     */
    public String getPackageSign() {
        return mPackageSign;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public void setAlias(String alias) {
        this.mAlias = alias;
    }

    public void setKeyAttribute(String keyAttribute) {
        this.mKeyAttribute = keyAttribute;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public void setPackageSign(String packageSign) {
        this.mPackageSign = packageSign;
    }

    public void setServiceType(String serviceType) {
        this.mServiceType = serviceType;
    }
}
