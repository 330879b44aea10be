/*
 * Gson mapping of the device-cloud reply: a string errorCode and a data object holding a list of
 * ProtocolInfo records, each with a product id, protocol type, content string and timestamp.
 * ProtocolContent and ConfigInfo map a separate JSON shape with checked and unchecked sections,
 * each holding index_all and resource entries. Every field is a plain getter/setter pair with no
 * validation, so missing JSON keys stay null, or 0 for the primitive timestamp.
 */
package com.hihonor.hwddmp.configmanage;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceCloudResp {
    /**
     * errorCode
     */
    @SerializedName("errorCode")
    private String errorCode;
    /**
     * data
     */
    @SerializedName("data")
    private Data data;

    /**
     * getErrorCode
     *
     * @return errorCode
     */
    public String getErrorCode() {
        // Kept as a String, and callers compare it textually, for example against "0". It is null
        // when the key is absent.
        return errorCode;
    }

    /**
     * getData
     *
     * @return data
     */
    public Data getData() {
        // Null when the reply has no data object, even when errorCode is "0".
        return data;
    }

    /**
     * setErrorCode
     *
     * @param errorCode String
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * setData
     *
     * @param data Data
     */
    public void setData(Data data) {
        this.data = data;
    }

    @NonNull
    @Override
    public String toString() {
        // Embeds Data.toString, which prints every ProtocolInfo including its full
        // protocolContent.
        return "DeviceCloudResp{"
            + "errorCode='" + errorCode + '\''
            + ", data=" + data
            + '}';
    }

    /**
     * Data
     */
    public static class Data {
        /**
         * protocolList
         */
        @SerializedName("protocolList")
        private List<ProtocolInfo> protocolList;

        /**
         * getProtocolList
         *
         * @return ProtocolInfo list
         */
        public List<ProtocolInfo> getProtocolList() {
            return protocolList;
        }

        /**
         * setProtocolList
         *
         * @param protocolList ProtocolInfo list
         */
        public void setProtocolList(List<ProtocolInfo> protocolList) {
            this.protocolList = protocolList;
        }

        @Override
        public String toString() {
            // A null list prints as "Data{protocolList=null}".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Data{").append("protocolList=");
            stringBuilder.append(protocolList);
            stringBuilder.append('}');
            return stringBuilder.toString();
        }
    }

    /**
     * ProtocolInfo
     */

    public static class ProtocolInfo {
        /**
         * prdId
         */
        @SerializedName("prdId")
        private String prdId;

        /**
         * protocolContent
         */
        @SerializedName("protocolContent")
        private String protocolContent;

        /**
         * protocolType
         */
        @SerializedName("protocolType")
        private String protocolType;

        /**
         * timeStamp
         */
        @SerializedName("timestamp")
        private long timeStamp;

        /**
         * getPrdId
         *
         * @return prdId
         */
        public String getPrdId() {
            // Serves as the map key when records are merged; it is null if the JSON lacks prdId.
            return prdId;
        }

        /**
         * getProtocolContent
         *
         * @return protocolContent
         */
        public String getProtocolContent() {
            return protocolContent;
        }

        /**
         * getProtocolType
         *
         * @return protocolType
         */
        public String getProtocolType() {
            return protocolType;
        }

        /**
         * getTimeStamp
         *
         * @return timeStamp
         */
        public long getTimeStamp() {
            // The JSON key is "timestamp" in lower case. As a primitive long, a missing value
            // reads as 0, so such a record counts as the oldest when pages are merged.
            return timeStamp;
        }

        /**
         * setPrdId
         *
         * @param prdId String
         */
        public void setPrdId(String prdId) {
            this.prdId = prdId;
        }

        /**
         * setProtocolContent
         *
         * @param protocolContent String
         */
        public void setProtocolContent(String protocolContent) {
            this.protocolContent = protocolContent;
        }

        /**
         * setProtocolType
         *
         * @param protocolType String
         */
        public void setProtocolType(String protocolType) {
            this.protocolType = protocolType;
        }

        /**
         * setTimeStamp
         *
         * @param timeStamp timeStamp
         */
        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        @NonNull
        @Override
        public String toString() {
            // Includes the whole protocolContent string, which can make log lines long.
            return "ProtocolInfo{"
                + "prdId='" + prdId + '\''
                + ", protocolContent='" + protocolContent + '\''
                + ", protocolType='" + protocolType + '\''
                + ", timeStamp=" + timeStamp + '}';
        }
    }

    /**
     * Maps JSON with "checked" and "unchecked" objects, each parsed as a ConfigInfo.
     */
    public static class ProtocolContent {
        @SerializedName("checked")
        private ConfigInfo checked;

        @SerializedName("unchecked")
        private ConfigInfo unchecked;

        public ConfigInfo getChecked() {
            return checked;
        }

        public ConfigInfo getUnchecked() {
            return unchecked;
        }

        public void setChecked(ConfigInfo checked) {
            this.checked = checked;
        }

        public void setUnchecked(ConfigInfo unchecked) {
            this.unchecked = unchecked;
        }
    }

    public static class ConfigInfo {
        /**
         * The JSON key "index_all" maps to the field indexAll.
         */
        @SerializedName("index_all")
        private ProductInfo indexAll;

        @SerializedName("resource")
        private ResourceInfo resource;

        public ProductInfo getIndexAll() {
            return indexAll;
        }

        public ResourceInfo getResource() {
            return resource;
        }

        public void setIndexAll(ProductInfo indexAll) {
            this.indexAll = indexAll;
        }

        public void setResource(ResourceInfo resource) {
            this.resource = resource;
        }

        @NonNull
        @Override
        public String toString() {
            return "ConfigInfo{"
                + "indexAll=" + indexAll
                + ", resource=" + resource
                + '}';
        }
    }
}
