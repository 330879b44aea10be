/*
 * Rope battery status, built with rope data type 2 and holding one integer under the key
 * butteryStatus.
 */
package com.hihonor.hwddmp.fitness.rope.datastruct;

/**
 * Rope battery status.
 */
public class BatteryStatus extends BaseRopeData {
    private static final int TYPE_BATTERY_STATUS = 2;

    public BatteryStatus() {
        super(TYPE_BATTERY_STATUS);
    }

    public void setButteryStatus(int butteryStatus) {
        putValue("butteryStatus", butteryStatus);
    }
}
