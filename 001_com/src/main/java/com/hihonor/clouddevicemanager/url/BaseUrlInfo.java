/*
 * Plain data holder for one country's base URLs, with one field per service and environment. Gson
 * fills the fields reflectively from JSON keys matching the field names, so renaming a field
 * changes which key it reads. Only the four production fields devCloudBaseurl, haUrl, mqttUrl and
 * pluginPlatformUrl have setters, which is how refreshed values are written back. otaHttpsUrl and
 * every dev, pre, test and uat variant can only come from the JSON.
 */
package com.hihonor.clouddevicemanager.url;

/**
 * The cloud base URLs of one country, per environment (production, pre, test, dev), read with Gson
 * from the base URL JSON; the production ones are refreshed from the URL service.
 */
public class BaseUrlInfo {
    /**
     * Null when the JSON lacks the key; the getter returns it unchanged, so callers see null
     * rather than an empty string.
     */
    private String devCloudBaseurl;

    private String devCloudBaseurlDev;

    private String devCloudBaseurlPre;

    private String devCloudBaseurlTest;

    private String haUrl;

    private String haUrlTest;

    private String mqttUrl;

    private String mqttUrlDev;

    private String mqttUrlPre;

    private String mqttUrlTest;

    private String otaHttpsUrl;

    private String otaHttpsUrlTest;

    private String pluginPlatformUrl;

    private String pluginPlatformUrlDev;

    private String pluginPlatformUrlPre;

    /**
     * The plugin platform's fourth environment is called uat here, not test, so its JSON key ends
     * in Uat.
     */
    private String pluginPlatformUrlUat;

    public String getDevCloudBaseurl() {
        return devCloudBaseurl;
    }

    public void setDevCloudBaseurl(String devCloudBaseurl) {
        this.devCloudBaseurl = devCloudBaseurl;
    }

    public String getDevCloudBaseurlDev() {
        return devCloudBaseurlDev;
    }

    public String getDevCloudBaseurlPre() {
        return devCloudBaseurlPre;
    }

    public String getDevCloudBaseurlTest() {
        return devCloudBaseurlTest;
    }

    public String getHaUrl() {
        return haUrl;
    }

    public void setHaUrl(String haUrl) {
        this.haUrl = haUrl;
    }

    public String getHaUrlTest() {
        return haUrlTest;
    }

    public String getMqttUrl() {
        return mqttUrl;
    }

    public void setMqttUrl(String mqttUrl) {
        this.mqttUrl = mqttUrl;
    }

    public String getMqttUrlDev() {
        return mqttUrlDev;
    }

    public String getMqttUrlPre() {
        return mqttUrlPre;
    }

    public String getMqttUrlTest() {
        return mqttUrlTest;
    }

    public String getOtaHttpsUrl() {
        return otaHttpsUrl;
    }

    public String getOtaHttpsUrlTest() {
        return otaHttpsUrlTest;
    }

    public String getPluginPlatformUrl() {
        return pluginPlatformUrl;
    }

    public void setPluginPlatformUrl(String pluginPlatformUrl) {
        this.pluginPlatformUrl = pluginPlatformUrl;
    }

    public String getPluginPlatformUrlDev() {
        return pluginPlatformUrlDev;
    }

    public String getPluginPlatformUrlPre() {
        return pluginPlatformUrlPre;
    }

    public String getPluginPlatformUrlUat() {
        return pluginPlatformUrlUat;
    }
}
