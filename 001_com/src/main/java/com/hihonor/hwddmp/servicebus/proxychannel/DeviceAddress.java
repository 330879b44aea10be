/*
 * Describes one peer address for a given link type. Addresses are built only through the static
 * factories, each of which fixes the type and fills the fields that link needs: MAC for BR and
 * BLE, IP and port for STA and CoAP, SSID for soft AP, and nothing extra for MQTT. The type and
 * device id are final; the server and performance-mode flags can be set afterwards. Fields a
 * factory doesn't set stay null, and peerPort stays -1.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

/**
 * The address of a peer on one link type: BR, STA (Wi-Fi), BLE, soft AP, CoAP or MQTT.
 */
public class DeviceAddress {
    /**
     * The constructor is private and every factory passes one of these distinct constants, so
     * getType always returns one of them and callers can compare with ==.
     */
    public static final int TYPE_BR = 16777216;
    public static final int TYPE_STA = 33554432;
    public static final int TYPE_BLE = 67108864;
    public static final int TYPE_SOFT_AP = 100663296;
    public static final int TYPE_COAP = 117440512;
    public static final int TYPE_MQTT = 134217728;

    private final int type;
    private final String deviceId;
    private String peerIp;
    /**
     * -1 means no port; only the STA and CoAP factories set one.
     */
    private int peerPort = -1;
    private String peerMac;
    private String peerSsid;
    private boolean server;
    private boolean performanceMode;

    private DeviceAddress(int type, String deviceId) {
        this.type = type;
        this.deviceId = deviceId;
    }

    public static DeviceAddress createBrAddress(String mac, String deviceId) {
        DeviceAddress address = new DeviceAddress(TYPE_BR, deviceId);
        address.peerMac = mac;
        return address;
    }

    public static DeviceAddress createBleAddress(String mac, String deviceId) {
        DeviceAddress address = new DeviceAddress(TYPE_BLE, deviceId);
        address.peerMac = mac;
        return address;
    }

    public static DeviceAddress createStaAddress(String ip, int port, String deviceId) {
        DeviceAddress address = new DeviceAddress(TYPE_STA, deviceId);
        address.peerIp = ip;
        address.peerPort = port;
        return address;
    }

    public static DeviceAddress createCoapAddress(String ip, int port, String deviceId) {
        DeviceAddress address = new DeviceAddress(TYPE_COAP, deviceId);
        address.peerIp = ip;
        address.peerPort = port;
        return address;
    }

    public static DeviceAddress createSoftApAddress(String ssid, String deviceId) {
        DeviceAddress address = new DeviceAddress(TYPE_SOFT_AP, deviceId);
        address.peerSsid = ssid;
        return address;
    }

    public static DeviceAddress createmqttAddress(String deviceId) {
        return new DeviceAddress(TYPE_MQTT, deviceId);
    }

    public int getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPeerIp() {
        return peerIp;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public String getPeerMac() {
        return peerMac;
    }

    public String getPeerSsid() {
        return peerSsid;
    }

    public boolean isServer() {
        return server;
    }

    /**
     * Marks this side as the one that accepted the link.
     */
    public void setServer() {
        // There is no way to clear the flag; once marked, an address stays server-side.
        this.server = true;
    }

    public boolean isPerformanceMode() {
        return performanceMode;
    }

    public void setPerformanceMode(boolean performanceMode) {
        this.performanceMode = performanceMode;
    }

    @Override
    public String toString() {
        // Only the type and server flag are printed; IP, MAC, SSID and device id are left out of
        // the string.
        return "DeviceAddress{type=" + type + ", server=" + server + "}";
    }
}
