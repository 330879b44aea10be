package com.hihonor.hwddmp.fitness.hrp.dataparser;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;
import com.hihonor.hwddmp.fitness.common.FitnessGattDataParser;
import com.hihonor.hwddmp.fitness.hrp.datastruct.HrpData;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;

import unnamed.TextBuilders;

/**
 * HRP data parser.
 */
public class HrpDataParser extends FitnessGattDataParser {
    private static final String TAG = "HrpDataParser";

    private static final int OFFSET_0 = 0;

    private static final int OFFSET_1 = 1;

    private static final int OFFSET_2 = 2;

    // sensor contact is not supported
    private static final int UNSUPPORTED_VALUE = -1;

    /**
     * One instance is reused for every parse. Each parse clears it and returns the same object, so
     * a caller holding an earlier result sees it overwritten by the next parse.
     */
    private final HrpData mHrpData;

    /**
     * Constructor.
     */
    public HrpDataParser() {
        mHrpData = new HrpData();
    }

    /**
     * Returns the index just past the heart rate field: offset + 1 for the uint8 form, offset + 2
     * for the uint16 form.
     */
    private int parseHeartRateMeasurement(byte[] data, int offset, int flags) {
        int index = offset;
        if (data != null) {
            // flag bit 0 selects the heart rate format: 17 is uint8, 18 is uint16
            if ((flags & 1) == 0) {
                int heartRate = getIntValue(data,
                        17, index);
                mHrpData.setHeartRate(heartRate);
                index += OFFSET_1;
            } else {
                int heartRate = getIntValue(data,
                        18, index);
                mHrpData.setHeartRate(heartRate);
                index += OFFSET_2;
            }
        }
        return index;
    }

    /**
     * The energy field is two bytes and is read only when flag bit 3 is set; otherwise the index
     * is returned unchanged.
     */
    private int parseEnergyExpended(byte[] data, int offset, int flags) {
        int index = offset;
        if (data != null) {
            // flag bit 3: energy expended present
            if ((flags & 8) != 0) {
                int energyExpended = getIntValue(data,
                        18, index);
                mHrpData.setTotalEnergy(energyExpended);
                index += OFFSET_2;
            }
        }
        return index;
    }

    private void parseRrInterval(byte[] data, int offset, int flags) {
        int index = offset;
        if (data != null) {
            // flag bit 4: RR intervals present
            if ((flags & 0x10) != 0) {
                ArrayList<Integer> rrInterval = new ArrayList<>();
                // Reads only while at least two bytes remain, so a trailing odd byte is ignored.
                // Example: a 6-byte packet with a uint8 rate and no energy field starts here at
                // index 2 and yields the intervals at bytes 2–3 and 4–5.
                while (index < data.length - OFFSET_1) {
                    int rrIntervalData = getIntValue(data,
                            18, index);
                    index += OFFSET_2;
                    rrInterval.add(rrIntervalData);
                }
                mHrpData.setRrInterval(rrInterval);
            }
        }
    }

    /**
     * HRPParser data.
     *
     * @param data data
     * @return AbstractFitnessData
     */
    public AbstractFitnessData parseBodySensorData(byte[] data) {
        if (data == null) {
            return null;
        }
        mHrpData.clearData();
        // Only the first byte is read as the location; any further bytes are ignored.
        int location = getIntValue(data,
                17, OFFSET_0);
        mHrpData.setLocation(location);
        return mHrpData;
    }

    /**
     * HRPParser data.
     *
     * @param data data
     * @return AbstractFitnessData
     */
    public AbstractFitnessData parseHrpData(byte[] data) {
        if (data == null) {
            return null;
        }
        int index = OFFSET_0;
        mHrpData.clearData();
        // get flags
        int flags = getIntValue(data,
                17, index);
        LogUtil.d(TAG, TextBuilders.concatInt("flags is:", flags));
        mHrpData.setFlags(flags);
        // get sensor contact
        if ((flags & 4) == 0) {
            mHrpData.setSensorContact(UNSUPPORTED_VALUE);
        } else {
            // Bit 1 is stored unshifted, so the value is 0 or 2 and never 1. For example, flags
            // 0x06 stores 2, and flags 0x02 stores -1 because bit 2 is clear.
            mHrpData.setSensorContact(flags
                    & 2);
        }
        // get heart rate
        index += OFFSET_1;
        // Fields follow the flags byte in a fixed order: heart rate, energy expended, then RR
        // intervals. Each step starts at the index the previous step returned, so this order must
        // not change.
        index = parseHeartRateMeasurement(data, index, flags);
        // get energy expended
        index = parseEnergyExpended(data, index, flags);
        // get RR interval
        parseRrInterval(data, index, flags);
        return mHrpData;
    }
}
