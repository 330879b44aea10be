/*
 * Holds one cloud config entry: file id, version, download URL and signature.
 * CloudConfigFileManager builds one from each JSON array element. Nothing changes it after
 * construction, and a version of -1 marks a missing or failed entry.
 */
package com.hihonor.print.config;

public class CloudConfigFileInfo {
    private String mConfigFileId;
    private int mVersion;
    private String mDownloadUrl;
    private String mSignature;

    public CloudConfigFileInfo(String fileId, int version, String downloadUrl, String signature) {
        mVersion = version;
        mConfigFileId = fileId;
        mDownloadUrl = downloadUrl;
        mSignature = signature;
    }

    public String getConfigFileId() {
        return mConfigFileId;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getSignature() {
        return mSignature;
    }

    public int getVersion() {
        return mVersion;
    }
}
