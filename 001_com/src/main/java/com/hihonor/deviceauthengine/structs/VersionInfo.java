/*
 * Holds a current version string and the lowest version still supported, and converts them to and
 * from a JSON object under the key names defined in GlobalConstants.
 */
package com.hihonor.deviceauthengine.structs;

import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
    private static final String TAG = "HichainDevAuthVersion";

    /**
     * current version
     */
    private String mCurrentVersion;

    /**
     * support min version
     */
    private String mSupportMinVersion;

    public VersionInfo() {
        // doing nothing
    }

    public VersionInfo(String currentVersion, String supportMinVersion) {
        this.mCurrentVersion = currentVersion;
        this.mSupportMinVersion = supportMinVersion;
    }

    /**
     * A null object leaves both fields null. If a key is missing, getString throws and the error
     * is logged, while any field read before the failure keeps its value. For example, when only
     * the minimum key is absent, current version is set and minimum version stays null.
     */
    public VersionInfo(JSONObject versionInfo) {
        if (versionInfo == null) {
            return;
        }
        try {
            this.mCurrentVersion = versionInfo.getString(GlobalConstants.KEY_CURRENT_VERSION);
            this.mSupportMinVersion = versionInfo.getString(GlobalConstants.KEY_MIN_VERSION);
        } catch (JSONException e) {
            LogUtils.debug(TAG, versionInfo.toString());
            LogUtils.error(TAG, "generate version info object from json object error");
        }
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public JSONObject getJsonVersionInfo() {
        JSONObject versionInfo = new JSONObject();
        try {
            // put with a null value drops the key, so a version left null is missing from the
            // output and reading that object back through the JSON constructor fails.
            versionInfo.put(GlobalConstants.KEY_CURRENT_VERSION, mCurrentVersion);
            versionInfo.put(GlobalConstants.KEY_MIN_VERSION, mSupportMinVersion);
        } catch (JSONException e) {
            LogUtils.error(TAG, "get json version infomation failed");
        }
        return versionInfo;
    }

    public String getSupportMinVersion() {
        return mSupportMinVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.mCurrentVersion = currentVersion;
    }

    public void setSupportMinVersion(String supportMinVersion) {
        this.mSupportMinVersion = supportMinVersion;
    }
}
