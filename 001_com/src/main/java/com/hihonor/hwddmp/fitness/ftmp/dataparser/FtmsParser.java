/*
 * Decodes raw byte payloads from fitness-machine GATT characteristics into reusable result
 * objects: supported value ranges, the machine feature words, training status, machine status
 * notifications, control-point responses, and the flag-driven data records of treadmills, rowers
 * and indoor bikes. Each public parse method clears one long-lived field object, fills it from
 * byte offsets through the inherited getIntValue, and returns that same object, so a later call
 * overwrites what an earlier caller received. The data-record path first reads a 16-bit flag word.
 * It then runs a chain of private helpers in a fixed order; each takes the current offset, reads
 * only the fields its flag bits announce and returns the advanced offset to the next helper.
 */
package com.hihonor.hwddmp.fitness.ftmp.dataparser;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import com.hihonor.hwddmp.fitness.common.FitnessGattDataParser;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.FitnessMachineFeature;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.FtmpData;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.MachineControlPointResponse;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.MachineStatus;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.SupportDataRange;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.TrainingStatus;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Locale;

/**
 * ftms数据解析类
 */
public class FtmsParser extends FitnessGattDataParser {
    private static final String TAG = "FtmsParser";

    /**
     * Single record shared by all three data-record parsers. parseFtmpData clears it and every
     * helper writes into it, so parseFtmpData and getFtmpData always hand out this one instance.
     * It is protected so subclasses can reach it.
     */
    protected final FtmpData mFtmpData = new FtmpData();

    /**
     * Filled only by parseMachineStatusCharacteristic and exposed by getMachineStatus.
     */
    private final MachineStatus mMachineStatus = new MachineStatus();

    /**
     * Shared by all five parseSupport...Range methods. Each calls clearData on it, sets only its
     * own three values and returns it, so the result of one range parse is reused by the next.
     */
    private final SupportDataRange mSupportDataRange = new SupportDataRange();

    /**
     * Filled by parseTrainingStatusCharacteristic and exposed by getTrainingStatus.
     */
    private final TrainingStatus mTrainingStatus = new TrainingStatus();

    /**
     * Filled by parseFitnessMachineFeatureCharacteristic.
     */
    private final FitnessMachineFeature mFitnessMachineFeature = new FitnessMachineFeature();

    /**
     * Holds the last decoded control-point response; parseMachineControlPointIndication returns it
     * unchanged when given null.
     */
    private final MachineControlPointResponse mMachineControlPointResponse = new MachineControlPointResponse();

    /**
     * Fixed byte positions used by the range parsers; the flag-driven record parsers track their
     * own running offset instead.
     */
    protected static final int OFFSET_0 = 0;

    protected static final int OFFSET_1 = 1;

    protected static final int OFFSET_2 = 2;

    protected static final int OFFSET_3 = 3;

    protected static final int OFFSET_4 = 4;

    /**
     * Reads three unsigned 16-bit values from a six-byte layout: minimum at 0, maximum at 2 and
     * minimum increment at 4. On null input nothing is cleared, and the object keeps whatever the
     * last range parse left in it.
     */
    public SupportDataRange parseSupportSpeedRange(byte[] data) {
        if (data != null) {
            mSupportDataRange.clearData();

            // Minimum speed
            int minSpeed = getIntValue(data, FORMAT_UINT16, OFFSET_0);

            // Maximum speed
            int maxSpeed = getIntValue(data, FORMAT_UINT16, OFFSET_2);

            // Minimum Increment
            int minIncrementSpeed = getIntValue(data, FORMAT_UINT16, OFFSET_4);

            mSupportDataRange.setMinSpeed(minSpeed);
            mSupportDataRange.setMaxSpeed(maxSpeed);
            mSupportDataRange.setMinIncrementSpeed(minIncrementSpeed);

        }
        return mSupportDataRange;
    }

    /**
     * Same six-byte layout as the speed range, but minimum and maximum are read as signed, so a
     * negative lower bound survives. The increment stays unsigned.
     */
    public SupportDataRange parseSupportInclinationRange(byte[] data) {
        if (data != null) {
            mSupportDataRange.clearData();

            // Minimum inclination
            int minInclination = getIntValue(data, FORMAT_SINT16, OFFSET_0);

            // Maximum inclination
            int maxInclination = getIntValue(data, FORMAT_SINT16, OFFSET_2);

            // Minimum Increment
            int minIncrementInclination = getIntValue(data, FORMAT_UINT16, OFFSET_4);

            mSupportDataRange.setMinInclination(minInclination);
            mSupportDataRange.setMaxInclination(maxInclination);
            mSupportDataRange.setMinIncreInclination(minIncrementInclination);

        }
        return mSupportDataRange;
    }

