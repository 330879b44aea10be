/*
 * Gson mapping of four string fields that describe a scan: request type, scan type, request
 * address and scan data.
 */
package com.hihonor.hwddmp.configmanage;

import com.google.gson.annotations.SerializedName;

/**
 * No field is validated, and any key missing from the JSON leaves that field null.
 */
public class ScanInfo {
    @SerializedName("requestType")
    private String requestType;

    @SerializedName("scanType")
    private String scanType;

    @SerializedName("requestAddr")
    private String requestAddr;

    @SerializedName("scanData")
    private String scanData;

    public String getRequestAddr() {
        return requestAddr;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getScanData() {
        return scanData;
    }

    public String getScanType() {
        return scanType;
    }

    public void setRequestAddr(String requestAddr) {
        this.requestAddr = requestAddr;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setScanData(String scanData) {
        this.scanData = scanData;
    }

    public void setScanType(String scanType) {
        this.scanType = scanType;
    }

    @Override
    public String toString() {
        // Values are printed exactly as stored, and a null field prints as the text null.
        return "{"
            + "requestType:" + requestType + '\''
            + ", scanType:" + scanType + '\''
            + ", requestAddr:" + requestAddr + '\''
            + ", scanData:" + scanData + '\''
            + '}';
    }
}
