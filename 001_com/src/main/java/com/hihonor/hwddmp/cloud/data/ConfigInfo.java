/*
 * Mutable holder for the values that CloudDeviceController.configDevice receives: the target
 * network as a WifiInfo, a token, a home ID, and optional BLE address, type, environment value and
 * extra info. Values go in through either constructor or the setters and come back unchanged.
 * toString is the only method with logic: it builds a log line in which the token, home ID and BLE
 * address pass through AnonymousPrintUtils.
 */
package com.hihonor.hwddmp.cloud.data;

import com.hihonor.hwddmp.cloud.utils.AnonymousPrintUtils;

/**
 * This class is used to store the configuration information for configuring a device.
 *
 */
public class ConfigInfo {

    private String bleMac;

    private String configType;

    /**
     * Stored under the m-prefixed name but exposed as getEnvValue and setEnvValue; it reads 0
     * until set.
     */
    private int mEnvValue;

    private String extInfo;

    private String homeId;

    private WifiInfo netCfg;

    private String token;

    private String wifiName;

    public ConfigInfo() {
    }

    /**
     * Constructor.
     *
     * @param wifiName The Wi-Fi name.
     * @param token    The token.
     * @param homeId   The home ID.
     * @param netCfg   The network configuration.
     */
    public ConfigInfo(String wifiName, String token, String homeId, WifiInfo netCfg) {
        // Fields not taken here (bleMac, configType, extInfo) stay null, and the env value stays
        // 0.
        this.wifiName = wifiName;
        this.token = token;
        this.homeId = homeId;
        this.netCfg = netCfg;
    }

    public String getBleMac() {
        return bleMac;
    }

    public String getConfigType() {
        return configType;
    }

    public int getEnvValue() {
        return mEnvValue;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public String getHomeId() {
        return homeId;
    }

    public WifiInfo getNetCfg() {
        return netCfg;
    }

    public String getToken() {
        return token;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public void setEnvValue(int envValue) {
        this.mEnvValue = envValue;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    /**
     * Keeps the reference itself, so later changes to that WifiInfo show through getNetCfg.
     */
    public void setNetCfg(WifiInfo netCfg) {
        this.netCfg = netCfg;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    @Override
    public String toString() {
        // netCfg is printed through WifiInfo.toString, which leaves the password out; wifiName,
        // extInfo and configType appear as stored, and a null field prints as the text null.
        return "ConfigInfo{"
                + "wifiName='" + wifiName + '\''
                + ", token='" + AnonymousPrintUtils.toFrontBackFourForPrint(token) + '\''
                + ", homeId='" + AnonymousPrintUtils.toFrontBackFourForPrint(homeId) + '\''
                + ", netCfg=" + netCfg
                + ", extInfo='" + extInfo + '\''
                + ", bleMac='" + AnonymousPrintUtils.toFrontBackFourForPrint(bleMac) + '\''
                + ", configType='" + configType + '\''
                + ", mEnvValue=" + mEnvValue
                + '}';
    }
}