    /**
     * Signed minimum and maximum at 0 and 2 and an unsigned increment at 4, matching the
     * inclination layout.
     */
    public SupportDataRange parseSupportResistanceLevelRange(byte[] data) {
        if (data != null) {
            mSupportDataRange.clearData();

            // Minimum resistance level
            int minLevel = getIntValue(data, FORMAT_SINT16, OFFSET_0);

            // Maximum resistance level
            int maxLevel = getIntValue(data, FORMAT_SINT16, OFFSET_2);

            // Minimum Increment
            int minIncrementLevel = getIntValue(data, FORMAT_UINT16, OFFSET_4);

            mSupportDataRange.setMinLevel(minLevel);
            mSupportDataRange.setMaxLevel(maxLevel);
            mSupportDataRange.setMinIncrementLevel(minIncrementLevel);

        }
        return mSupportDataRange;
    }

    /**
     * Heart-rate bounds use one unsigned byte each, so this layout is three bytes long: minimum at
     * 0, maximum at 1, increment at 2. Each value lies in 0 to 255.
     */
    public SupportDataRange parseSupportHeartRateRange(byte[] data) {
        if (data != null) {
            mSupportDataRange.clearData();

            // Minimum heart rate
            int minHeart = getIntValue(data, FORMAT_UINT8, OFFSET_0);

            // Maximum heart rate
            int maxHeart = getIntValue(data, FORMAT_UINT8, OFFSET_1);

            // Minimum Increment
            int minIncreHeart = getIntValue(data, FORMAT_UINT8, OFFSET_2);

            mSupportDataRange.setMinHeartRate(minHeart);
            mSupportDataRange.setMaxHeartRate(maxHeart);
            mSupportDataRange.setMinIncrementHeartRate(minIncreHeart);

        }
        return mSupportDataRange;
    }

    /**
     * Power bounds follow the same signed min/max, unsigned increment layout at offsets 0, 2 and
     * 4.
     */
    public SupportDataRange parseSupportPowerRange(byte[] data) {
        if (data != null) {
            mSupportDataRange.clearData();

            // Minimum power
            int minPower = getIntValue(data, FORMAT_SINT16, OFFSET_0);

            // Maximum power
            int maxPower = getIntValue(data, FORMAT_SINT16, OFFSET_2);

            // Minimum Increment
            int minIncrePower = getIntValue(data, FORMAT_UINT16, OFFSET_4);

            mSupportDataRange.setMinPower(minPower);
            mSupportDataRange.setMaxPower(maxPower);
            mSupportDataRange.setMinIncrementPower(minIncrePower);

        }
        return mSupportDataRange;
    }

    /**
     * Flag 0x80 gates a five-byte group: total energy (2 bytes), energy per hour (2) and energy
     * per minute (1). When the bit is clear the offset is passed back unchanged, so the next
     * helper reads from the same place. Example: entering at 11 with the bit set returns 16.
     */
    private int parseTotalEnergyOfTreadmill(byte[] data, int position, int flags) {
        if (data != null && (flags & 0x80) != 0) {
            int offset = position;
            // total energy
            int totalEnergy = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setTotalEnergy(totalEnergy);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, totalEnergy");

            // energy per hour
            int energyPerHour = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setEnergyPerHour(energyPerHour);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, energyPerHour");

            // energy per min
            int energyPerMin = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setEnergyPerMin(energyPerMin);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, energyPerMin");
            return offset;
        }
        return position;
    }

    /**
     * Bits 0x100 and 0x200 each add one unsigned byte, so this helper advances the offset by 0, 1
     * or 2. Heart rate, when present, always comes before the metabolic equivalent.
     */
    private int parseHeartAndMetabolicOfTreadmill(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // heart rate
        if ((flags & 0x100) != 0) {
            int heartRate = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setHeartRate(heartRate);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, heartRate");
        }

        // metabolic equivalent
        if ((flags & 0x200) != 0) {
            int metabolic = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setMetabolicEquivalent(metabolic);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, metabolic");
        }
        return offset;
    }

    /**
     * Elapsed time (bit 0x400) and remaining time (bit 0x800) are independent unsigned 16-bit
     * fields read in that order, so the offset grows by 0, 2 or 4.
     */
    private int parseTimeOfTreadmill(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // elapsed time
        if ((flags & 0x400) != 0) {
            int elapsedTime = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setElapsedTime(elapsedTime);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, elapsedTime");
        }

        // remaining_time
        if ((flags & 0x800) != 0) {
            int remainTime = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setRemainingTime(remainTime);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, remainTime");
        }
        return offset;
    }

