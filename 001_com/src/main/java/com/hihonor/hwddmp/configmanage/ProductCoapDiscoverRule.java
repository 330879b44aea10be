/*
 * Gson mapping of a discovery rule that pairs a raw matchInfo string with a ScanInfo describing
 * how to scan. The nested MatchInfo holds a key/value pair plus a tag key/value pair, and its
 * equality and hash use only the key and value.
 */
package com.hihonor.hwddmp.configmanage;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ProductCoapDiscoverRule {
    @SerializedName("matchInfo")
    private String matchInfo;

    @SerializedName("scanInfo")
    private ScanInfo scanInfo;

    public String getMatchInfo() {
        return matchInfo;
    }

    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    public void setMatchInfo(String matchInfo) {
        this.matchInfo = matchInfo;
    }

    public void setScanInfo(ScanInfo scanInfo) {
        this.scanInfo = scanInfo;
    }

    @Override
    public String toString() {
        return "{"
            + "scanInfo=" + scanInfo
            + ", matchInfo='" + matchInfo + '\''
            + '}';
    }

    /**
     * MatchInfo
     */
    public static class MatchInfo {
        /**
         * Package-private fields, so same-package code may set them directly as well as through
         * the setters.
         */
        String key;
        String value;

        /**
         * tagKey
         */
        String tagKey;

        /**
         * tagValue
         */
        String tagValue;

        /**
         * Tag fields are ignored: two instances with key "a", value "b" but different tagKey
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MatchInfo)) {
                return false;
            }
            MatchInfo objMatchInfo = (MatchInfo) o;
            if (!objMatchInfo.getKey().equals(this.getKey())) {
                return false;
            }
            if (!objMatchInfo.getValue().equals(this.getValue())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal instances share a hash. Objects.hash
            // accepts null elements.
            return Objects.hash(this.getKey(), this.getValue());
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * 获取TagKey
         *
         * @return TagKey
         */
        public String getTagKey() {
            return tagKey;
        }

        /**
         * 获取TagValue
         *
         * @return TagValue
         */
        public String getTagValue() {
            return tagValue;
        }

        /**
         * 设置Tagkey
         *
         * @param tagKey tagKey
         */
        public void setTagKey(String tagKey) {
            this.tagKey = tagKey;
        }

        /**
         * 设置TagValue
         *
         * @param tagValue tagValue
         */
        public void setTagValue(String tagValue) {
            this.tagValue = tagValue;
        }

        @Override
        public String toString() {
            // Prints only key and value; the tag pair is left out.
            return "ProductMatchInfo{"
                + "key='" + key + '\''
                + ", value='" + value + '\''
                + '}';
        }
    }
}
