package com.hihonor.hwddmp.fitness.bas.dataparser;

import com.hihonor.hwddmp.fitness.bas.datastruct.BasData;
import com.hihonor.hwddmp.fitness.common.FitnessGattDataParser;

/**
 * Parses the Battery Service's battery level (one byte, percent).
 */
public class BasDataParser extends FitnessGattDataParser {
    private final BasData mBasData = new BasData();

    /**
     * @param data the battery level characteristic's value
     * @return the battery data, or null when there is no value
     */
    public BasData parseBatteryLevelData(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        mBasData.clearData();
        mBasData.setBatteryLevel(getIntValue(data, INT_FROM_BYTE, 0));
        return mBasData;
    }
}
