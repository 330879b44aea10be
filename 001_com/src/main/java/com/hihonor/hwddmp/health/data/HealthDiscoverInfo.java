/*
 * Plain holder for a found device's name, id hash and address, each read and written through its
 * own accessor pair and null until set.
 */
package com.hihonor.hwddmp.health.data;

/**
 * A health device that a measure kit found: its name, id hash and address.
 */
public class HealthDiscoverInfo {
    private String deviceName;

    private String devIdHash;

    private String address;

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

    @Override
    public String toString() {
        // Only name and address appear in the text, so logging this object never prints the id
        // hash.
        return "HealthDiscoverInfo{deviceName=" + deviceName + ", address=" + address + "}";
    }
}
