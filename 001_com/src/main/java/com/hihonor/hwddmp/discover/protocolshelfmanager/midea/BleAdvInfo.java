/*
 * Mutable holder for BLE advertisement details (product type, a nearby flag, a version, an RSSI
 * reference and a device name), with plain getters and setters and no validation.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.midea;

public class BleAdvInfo {
    private String mProductType;

    private boolean mIsNearby;

    /**
     * mVersion starts at 0 and mRssiReference at -127 until their setters are called; neither
     * constructor touches them.
     */
    private int mVersion = 0;

    private int mRssiReference = -127;

    private String mDeviceName;

    public BleAdvInfo() {
    }

    /**
     * Sets only the product type and nearby flag; the device name stays null until setDeviceName
     * is called.
     */
    public BleAdvInfo(String productType, boolean isNearby) {
        mProductType = productType;
        mIsNearby = isNearby;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getProductType() {
        return mProductType;
    }

    public int getRssiReference() {
        return mRssiReference;
    }

    public int getVersion() {
        return mVersion;
    }

    public boolean isNearby() {
        return mIsNearby;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public void setNearby(boolean nearby) {
        this.mIsNearby = nearby;
    }

    public void setProductType(String productType) {
        this.mProductType = productType;
    }

    public void setRssiReference(int rssiReference) {
        this.mRssiReference = rssiReference;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    @Override
    public String toString() {
        // Only productType is quoted; deviceName is printed bare, so an unset name shows as null.
        return "BleAdvInfo{"
                + "productType='" + mProductType + '\''
                + ", isNearby=" + mIsNearby
                + ", version=" + mVersion
                + ", rssiReference=" + mRssiReference
                + ", deviceName=" + mDeviceName + '}';
    }
}
