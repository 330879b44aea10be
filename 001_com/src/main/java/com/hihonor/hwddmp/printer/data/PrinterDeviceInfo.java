/*
 * Carries a connected printer's description across a Binder boundary. The service fills it through
 * setters and writes it with writeToParcel, and the client rebuilds it through CREATOR and the
 * Parcel constructor. Both sides must handle the same fields in the same order: eight strings,
 * then the print and scan capability objects. Otherwise later fields shift onto the wrong values.
 */
package com.hihonor.hwddmp.printer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information about a connected printer that the printer service hands to its clients: name,
 * node id, product id, network identity, print and scan capabilities and the plug-in's custom
 * info.
 */
public class PrinterDeviceInfo implements Parcelable {
    /**
     * The platform looks up this static CREATOR field to unparcel the type; newArray only
     * allocates and leaves every entry null.
     */
    public static final Creator<PrinterDeviceInfo> CREATOR = new Creator<PrinterDeviceInfo>() {
        @Override
        public PrinterDeviceInfo createFromParcel(Parcel in) {
            return new PrinterDeviceInfo(in);
        }

        @Override
        public PrinterDeviceInfo[] newArray(int size) {
            return new PrinterDeviceInfo[size];
        }
    };

    /**
     * Any field may stay null; writeString and readString carry null through unchanged.
     */
    private String deviceName;
    private String nodeId;
    private String productId;
    private String uuid;
    private String sn;
    private String ip;
    private String mac;
    private String customInfo;
    private PrintCapabilitiesInfo printCapabilitiesInfo;
    private ScanCapabilitiesInfo scanCapabilitiesInfo;

    public PrinterDeviceInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must go in at
     * the same position on both sides.
     */
    protected PrinterDeviceInfo(Parcel in) {
        deviceName = in.readString();
        nodeId = in.readString();
        productId = in.readString();
        uuid = in.readString();
        sn = in.readString();
        ip = in.readString();
        mac = in.readString();
        customInfo = in.readString();
        // Each capability is read with its own class's loader so the nested Parcelable can be
        // resolved by name; a null written by writeParcelable reads back as null.
        printCapabilitiesInfo = in.readParcelable(PrintCapabilitiesInfo.class.getClassLoader());
        scanCapabilitiesInfo = in.readParcelable(ScanCapabilitiesInfo.class.getClassLoader());
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public PrintCapabilitiesInfo getPrintCapabilitiesInfo() {
        return printCapabilitiesInfo;
    }

    public void setPrintCapabilitiesInfo(PrintCapabilitiesInfo printCapabilitiesInfo) {
        this.printCapabilitiesInfo = printCapabilitiesInfo;
    }

    public ScanCapabilitiesInfo getScanCapabilitiesInfo() {
        return scanCapabilitiesInfo;
    }

    public void setScanCapabilitiesInfo(ScanCapabilitiesInfo scanCapabilitiesInfo) {
        this.scanCapabilitiesInfo = scanCapabilitiesInfo;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(nodeId);
        dest.writeString(productId);
        dest.writeString(uuid);
        dest.writeString(sn);
        dest.writeString(ip);
        dest.writeString(mac);
        dest.writeString(customInfo);
        // flags are passed on so the nested capability objects see the same write context as this
        // object.
        dest.writeParcelable(printCapabilitiesInfo, flags);
        dest.writeParcelable(scanCapabilitiesInfo, flags);
    }

    /**
     * nodeId, uuid, sn and customInfo are also left out, and capabilities appear only as presence
     * flags.
     */
    @Override
    public String toString() {
        // Network identity is left out of the log text.
        return "PrinterDeviceInfo{deviceName=" + deviceName + ", productId=" + productId
                + ", hasPrintCapabilities=" + (printCapabilitiesInfo != null)
                + ", hasScanCapabilities=" + (scanCapabilitiesInfo != null) + "}";
    }
}
