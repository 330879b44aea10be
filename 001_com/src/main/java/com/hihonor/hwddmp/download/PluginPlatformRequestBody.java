/*
 * Request payload for a plugin platform query, which Gson maps to JSON through the @SerializedName
 * keys. It carries a platform name, country, OS type and current app version, plus one
 * PluginVersionInfo entry per plugin being reported. The constructor fills the four scalar fields,
 * and the list stays null until setPluginVersionInfoList is called. The toString methods build
 * readable dumps for logging.
 */
package com.hihonor.hwddmp.download;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import unnamed.TextBuilders;

public class PluginPlatformRequestBody {
    @SerializedName("platformName")
    private String platformName;

    @SerializedName("country")
    private String country;

    @SerializedName("osType")
    private int osType;

    /**
     * Sent under the JSON key currentAppVersionCode, not appVersionCode, so renaming the Java
     * field does not change what goes on the wire.
     */
    @SerializedName("currentAppVersionCode")
    private long appVersionCode;

    @SerializedName("pluginVersionInfoList")
    private List<PluginVersionInfo> pluginVersionInfoList;

    /**
     * Holds one plugin entry. Several Java names differ from their JSON keys, so the annotations,
     * not the field names, decide the wire format.
     */
    public static class PluginVersionInfo {
        /**
         * Serialized under the key pluginVersionType even though the field is named checked; the
         * int value passes through unchanged.
         */
        @SerializedName("pluginVersionType")
        private int checked;
        /**
         * The JSON key is pluginNO, with a capital NO, while the field is pluginNo.
         * currentPluginVersionNO follows the same pattern, but pluginVersionNo keeps its lowercase
         * key.
         */
        @SerializedName("pluginNO")
        private String pluginNo;
        @SerializedName("currentPluginVersionNO")
        private String currentPluginVersionNo;
        @SerializedName("pluginVersionNo")
        private String pluginVersionNo;

        public int getChecked() {
            return checked;
        }

        public String getCurrentPluginVersionNo() {
            return currentPluginVersionNo;
        }

        public String getPluginNo() {
            return pluginNo;
        }

        public String getPluginVersionNo() {
            return pluginVersionNo;
        }

        public void setChecked(int checked) {
            this.checked = checked;
        }

        public void setCurrentPluginVersionNo(String currentPluginVersionNo) {
            this.currentPluginVersionNo = currentPluginVersionNo;
        }

        public void setPluginNo(String pluginNo) {
            this.pluginNo = pluginNo;
        }

        public void setPluginVersionNo(String pluginVersionNo) {
            this.pluginVersionNo = pluginVersionNo;
        }

        @NonNull
        @Override
        public String toString() {
            return "PluginVersionInfo{" + "checked=" + checked +
                    ", pluginNo='" + pluginNo + '\'' +
                    ", currentPluginVersionNo='" + currentPluginVersionNo + '\'' +
                    ", pluginVersionNo='" + pluginVersionNo + '\'' + '}';
        }
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getCountry() {
        return country;
    }

    public int getOsType() {
        return osType;
    }

    public String getPlatformName() {
        return platformName;
    }

    public List<PluginVersionInfo> getPluginVersionInfoList() {
        return pluginVersionInfoList;
    }

    public void setAppVersionCode(long appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public void setPluginVersionInfoList(List<PluginVersionInfo> pluginVersionInfoList) {
        this.pluginVersionInfoList = pluginVersionInfoList;
    }

    /**
     * Sets only the four scalar fields; pluginVersionInfoList stays null until its setter runs.
     */
    public PluginPlatformRequestBody(String platformName, String country, int osType, long appVersionCode) {
        this.platformName = platformName;
        this.country = country;
        this.osType = osType;
        this.appVersionCode = appVersionCode;
    }

    @NonNull
    @Override
    public String toString() {
        // Renders the list part through TextBuilders.appendListChar, which receives the builder,
        // the list (possibly null) and the closing brace.
        return TextBuilders.appendListChar(
                new StringBuilder("PluginPlatformRequestBody{platformName='").append(platformName)
                        .append('\'').append(", country='").append(country)
                        .append('\'').append(", osType=").append(osType)
                        .append(", appVersionCode=").append(appVersionCode)
                        .append(", pluginVersionInfoList="),
                pluginVersionInfoList, '}');
    }
}
