/*
 * Rope device information, built with rope data type 6 and holding five text fields: hardware and
 * software versions, manufacturer, model and serial number. Each setter hands its string to
 * putValue under a key spelled like the setter's name.
 */
package com.hihonor.hwddmp.fitness.rope.datastruct;

/**
 * Rope device information.
 */
public class DeviceInformation extends BaseRopeData {
    private static final int TYPE_DEVICE_INFORMATION = 6;

    public DeviceInformation() {
        super(TYPE_DEVICE_INFORMATION);
    }

    public void setHardwareVersion(String hardwareVersion) {
        putValue("hardwareVersion", hardwareVersion);
    }

    public void setManufacturerString(String manufacturerString) {
        putValue("manufacturerString", manufacturerString);
    }

    public void setModelString(String modelString) {
        putValue("modelString", modelString);
    }

    public void setSerialNumber(String serialNumber) {
        putValue("serialNumber", serialNumber);
    }

    public void setSoftwareVersion(String softwareVersion) {
        putValue("softwareVersion", softwareVersion);
    }
}
