/*
 * Holds a battery status array and level, both stored and returned as given; the array is shared,
 * not copied.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public class CanonPrinterBatteryInfo {

    public final int[] batteryStatus;
    public final int level;

    public CanonPrinterBatteryInfo(int[] batteryStatus, int level) {
        this.batteryStatus = batteryStatus;
        this.level = level;
    }

    public int[] getBatterystatus() {
        return batteryStatus;
    }

    public int getLevel() {
        return level;
    }
}
