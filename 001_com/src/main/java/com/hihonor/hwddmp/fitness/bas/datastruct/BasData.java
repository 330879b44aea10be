package com.hihonor.hwddmp.fitness.bas.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * Battery service data: the battery level.
 */
public class BasData extends AbstractFitnessData {
    public void setBatteryLevel(int batteryLevel) {
        putValue("batteryLevel", batteryLevel);
    }
}
