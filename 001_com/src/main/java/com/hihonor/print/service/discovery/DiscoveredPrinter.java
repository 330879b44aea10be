package com.hihonor.print.service.discovery;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.HnPrintService;

import java.util.Objects;

/**
 * A printer that a discovery found: the nearby device info and how it was found (type 0 mDNS,
 * 1 printer plug-in, 2 not configured, 3 needs network set-up, 4 shared, 5 link SDK).
 */
public class DiscoveredPrinter {
    private final DeviceInfo mDeviceInfo;
    private final int mType;

    public DiscoveredPrinter(DeviceInfo deviceInfo, int type) {
        mDeviceInfo = deviceInfo;
        mType = type;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public int getType() {
        return mType;
    }

    /**
     * The node id of the device (its id hash), also the local id of its printer id.
     *
     * @return the device id
     */
    public String getDeviceId() {
        return mDeviceInfo.getDevIdHash();
    }

    public String getHost() {
        return mDeviceInfo.getHostName();
    }

    /**
     * The printer id the print service gives this printer.
     *
     * @param printService the print service
     * @return the printer id
     */
    public PrinterId getId(HnPrintService printService) {
        return printService.generatePrinterId(getDeviceId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DiscoveredPrinter)) {
            return false;
        }
        DiscoveredPrinter other = (DiscoveredPrinter) obj;
        return mType == other.mType && Objects.equals(getDeviceId(), other.getDeviceId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDeviceId(), mType);
    }

    @Override
    public String toString() {
        return "DiscoveredPrinter{name=" + mDeviceInfo.getDeviceName() + ", type=" + mType + "}";
    }
}
