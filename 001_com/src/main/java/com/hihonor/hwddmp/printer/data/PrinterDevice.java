/*
 * Plain mutable holder for a printer device: identity strings, an address map, a configuration
 * flag, custom info, optional print and scan capability objects and an arbitrary SDK object.
 * Values go in through setters and come back out through getters, with no validation and no link
 * between fields. Unlike the capability classes, it is not Parcelable.
 */
package com.hihonor.hwddmp.printer.data;

import java.util.Map;

/**
 * Printer deivce info class.
 */
public class PrinterDevice {
    /**
     * Device-type string values; nothing in this class compares deviceType against them, so
     * setDeviceType accepts any string.
     */
    public static final String DEVICE_TYPE_MOPRIA = "mopria_device";
    public static final String DEVICE_TYPE_AP = "ap_device";
    public static final String DEVICE_TYPE_SDK = "sdk_device";
    public static final String DEVICE_TYPE_BLE = "ble_device";

    /**
     * Address-type strings; this class never uses them as map keys itself, so the address map may
     * hold any keys.
     */
    public static final String ADDRESS_TYPE_IPP = "ipp";
    public static final String ADDRESS_TYPE_IPPS = "ipps";
    public static final String ADDRESS_TYPE_MAC = "mac";
    public static final String ADDRESS_TYPE_IP = "ip";
    public static final String ADDRESS_TYPE_USCAN = "uscan";
    public static final String ADDRESS_TYPE_USCANS = "uscans";

    /**
     * Each field stays null, or false for needConfig, until its setter runs.
     */
    private String deviceName = null;
    private String deviceIdType = null;
    private String deviceId = null;
    private String prdId = null;
    private String deviceType = null;
    private String uuid = null;
    private String sn = null;
    private String manufacturer;
    private String deviceModel;

    /**
     * Stored as a raw Map but returned as Map<String, String>; non-String entries only fail when a
     * caller reads them as strings.
     */
    private Map address = null;
    private boolean needConfig = false;
    private String customInfo = null;

    /**
     * Either capability object stays null unless set, so callers must check before reading
     * capabilities.
     */
    private PrintCapabilitiesInfo printCapabilitiesInfo = null;
    private ScanCapabilitiesInfo scanCapabilitiesInfo = null;

    //专有SDK用于设置返回专有SDK对象自行处理扩展内容
    private Object deviceSdk = null;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setPrdId(String prdId) {
        this.prdId = prdId;
    }

    public String getPrdId() {
        return prdId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSn() {
        return sn;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show through getAddress.
     */
    public void setAddress(Map address) {
        this.address = address;
    }

    public Map<String, String> getAddress() {
        return address;
    }

    public void setNeedConfig(boolean needConfig) {
        this.needConfig = needConfig;
    }

    public boolean isNeedConfig() {
        return needConfig;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setPrintCapabilitiesInfo(PrintCapabilitiesInfo printCapabilitiesInfo) {
        this.printCapabilitiesInfo = printCapabilitiesInfo;
    }

    public PrintCapabilitiesInfo getPrintCapabilitiesInfo() {
        return printCapabilitiesInfo;
    }

    public void setScanCapabilitiesInfo(ScanCapabilitiesInfo scanCapabilitiesInfo) {
        this.scanCapabilitiesInfo = scanCapabilitiesInfo;
    }

    public ScanCapabilitiesInfo getScanCapabilitiesInfo() {
        return scanCapabilitiesInfo;
    }

    public void setDeviceSdk(Object deviceSdk) {
        this.deviceSdk = deviceSdk;
    }

    public Object getDeviceSdk() {
        return deviceSdk;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public String toString() {
        return "PrinterDevice{"
                + "deviceName='" + deviceName + '\''
                + ", deviceIdType='" + deviceIdType + '\''
                + ", deviceId='" + deviceId + '\''
                + ", prdId='" + prdId + '\''
                + ", deviceType='" + deviceType + '\''
                + ", needConfig=" + needConfig
                + '}';
    }
}
