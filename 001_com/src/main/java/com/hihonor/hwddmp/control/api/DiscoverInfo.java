/*
 * Carries one device that a controller reports through ConfigCallback.onDeviceFound; a plain
 * mutable holder whose fields stay null until they are set.
 */
package com.hihonor.hwddmp.control.api;

/**
 * A device a controller found: name, id hash and address.
 */
public class DiscoverInfo {
    private String deviceName;

    private String devIdHash;

    private String address;

    public DiscoverInfo() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevIdHash() {
        return devIdHash;
    }

    public void setDevIdHash(String devIdHash) {
        this.devIdHash = devIdHash;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Leaves address out, so a logged DiscoverInfo shows only the name and id hash.
     */
    @Override
    public String toString() {
        return "DiscoverInfo{deviceName='" + deviceName + "', devIdHash='" + devIdHash + "'}";
    }
}
