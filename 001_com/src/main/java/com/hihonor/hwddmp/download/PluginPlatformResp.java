/*
 * Gson model of the plugin platform's reply: a top-level code plus a data array. Each Data entry
 * carries a resultCode and an UpdatePluginVersionInfo, which holds the latest version number and a
 * FullPluginVersionInfo with the download URL. Reaching a URL means walking dataList, then
 * getUpdatePluginVersionInfo, then getFullPluginVersionInfo. Any link in that chain is null when
 * its key is missing from the JSON, and code and resultCode stay 0.
 */
package com.hihonor.hwddmp.download;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class PluginPlatformResp {
    @SerializedName("code")
    private int code;

    /**
     * Read from the JSON key data, not dataList, so keep the annotation if the field is renamed.
     */
    @SerializedName("data")
    private List<Data> dataList;

    public int getCode() {
        return code;
    }

    public List<Data> getDataList() {
        return dataList;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public String toString() {
        // dataList is null when the reply had no data key, and it is passed unchanged to
        // TextBuilders.appendListChar together with the closing brace.
        return TextBuilders.appendListChar(new StringBuilder("PluginPlatformResp{code=")
                .append(code).append(", dataList="), dataList, '}');
    }

    public static class Data {
        @SerializedName("resultCode")
        private int resultCode;

        @SerializedName("updatePluginVersionInfo")
        private UpdatePluginVersionInfo updatePluginVersionInfo;

        public int getResultCode() {
            return resultCode;
        }

        public UpdatePluginVersionInfo getUpdatePluginVersionInfo() {
            return updatePluginVersionInfo;
        }

        @NonNull
        @Override
        public String toString() {
            return "Data{resultCode=" + resultCode
                    + ", updatePluginVersionInfo=" + updatePluginVersionInfo + '}';
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public void setUpdatePluginVersionInfo(UpdatePluginVersionInfo updatePluginVersionInfo) {
            this.updatePluginVersionInfo = updatePluginVersionInfo;
        }
    }

    public static class UpdatePluginVersionInfo {
        /**
         * Read from the key latestPluginVersionNO, with a capital NO, unlike the Java field name.
         */
        @SerializedName("latestPluginVersionNO")
        private String latestPluginVersionNo;

        @SerializedName("fullPluginVersionInfo")
        private FullPluginVersionInfo fullPluginVersionInfo;

        public FullPluginVersionInfo getFullPluginVersionInfo() {
            return fullPluginVersionInfo;
        }

        public String getLatestPluginVersionNo() {
            return latestPluginVersionNo;
        }

        public void setFullPluginVersionInfo(FullPluginVersionInfo fullPluginVersionInfo) {
            this.fullPluginVersionInfo = fullPluginVersionInfo;
        }

        public void setLatestPluginVersionNo(String latestPluginVersionNo) {
            this.latestPluginVersionNo = latestPluginVersionNo;
        }

        @NonNull
        @Override
        public String toString() {
            return "UpdatePluginVersionInfo{latestPluginVersionNo='" + latestPluginVersionNo
                    + '\'' + ", fullPluginVersionInfo=" + fullPluginVersionInfo + '}';
        }
    }

    public static class FullPluginVersionInfo {
        @SerializedName("downloadUrl")
        private String downloadUrl;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        @NonNull
        @Override
        public String toString() {
            // The full download URL goes into this text, so whatever logs the object also logs the
            // URL.
            return CommonHelpers.appendTwo(new StringBuilder("FullPluginVersionInfo{downloadUrl='"),
                    downloadUrl, "'}");
        }
    }
}
