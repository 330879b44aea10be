package com.hihonor.hwddmp.configmanage;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The "resource" part of a product's shelf config: the plug-in (dex package) that serves the
 * product, with the name, size and digest its download is checked against.
 */
public class ResourceInfo {
    @SerializedName("product_id")
    private String productId;

    @SerializedName("resource_id")
    private String resourceId;

    @SerializedName("resource_name")
    private String resourceName;

    @SerializedName("resource_size")
    private int resourceSize = -1;

    @SerializedName("version")
    private String version;

    @SerializedName("version_id")
    private String versionId;

    @SerializedName("digest")
    private String digest;

    @SerializedName("entry_class")
    private String entryClass;

    @SerializedName("protocol_type")
    private int protocolType = -1;

    @SerializedName("publish_mode")
    private int publishMode = -1;

    /**
     * Everything a download and a load need must be present: name, size, version id, digest and
     * entry class.
     */
    public boolean checkNonNull() {
        return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(resourceName) && resourceSize > 0
                && !TextUtils.isEmpty(versionId) && !TextUtils.isEmpty(digest) && !TextUtils.isEmpty(entryClass);
    }

    public String getProductId() {
        return productId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public int getResourceSize() {
        return resourceSize;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getDigest() {
        return digest;
    }

    public String getEntryClass() {
        return entryClass;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getPublishMode() {
        return publishMode;
    }

    @Override
    public String toString() {
        return "ResourceInfo{productId='" + productId + "', resourceName='" + resourceName + "', resourceSize="
                + resourceSize + ", versionId='" + versionId + "', entryClass='" + entryClass + "'}";
    }
}
