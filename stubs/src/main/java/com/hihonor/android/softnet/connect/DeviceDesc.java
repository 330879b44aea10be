/*
 * Stand-in for the vendor soft-network framework's DeviceDesc: a device as discovery reports it.
 * The id is JSON {"UDID": id}; the reserved info is JSON {"wifiIpAddr", "serviceData" ("key:value"
 * pairs joined by ','), "hwAccountHashVal"}.
 */
package com.hihonor.android.softnet.connect;

public class DeviceDesc {
    private final String deviceId;

    private final String deviceName;

    private final int deviceType;

    private final int[] capabilityBitmap;

    private final String reservedInfo;

    public DeviceDesc(String deviceId, String deviceName, int deviceType, int[] capabilityBitmap,
        String reservedInfo) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.capabilityBitmap = capabilityBitmap.clone();
        this.reservedInfo = reservedInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int[] getCapabilityBitmap() {
        return capabilityBitmap.clone();
    }

    public int getCapabilityBitmapNum() {
        return capabilityBitmap.length;
    }

    public String getReservedInfo() {
        return reservedInfo;
    }
}
