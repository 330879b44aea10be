/*
 * Gson-serialised query for the device cloud: the protocol types to fetch, plus an optional paging
 * cursor made of the last seen timestamp and prdId.
 */
package com.hihonor.hwddmp.configmanage;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceCloudRequestBody {
    @SerializedName("protocolTypeList")
    private List<String> protocolTypeList;

    @SerializedName("latestTimestamp")
    private Long latestTimestamp;

    @SerializedName("latestPrdId")
    private String latestPrdId;

    public String getLatestPrdId() {
        return latestPrdId;
    }

    public Long getLatestTimestamp() {
        return latestTimestamp;
    }

    public List<String> getProtocolTypeList() {
        return protocolTypeList;
    }

    public void setLatestPrdId(String latestPrdId) {
        this.latestPrdId = latestPrdId;
    }

    public void setLatestTimestamp(Long latestTimestamp) {
        this.latestTimestamp = latestTimestamp;
    }

    public void setProtocolTypeList(List<String> protocolTypeList) {
        this.protocolTypeList = protocolTypeList;
    }

    public DeviceCloudRequestBody(List<String> protocolTypeList) {
        this.protocolTypeList = protocolTypeList;
    }

    /**
     * Leaves protocolTypeList null, and that field is then also left out of the serialised JSON.
     */
    public DeviceCloudRequestBody() {
        this(null);
    }
}