    /**
     * Bit 0x1000 announces force on belt and power output together as four bytes; both are read or
     * neither is.
     */
    private int parsePowerAndBeltOfTreadmill(byte[] data, int position, int flags) {
        if (data != null && (flags & 0x1000) != 0) {
            int offset = position;
            // force_on_belt
            int forceOnBelt = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setForceOnBelt(forceOnBelt);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, forceOnBelt");

            // power_output
            int powerOutput = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setPowerOutPut(powerOutput);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, powerOutput");
            return offset;
        }
        return position;
    }

    /**
     * Treadmill pace fields are single unsigned bytes here: instantaneous pace under bit 0x20,
     * then average pace under 0x40. The rower reads its pace fields as 16-bit values instead.
     */
    private int parsePaceOfTreadmill(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }

        int offset = position;
        // instantaneous pace
        if ((flags & 0x20) != 0) {
            int instantPace = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setInstantaneousPace(instantPace);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, instantPace");
        }

        // average pace
        if ((flags & 0x40) != 0) {
            int averagePace = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setAveragePace(averagePace);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, averagePace");
        }
        return offset;
    }

    /**
     * First helper after the flag word, so position is normally 2. Speed and average speed take
     * two bytes each, and total distance takes three.
     */
    private int parseSpeedAndDistanceOfTreadmill(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // instantaneous speed
        if ((flags & 0x0001) == 0) {
            int instantSpeed = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setInstantaneousSpeed(instantSpeed);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, instantSpeed");
        }

        // average speed
        if ((flags & 0x0002) != 0) {
            int averageSpeed = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setAverageSpeed(averageSpeed);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, averageSpeed");
        }

        // total distance, 3 bytes
        if ((flags & 0x0004) != 0) {
            // The two-argument getIntValue is the three-byte read used for distance fields, which
            // is why the offset moves by 3 rather than 2.
            int totalDistance = getIntValue(data, offset);
            offset = offset + 3;
            mFtmpData.setTotalDistance(totalDistance);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, totalDistance");
        }
        return offset;
    }

    /**
     * Bit 0x10 announces positive and negative elevation gain as a pair of unsigned 16-bit values,
     * four bytes together.
     */
    private int parseElevationGainOfTreadmill(byte[] data, int position, int flags) {
        if (data != null && (flags & 0x0010) != 0) {
            int offset = position;
            // positive elevation
            int positiveGain = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setPositiveElevationGain(positiveGain);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, positiveGain");

            // negative elevation;
            int negativeGain = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setNegativeElevationGain(negativeGain);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, negativeGain");
            return offset;
        }
        return position;
    }

    /**
     * Flag 0x0008 gates inclination and ramp angle setting together, four bytes in all. Both are
     * read here as signed 16-bit values.
     */
    private int parseInclinationOfTreadmill(byte[] data, int position, int flags) {
        // With bit 0x8 clear the position is handed back untouched, so the elevation helper reads
        // at the same spot.
        if (data != null && (flags & 0x0008) != 0) {
            int offset = position;

            // inclination
            int inclination = getIntValue(data, FORMAT_SINT16, offset);
            offset = offset + 2;
            mFtmpData.setInclination(inclination);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, inclination");

            // ramp angle setting
            int rampSetting = getIntValue(data, FORMAT_SINT16, offset);
            offset = offset + 2;
            mFtmpData.setRampAngleSetting(rampSetting);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, rampSetting");
            return offset;
        }
        return position;
    }

    /**
     * Reads the flag word at 0 and walks the helpers in ascending bit order, because each optional
     * field's position depends on every field announced before it; reordering the calls would
     * shift later reads onto the wrong bytes. Example: flags 0x000C reads speed at 2 (bit 0 clear)
     * and distance at 4 to 6, then inclination at 7 and ramp angle at 9, leaving offset 11 for the
     * rest.
     */
    private FtmpData parseTreadmillDataCharacteristic(byte[] data) {
        // get flags
        int flags = getIntValue(data, FORMAT_UINT16, OFFSET_0);
        mFtmpData.setFlags(flags);
        LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, intFlags:" + flags);

        // Start reading just past the two flag bytes.
        int offset = 2;

        // get instantaneous speed/average speed/total distance
        offset = parseSpeedAndDistanceOfTreadmill(data, offset, flags);

        // get Inclination and Ramp Angle Setting
        offset = parseInclinationOfTreadmill(data, offset, flags);

        // get positive elevation / negative elevation
        offset = parseElevationGainOfTreadmill(data, offset, flags);

        // get instantaneous pace/average pace
        offset = parsePaceOfTreadmill(data, offset, flags);

        // get total energy/energy per hour/energy per minute
        offset = parseTotalEnergyOfTreadmill(data, offset, flags);

        // get Instantaneous Heart Rate
        offset = parseHeartAndMetabolicOfTreadmill(data, offset, flags);

        // get Elapsed Time and Remaining Time
        offset = parseTimeOfTreadmill(data, offset, flags);

        // get Force on Belt and Power Output
        offset = parsePowerAndBeltOfTreadmill(data, offset, flags);

        // get Total Steps
        parseTotalStepOfTreadmill(data, offset, flags);
        return mFtmpData;
    }

    /**
     * Total steps is the last treadmill field. It is gated by bit 0x2000 and read with the same
     * two-argument getIntValue used for three-byte fields. Nothing follows it, so no offset is
     * returned.
     */
    private void parseTotalStepOfTreadmill(byte[] data, int position, int flags) {
        if (data != null && (flags & 0x2000) != 0) {
            // total steps
            int step = getIntValue(data, position);
            LogUtil.d(TAG, "ParseTreadmillDataCharacteristic, totalStep");
            mFtmpData.setTotalStep(step);
        }
    }

    /**
     * Indoor-bike bits 0 to 3. Speed uses the same inverted bit-0 test as the treadmill. Average
     * speed, instantaneous cadence and average cadence, two bytes each, follow only when their
     * bits are set.
     */
    private int parseSpeedAndCadenceOfIndoorBike(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // instantaneous speed
        if ((flags & 0x0001) == 0) {
            int instantSpeed = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setInstantaneousSpeed(instantSpeed);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Instantaneous_Speed");
        }

        // average speed
        if ((flags & 0x0002) != 0) {
            int averageSpeed = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setAverageSpeed(averageSpeed);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Average_Speed");
        }

        // instantaneous cadence
        if ((flags & 0x0004) != 0) {
            int instantCadence = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setInstantaneousCadence(instantCadence);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Instantaneous_Cadence");
        }

        // average cadence
        if ((flags & 0x0008) != 0) {
            int averageCadence = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setAverageCadence(averageCadence);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Average_Cadence");
            return offset;
        }
        return offset;
    }

    /**
     * Bit 0x10 adds a three-byte total distance and bit 0x20 a two-byte resistance level, so the
     * offset advances by 0, 2, 3 or 5.
     */
    private int parseDistanceAndResistanceOfIndoorBike(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // total distance, 3 bytes
        if ((flags & 0x0010) != 0) {
            int totalDistance = getIntValue(data, offset);
            offset = offset + 3;
            mFtmpData.setTotalDistance(totalDistance);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, totalDistance");
        }

        // resistance level
        if ((flags & 0x0020) == 0) {
            return offset;
        }
        int resistance = getIntValue(data, FORMAT_UINT16, offset);
        offset = offset + 2;
        mFtmpData.setResistanceLevel(resistance);
        LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Resistance_Level");
        return offset;
    }

    /**
     * Instantaneous power (0x40) comes before average power (0x80); each takes two bytes.
     */
    private int parsePowerOfIndoorBike(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }

        int offset = position;
        // instantaneous power
        if ((flags & 0x0040) != 0) {
            int instantPower = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setInstantaneousPower(instantPower);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Instantaneous_Power");
        }

        // average power
        if ((flags & 0x0080) == 0) {
            return offset;
        }
        int averagePower = getIntValue(data, FORMAT_UINT16, offset);
        offset = offset + 2;
        mFtmpData.setAveragePower(averagePower);
        LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Average_Power");
        return offset;
    }

    /**
     * Same five-byte energy group as on the treadmill, but here it is gated by bit 0x100 instead
     * of 0x80, since the bike's earlier fields occupy different bits.
     */
    private int parseEnergyOfIndoorBike(byte[] data, int position, int flags) {
        if (data != null && (flags & 0x0100) != 0) {
            int offset = position;
            // total energy
            int totalEnergy = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setTotalEnergy(totalEnergy);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Total_Energy");

            // energy per hour
            int energyPerHour = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setEnergyPerHour(energyPerHour);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Energy_Per_Hour");

            // energy per min
            int energyPerMin = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setEnergyPerMin(energyPerMin);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Energy_Per_Minute");
            return offset;
        }
        return position;
    }

    /**
     * Bike heart rate and metabolic equivalent sit one bit higher than on the treadmill, at 0x200
     * and 0x400, and take one byte each.
     */
    private int parseHeartAndMetabolicOfIndoorBike(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // heart rate
        if ((flags & 0x0200) != 0) {
            int heartRate = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setHeartRate(heartRate);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Heart_Rate");
        }

        // metabolic equivalent
        if ((flags & 0x0400) == 0) {
            return offset;
        }
        int metabolicEqu = getIntValue(data, FORMAT_UINT8, offset);
        offset = offset + 1;
        mFtmpData.setMetabolicEquivalent(metabolicEqu);
        LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Metabolic_Equivalent");
        return offset;
    }

    /**
     * Elapsed time under bit 0x800 and remaining time under 0x1000, two bytes each; this is the
     * last group the bike chain reads.
     */
    private int parseTimeOfIndoorBike(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;

        // elapsed time
        if ((flags & 0x0800) != 0) {
            int elapsedTime = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setElapsedTime(elapsedTime);
            LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Elapsed_Time");
        }

        // remaining_time
        if ((flags & 0x1000) == 0) {
            return offset;
        }
        int remainingTime = getIntValue(data, FORMAT_UINT16, offset);
        offset = offset + 2;
        mFtmpData.setRemainingTime(remainingTime);
        LogUtil.d(TAG, "IndoorBikeDataCharacteristic, Remaining_Time");
        return offset;
    }

    /**
     * Runs the bike helpers in bit order, each continuing from the offset the previous one
     * returned. Example: flags 0x0044 reads speed at 2, instantaneous cadence at 4 and
     * instantaneous power at 6, ending at 8. The final offset is not used further.
     */
    private FtmpData parseIndoorBikeDataCharacteristic(byte[] data) {
        // get flags
        int flags = getIntValue(data, FORMAT_UINT16, OFFSET_0);
        mFtmpData.setFlags(flags);
        LogUtil.d(TAG, "IndoorBikeDataCharacteristic, intFlags:" + flags);

        // Start reading just past the two flag bytes.
        int offset = 2;
        // get instantaneous speed
        offset = parseSpeedAndCadenceOfIndoorBike(data, offset, flags);

        // get total distance, resistance level
        offset = parseDistanceAndResistanceOfIndoorBike(data, offset, flags);
        // get instantaneous power and average power
        offset = parsePowerOfIndoorBike(data, offset, flags);
        // get total energy, energy per hour and energy per minute
        offset = parseEnergyOfIndoorBike(data, offset, flags);
        // get heart rate and metabolic equivalent
        offset = parseHeartAndMetabolicOfIndoorBike(data, offset, flags);
        // get elapsed time and remaining time
        offset = parseTimeOfIndoorBike(data, offset, flags);
        return mFtmpData;
    }

    /**
     * Rower stroke fields. When bit 0 is clear, stroke rate (1 byte) and stroke count (2 bytes)
     * are present as a three-byte unit, inverted like the speed bit of the other machines. Bit 0x2
     * adds a one-byte average stroke rate.
     */
    private int parseStrokeOfRower(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // stroke rate and stroke count
        if ((flags & 0x0001) == 0) {
            // stroke rate
            int strokeRate = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setStrokeRate(strokeRate);
            LogUtil.d(TAG, "RowerDataCharacteristic, Stroke_Rate");

            // stroke count
            int strokeCount = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setStrokeCount(strokeCount);
            LogUtil.d(TAG, "RowerDataCharacteristic, Stroke_Count");
        }

        // average Stroke rate
        if ((flags & 0x0002) == 0) {
            return offset;
        }
        int averageStrokeRate = getIntValue(data, FORMAT_UINT8, offset);
        offset = offset + 1;
        mFtmpData.setAverageStrokeRate(averageStrokeRate);
        LogUtil.d(TAG, "RowerDataCharacteristic, Average_Stroke_Rate");
        return offset;
    }

    /**
     * A three-byte total distance under 0x4, then instantaneous and average pace as unsigned
     * 16-bit values under 0x8 and 0x10.
     */
    private int parseDistanceAndPaceOfRower(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // total distance, 3 bytes
        if ((flags & 0x0004) != 0) {
            int totalDistance = getIntValue(data, offset);
            offset = offset + 3;
            mFtmpData.setTotalDistance(totalDistance);
            LogUtil.d(TAG, "RowerDataCharacteristic, totalDistance");
        }

        // instantaneous pace
        if ((flags & 0x0008) != 0) {
            int instantPace = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setInstantaneousPace(instantPace);
            LogUtil.d(TAG, "RowerDataCharacteristic, Instantaneous_Pace");
        }

        // average pace
        if ((flags & 0x0010) == 0) {
            return offset;
        }
        int averagePace = getIntValue(data, FORMAT_UINT16, offset);
        offset = offset + 2;
        mFtmpData.setAveragePace(averagePace);
        LogUtil.d(TAG, "RowerDataCharacteristic, Average_Pace");
        return offset;
    }

    /**
     * Instantaneous power (0x20), the value stored as average power (0x40) and resistance level
     * (0x80), two bytes each, in that order.
     */
    private int parsePowerAndResistanceOfRower(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // instantaneous power
        if ((flags & 0x0020) != 0) {
            int instantPower = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setInstantaneousPower(instantPower);
            LogUtil.d(TAG, "RowerDataCharacteristic, Instantaneous_Power");
        }

        // average power
        if ((flags & 0x0040) != 0) {
            int averagePace = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setAveragePower(averagePace);
            LogUtil.d(TAG, "RowerDataCharacteristic, Average_Power");
        }

        // resistance level
        if ((flags & 0x0080) == 0) {
            return offset;
        }
        int resistance = getIntValue(data, FORMAT_UINT16, offset);
        offset = offset + 2;
        mFtmpData.setResistanceLevel(resistance);
        LogUtil.d(TAG, "RowerDataCharacteristic, Resistance_Level");
        return offset;
    }

    /**
     * Five-byte energy group gated by bit 0x100, laid out as on the bike: 2, 2, then 1 byte.
     */
    private int parseEnergyOfRower(byte[] data, int position, int flags) {
        if (data != null && (flags & 0x0100) != 0) {
            int offset = position;
            // total energy
            int totalEnergy = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setTotalEnergy(totalEnergy);
            LogUtil.d(TAG, "RowerDataCharacteristic, Total_Energy");

            // energy per hour
            int energyPerHour = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setEnergyPerHour(energyPerHour);
            LogUtil.d(TAG, "RowerDataCharacteristic, Energy_Per_Hour");

            // energy per min
            int energyPerMin = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setEnergyPerMin(energyPerMin);
            LogUtil.d(TAG, "RowerDataCharacteristic, Energy_Per_Minute");
            return offset;
        }
        return position;
    }

    /**
     * Elapsed time under 0x800 and remaining time under 0x1000. The rower chain calls this after
     * the heart-rate helper, which keeps the bit order.
     */
    private int parseTimeOfRower(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // elapsed time
        if ((flags & 0x0800) != 0) {
            int elapsedTime = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setElapsedTime(elapsedTime);
            LogUtil.d(TAG, "RowerDataCharacteristic, Elapsed_Time");
        }

        // remaining_time
        if ((flags & 0x1000) == 0) {
            return offset;
        }
        int remainingTime = getIntValue(data, FORMAT_UINT16, offset);
        offset = offset + 2;
        mFtmpData.setRemainingTime(remainingTime);
        LogUtil.d(TAG, "RowerDataCharacteristic, Remaining_Time");
        return offset;
    }

    /**
     * Heart rate (0x200) and metabolic equivalent (0x400), one byte each.
     */
    private int parseHeartAndMetabolicOfRower(byte[] data, int position, int flags) {
        if (data == null) {
            return position;
        }
        int offset = position;
        // heart rate
        if ((flags & 0x0200) != 0) {
            int heartRate = getIntValue(data, FORMAT_UINT8, offset);
            offset = offset + 1;
            mFtmpData.setHeartRate(heartRate);
            LogUtil.d(TAG, "RowerDataCharacteristic, Heart_Rate");
        }

        // metabolic equivalent
        if ((flags & 0x0400) == 0) {
            return offset;
        }
        int metabolicEqu = getIntValue(data, FORMAT_UINT8, offset);
        offset = offset + 1;
        mFtmpData.setMetabolicEquivalent(metabolicEqu);
        LogUtil.d(TAG, "RowerDataCharacteristic, Metabolic_Equivalent");
        return offset;
    }

    /**
     * Bit 0x2000 announces a fixed ten-byte block of five unsigned 16-bit values: weight, stroke
     * count for strength mode, total action groups, actions per group and action frequency. All
     * five are read or none are, and the block is the last group in the rower record.
     */
    private int parseReservedDataOfRower(byte[] data, int position, int flags) {
        if (data != null && (flags & 0x2000) != 0) {
            int offset = position;
            int weight = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setWeight(weight);

            // strokeCountForStrength
            int strokeCountForStrength = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setStrokeCountForStrengthModel(strokeCountForStrength);

            // totalActionGroups
            int totalActionGroups = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setTotalActionGroups(totalActionGroups);

            // numberOfActionsPerGroup
            int numberOfActionsPerGroup = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setNumberOfActionsPerGroup(numberOfActionsPerGroup);

            // frequencyOfAction
            int frequencyOfAction = getIntValue(data, FORMAT_UINT16, offset);
            offset = offset + 2;
            mFtmpData.setFrequencyOfAction(frequencyOfAction);
            LogUtil.d(TAG,
                "RowerDataCharacteristic, weight, strokeCountForStrength, totalActionGroups, numberOfActionsPerGroup, frequencyOfAction");
            return offset;
        }
        return position;
    }

    /**
     * Reads the flag word at 0, then stroke, distance and pace, power and resistance, energy,
     * heart rate, time and the final block. Each helper consumes only the bytes its bits announce.
     * The helpers must run in this order, because every field's offset is the sum of the lengths
     * of the present fields before it.
     */
    private FtmpData parseRowerDataCharacteristic(byte[] data) {
        // get flags
        int flags = getIntValue(data, FORMAT_UINT16, OFFSET_0);
        mFtmpData.setFlags(flags);
        LogUtil.d(TAG, "RowDataCharacteristic, intFlags:" + flags);

        int offset = 2;
        // get stroke rate and stroke count
        offset = parseStrokeOfRower(data, offset, flags);

        // get total distance and instantaneous pace and average pace
        offset = parseDistanceAndPaceOfRower(data, offset, flags);

        // get instantaneous power and average power and resistance level
        offset = parsePowerAndResistanceOfRower(data, offset, flags);

        // get total Energy energy per hour and energy per minute
        offset = parseEnergyOfRower(data, offset, flags);

        // get heart rate and metabolic equivalent
        offset = parseHeartAndMetabolicOfRower(data, offset, flags);

        // get elapsed time and remaining time
        offset = parseTimeOfRower(data, offset, flags);

        // get reserved field
        offset = parseReservedDataOfRower(data, offset, flags);
        return mFtmpData;
    }

    /**
     * Reads two 32-bit feature words: machine features at byte 0 and target setting features at
     * byte 4, so eight bytes are read. Each is stored as a whole bit field, without being split
     * into flags here.
     */
    public FitnessMachineFeature parseFitnessMachineFeatureCharacteristic(byte[] data) {
        if (data != null) {
            mFitnessMachineFeature.clearData();

            // Fitness Machine Features Field
            int machineFeatureFlag = getIntValue(data, FORMAT_UINT32, 0);

            // Target Setting Features Field
            int targetFeatureFlag = getIntValue(data, FORMAT_UINT32, 4);
            LogUtil.d(TAG, "FitnessMachineFeatureCharacteristic: " + "machineFeatureFlag:" + machineFeatureFlag
                + ", targetFeatureFlag:" + targetFeatureFlag);
            mFitnessMachineFeature.setFitnessMachineFeature(machineFeatureFlag);
            mFitnessMachineFeature.setTargetSettingFeature(targetFeatureFlag);

        }

        return mFitnessMachineFeature;
    }

    public TrainingStatus parseTrainingStatusCharacteristic(byte[] data) {
        if (data != null) {
            mTrainingStatus.clearData();
            // Byte 0 is read only for the log line; only the status byte at 1 is stored, so the
            // payload needs at least two bytes.
            int result = getIntValue(data, FORMAT_UINT8, 0);
            int trainStatus = getIntValue(data, FORMAT_UINT8, 1);
            mTrainingStatus.setTrainingStatus(trainStatus);
            LogUtil.d(TAG, "ParseTrainingStatusCharacteristic: flags:" + result + ", trainStatus:" + trainStatus);
        }
        return mTrainingStatus;
    }

    /**
     * parse the data of a treadmill, rower or indoor bike data characteristic
     *
     * @param data the original data from broadcast
     * @param uuid the uuid of the characteristic
     * @return data, or null if the uuid is not supported
     */
    public FtmpData parseFtmpData(byte[] data, String uuid) {
        // Null input returns null before the shared record is touched.
        if (data == null) {
            return null;
        }
        // Cleared before the UUID check, so an unknown UUID still wipes the previous record even
        // though null is returned.
        mFtmpData.clearData();
        // parse Treadmill Data
        if ("00002ACD-0000-1000-8000-00805f9b34fb".toUpperCase(Locale.ENGLISH).equals(uuid)) {
            mFtmpData.setFitnessDataType(3);
            return parseTreadmillDataCharacteristic(data);
        }
        // parse Rower Data
        if ("00002AD1-0000-1000-8000-00805f9b34fb".toUpperCase(Locale.ENGLISH).equals(uuid)) {
            mFtmpData.setFitnessDataType(11);
            return parseRowerDataCharacteristic(data);
        }
        // parse Indoor Bike Data
        if ("00002AD2-0000-1000-8000-00805f9b34fb".toUpperCase(Locale.ENGLISH).equals(uuid)) {
            mFtmpData.setFitnessDataType(10);
            return parseIndoorBikeDataCharacteristic(data);
        }

        return null;
    }

    /**
     * parse the data of machine status
     *
     * @param data the original data from broadcast
     * @return data
     */
    public MachineStatus parseMachineStatusCharacteristic(byte[] data) {
        // Unlike the range parsers, null input here returns null rather than the shared object.
        if (data == null) {
            return null;
        }
        mMachineStatus.clearData();
        // The first byte is an opcode that decides how many following bytes form the parameter;
        // every parameter starts at byte 1.
        int opCode = getIntValue(data, FORMAT_UINT8, 0);
        mMachineStatus.setOpCode(opCode);
        LogUtil.d(TAG, "ParseMachineStatusCharacteristic: opCode");
        // Each case stores one value through setMachineStatusCharacteristic, with a width that
        // depends on the opcode. Opcodes 0x02, 0x07 and 0x09 use one unsigned byte, 0x06 a signed
        // 16-bit value and 0x0D three bytes; the rest use unsigned 16-bit. Example: opcode 0x06
        // followed by the two bytes of -10 stores -10.
        switch (opCode) {
            case 0x0002:
                int controlInformation = getIntValue(data, FORMAT_UINT8, 1);
                mMachineStatus.setMachineStatusCharacteristic(controlInformation);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: controlInformation");
                break;
            case 0x0005:
                int targetSpeed = getIntValue(data, FORMAT_UINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetSpeed);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetSpeed");
                break;
            case 0x0006:
                int targetInclination = getIntValue(data, FORMAT_SINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetInclination);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetInclination");
                break;
            case 0x0007:
                int targetResistance = getIntValue(data, FORMAT_UINT8, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetResistance);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetResistance");
                break;
            case 0x0008:
                int targetPower = getIntValue(data, FORMAT_UINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetPower);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetPower");
                break;
            case 0x0015:
                int targetCadence = getIntValue(data, FORMAT_UINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetCadence);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetCadence");
                break;
            case 0x0009:
                int targetHeartRateChange = getIntValue(data, FORMAT_UINT8, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetHeartRateChange);
                LogUtil.d(TAG, "parseMachineStatusCharacteristic:targetHeartRateChange");
                break;
            case 0x000A:
                int targetEnergy = getIntValue(data, FORMAT_UINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetEnergy);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetExpendedEnergy");
                break;
            case 0x000B:
                int targetSteps = getIntValue(data, FORMAT_UINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetSteps);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetSteps");
                break;
            case 0x000C:
                int targetStrides = getIntValue(data, FORMAT_UINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetStrides);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetStrides");
                break;
            case 0x000D:
                // target distance, 3 bytes
                int targetDistance = getIntValue(data, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetDistance);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetDistance");
                break;
            case 0x000E:
                int targetTrainingTime = getIntValue(data, FORMAT_UINT16, 1);
                mMachineStatus.setMachineStatusCharacteristic(targetTrainingTime);
                LogUtil.d(TAG, "ParseMachineStatusCharacteristic: targetTrainingTime");
                break;
            // An unknown opcode leaves only the opcode set on the cleared status object, which is
            // still returned.
            default:
                LogUtil.w(TAG, "ParseMachineStatusCharacteristic: unhandled op code");
                break;
        }
        return mMachineStatus;
    }

    /**
     * parse the data of machine control info
     *
     * @param data the original data from broadcast
     * @return data
     */
    public MachineControlPointResponse parseMachineControlPointIndication(byte[] data) {
        // On null the previous response is returned as it is, without clearing.
        if (data == null) {
            return mMachineControlPointResponse;
        }
        // A response is three bytes: the response opcode at 0, the request opcode it answers at 1
        // and the result code at 2.
        mMachineControlPointResponse.clearData();
        // Response Code
        int responseOpCode = getIntValue(data, FORMAT_UINT8, 0);
        mMachineControlPointResponse.setFmcpResponseOpCode(responseOpCode);

        // Request OpCode
        int requestOpCode = getIntValue(data, FORMAT_UINT8, 1);
        mMachineControlPointResponse.setFmcpRequestOpCode(requestOpCode);

        // result code
        int resultCode = getIntValue(data, FORMAT_UINT8, 2);
        mMachineControlPointResponse.setFmcpResultCode(resultCode);
        return mMachineControlPointResponse;
    }

    /**
     * These getters expose the same shared instances that the parse methods fill, so their
     * contents reflect the most recent parse of that kind.
     */
    public FtmpData getFtmpData() {
        return mFtmpData;
    }

    public MachineStatus getMachineStatus() {
        return mMachineStatus;
    }

    /**
     * Returns the range object as left by whichever of the five range parsers ran last.
     */
    public SupportDataRange getSupportDataRange() {
        return mSupportDataRange;
    }

    public TrainingStatus getTrainingStatus() {
        return mTrainingStatus;
    }
}
