/*
 * Holds the identity of one device (name, address, unique id and product id) as a mutable bean
 * passed into the controller's calls. With the no-arg constructor every field starts null until a
 * setter fills it.
 */
package com.hihonor.hwddmp.control.api;

public class DeviceInfo {
    private String deviceName; //设备名称

    private String address; //设备地址

    private String uniqueId; //设备唯一标识

    private String productId;

    public DeviceInfo() {
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getProductId() {
        return productId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Arguments run name, address, unique id, product id; all are strings, so swapping two still
     * compiles.
     */
    public DeviceInfo(String deviceName, String address, String uniqueId, String productId) {
        this.deviceName = deviceName;
        this.address = address;
        this.uniqueId = uniqueId;
        this.productId = productId;
    }
}
