package com.hihonor.hwddmp.health.data;

/**
 * HealthDeviceInfo class
 */
public class HealthDeviceInfo {
    /**
     * device name
     */
    private String deviceName;

    /**
     * device address
     */
    private String address;

    /**
     * unique id of device
     */
    private String uniqueId;

    /**
     * product id
     */
    private String productId;

    /**
     * constructor of HealthDeviceInfo
     *
     * @param deviceName device name
     * @param address    address
     * @param uniqueId   unique id
     * @param productId  product id
     */
    public HealthDeviceInfo(String deviceName, String address, String uniqueId, String productId) {
        // All four arguments are Strings, so passing them in another order compiles but swaps the
        // fields. No argument is checked.
        this.deviceName = deviceName;
        this.address = address;
        this.uniqueId = uniqueId;
        this.productId = productId;
    }

    /**
     * empty constructor of HealthDeviceInfo
     */
    public HealthDeviceInfo() {
    }

    /**
     * getter of address
     *
     * @return address address
     */
    public String getAddress() {
        // This class is a plain holder and is not Parcelable. After the no-argument constructor,
        // every getter returns null until its setter runs.
        return this.address;
    }

    /**
     * getter of device name
     *
     * @return device name
     */
    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * getter of product id
     *
     * @return product id
     */
    public String getProductId() {
        return this.productId;
    }

    /**
     * getter of unique id
     *
     * @return unique id
     */
    public String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * setter of address
     *
     * @param address address
     */
    public void setAddress(String address) {
        // Setters store the value as given, so null or empty strings are kept.
        this.address = address;
    }

    /**
     * setter of deviceName
     *
     * @param deviceName deviceName
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * setter of productId
     *
     * @param productId productId
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * setter of uniqueId
     *
     * @param uniqueId uniqueId
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
