/*
 * Mutable holder for one Wi-Fi network's BSSID, SSID, password, frequency, security parameter and
 * extra info, used as the network part of ConfigInfo; values pass in and out unchanged, and only
 * toString has logic.
 */
package com.hihonor.hwddmp.cloud.data;

import com.hihonor.hwddmp.cloud.utils.AnonymousPrintUtils;

/**
 * This class is used to store Wi-Fi information, including the SSID, BSSID, and password.
 *
 */
public class WifiInfo {

    private String bssid;
    private String extInfo;
    /**
     * Stays 0 unless setFrequency is called, because neither constructor sets it.
     */
    private int frequency;
    private String pwd;
    private String securityParam;
    private String ssid;

    public WifiInfo() {
    }

    /**
     * Constructor.
     *
     * @param bssid The Wi-Fi BSSID.
     * @param ssid  The Wi-Fi SSID.
     * @param pwd   The Wi-Fi password.
     */
    public WifiInfo(String bssid, String ssid, String pwd) {
        // The three-argument form leaves extInfo and securityParam null and frequency at 0.
        this.bssid = bssid;
        this.ssid = ssid;
        this.pwd = pwd;
    }

    public String getBssid() {
        return bssid;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSecurityParam() {
        return securityParam;
    }

    public String getSsid() {
        return ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setSecurityParam(String securityParam) {
        this.securityParam = securityParam;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        // The password is never included, the BSSID goes through
        // AnonymousPrintUtils.toMacForPrint, and frequency is quoted like the string fields.
        return "WifiInfo{"
                + "bssid='" + AnonymousPrintUtils.toMacForPrint(bssid) + '\''
                + ", ssid='" + ssid + '\''
                + ", extInfo='" + extInfo + '\''
                + ", frequency='" + frequency + '\''
                + ", securityParam='" + securityParam + '\''
                + '}';
    }
}
