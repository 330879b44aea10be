/*
 * Snapshot of a device status with its support code and optional ink and battery details. Equality
 * and hashing use only status and supportCode, so snapshots that differ only in ink or battery
 * data are equal. The two-argument constructor leaves both detail fields null.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import java.util.Objects;

public final class CanonPrinterStatus {

    public static final String ERROR_LIBRARY = "ERROR_LIBRARY";

    public final CanonPrintDevice$DeviceStatus status;
    /**
     * Both constructors overwrite the empty default, possibly with null, which equals and hashCode
     * accept. The field is mutable, so changing it after the object is stored in a hash set
     * changes its hash.
     */
    public String supportCode = "";

    public final CanonPrinterInkInfo[] inkInfos;
    public final CanonPrinterBatteryInfo batteryInfo;

    public CanonPrinterStatus(CanonPrintDevice$DeviceStatus status, String supportCode) {
        this.status = status;
        this.supportCode = supportCode;
        this.inkInfos = null;
        this.batteryInfo = null;
    }

    public CanonPrinterStatus(CanonPrintDevice$DeviceStatus status, String supportCode, CanonPrinterInkInfo[] inkinfos, CanonPrinterBatteryInfo batteryInfo) {
        this.status = status;
        this.supportCode = supportCode;
        this.inkInfos = inkinfos;
        this.batteryInfo = batteryInfo;
    }

    public final CanonPrinterInkInfo[] getInkInfos() {
        return inkInfos;
    }

    public final CanonPrinterBatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    public final String getSupportCode() {
        return supportCode;
    }

    public final CanonPrintDevice$DeviceStatus getStatus() {
        return status;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(status, supportCode);
    }

    @Override
    public final boolean equals(Object other) {
        boolean ret = false;
        if (other instanceof CanonPrinterStatus) {
            CanonPrinterStatus otherStatus = (CanonPrinterStatus) other;
            if ((otherStatus.status == this.status) &&
                    Objects.equals(otherStatus.supportCode, this.supportCode)) {
                ret = true;
            }
        }
        return ret;
    }
}
