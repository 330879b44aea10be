/*
 * Holds a device's name, IP and MAC addresses, serial number and four status flags. Each field
 * except the MAC address can only be read or cleared here; the MAC address alone has a setter.
 */
package unnamed;

public final class DeviceStatus2 {
    private String deviceName;
    private String ipAddress;
    /**
     * The four flags start false, and within this class only the clear methods write them, always
     * setting them to false.
     */
    private boolean paired;
    private boolean printing;
    private boolean ready;
    private boolean scanning;
    private String serialNumber;
    private String macAddress;

    public final String getDeviceName() {
        return this.deviceName;
    }

    public final String getIpAddress() {
        return this.ipAddress;
    }

    public final String getMacAddress() {
        return this.macAddress;
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    public final boolean isPaired() {
        return this.paired;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isPrinting() {
        return this.printing;
    }

    public final boolean isScanning() {
        return this.scanning;
    }

    /**
     * Each clear method resets its field to the default: false for booleans and null for strings,
     * never to any other value.
     */
    public final void clearPaired() {
        this.paired = false;
    }

    public final void clearReady() {
        this.ready = false;
    }

    public final void clearPrinting() {
        this.printing = false;
    }

    public final void clearScanning() {
        this.scanning = false;
    }

    public final void clearDeviceName() {
        this.deviceName = null;
    }

    public final void clearIpAddress() {
        this.ipAddress = null;
    }

    /**
     * This is the only field the class lets callers assign; null is accepted and stored unchanged.
     */
    public final void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public final void clearSerialNumber() {
        this.serialNumber = null;
    }
}
