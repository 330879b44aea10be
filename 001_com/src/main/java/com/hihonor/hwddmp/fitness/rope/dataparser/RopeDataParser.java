/*
 * Decodes notifications from a jump-rope device into data objects. parseRopeDataCharacteristic
 * reads a leading uint8 type byte and dispatches to a parser for live workout data, stored history
 * records, battery level or one of five device-information strings, each starting at offset 1.
 * Numeric fields are read with getIntValue in the Bluetooth GATT uint8/16/32 formats, and each
 * helper returns the offset just past what it consumed so calls can be chained. One mutable result
 * object is kept per kind and the same instance is returned on every call, so each parse
 * overwrites what earlier callers received.
 */
package com.hihonor.hwddmp.fitness.rope.dataparser;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import com.hihonor.hwddmp.fitness.common.FitnessGattDataParser;
import com.hihonor.hwddmp.fitness.rope.datastruct.BaseRopeData;
import com.hihonor.hwddmp.fitness.rope.datastruct.BatteryStatus;
import com.hihonor.hwddmp.fitness.rope.datastruct.DeviceInformation;
import com.hihonor.hwddmp.fitness.rope.datastruct.HistoryData;
import com.hihonor.hwddmp.fitness.rope.datastruct.HistoryDataItem;
import com.hihonor.hwddmp.fitness.rope.datastruct.RopeRealData;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class RopeDataParser extends FitnessGattDataParser {
    private static final String TAG = "RopeDataParser";
    private static final String FLAG_UTF8 = "UTF-8";

    private static final int OFFSET_0 = 0;
    private static final int OFFSET_1 = 1;
    private static final int OFFSET_2 = 2;
    private static final int OFFSET_3 = 3;
    private static final int OFFSET_4 = 4;
    private static final int INT_0XF = 0X0F;
    private static final int INT_0X20 = 0X20;

    private static final int TYPE_BATTERY_STATUS = 0x02;
    private static final int TYPE_ROPE_REAL_DATA = 0x04;
    private static final int TYPE_HISTORY_DATA = 0x05;

    private static final int TYPE_MANUFACTURER_NAME = 0X06;
    private static final int TYPE_MODEL_NUMBER = 0X07;
    private static final int TYPE_SERIAL_NUMBER = 0X08;
    private static final int TYPE_SOFTWARE_REVISION = 0X09;
    private static final int TYPE_HARDWARE_REVISION = 0X0A;

    private static final int OP_COMMAND_MAX = 0XFF;
    private static final int OP_COMMAND_MIN = 0X00;

    /**
     * Real-data frames arriving within this many milliseconds of the previous one leave the stored
     * update interval unchanged.
     */
    private static final int MIN_UPDATE_TIME_INTERVAL = 50;
    /**
     * Size of one history record: a uint32 timestamp followed by five uint16 fields, 4 + 5 × 2 =
     * 14 bytes.
     */
    private static final int HISTORY_UNIT_LENGTH = 14;

    /**
     * Initialized at construction, so the first real-data frame measures its interval from when
     * the parser was created.
     */
    private long lastFitnessDataTime = System.currentTimeMillis();

    /**
     * Reused result holders that the parse methods mutate and return. mDeviceInformation receives
     * each string from its own frame type, so it fills up across several messages.
     */
    private final BatteryStatus mBatteryStatus = new BatteryStatus();
    private final DeviceInformation mDeviceInformation = new DeviceInformation();
    private final HistoryData mHistoryData = new HistoryData();
    private final RopeRealData mRopeData = new RopeRealData();


    /**
     * Reads total energy as a uint16; like the other real-data helpers, a null array leaves the
     * field untouched and returns the offset unadvanced.
     */
    private int parseEnergyOfRope(byte[] data, int offset) {
        if (data != null) {
            int intvalue = getIntValue(data, FORMAT_UINT16, offset);
            mRopeData.setTotalEnergy(intvalue);
            offset += 2;
        }
        return offset;
    }

    private int parseInterruptTimesAndContinueSkip(byte[] data, int offset) {
        if (data != null) {
            int intvalue = getIntValue(data, FORMAT_UINT16, offset);
            offset += 2;
            mRopeData.setInterruptTimes(intvalue);
            intvalue = getIntValue(data, FORMAT_UINT16, offset);
            offset += 2;
            mRopeData.setCurrentContinueSkip(intvalue);
        }
        return offset;
    }

    private int parseSkipAndSpeed(byte[] data, int offset) {
        if (data != null) {
            int intValue = getIntValue(data, FORMAT_UINT16, offset);
            offset += 2;
            mRopeData.setTotalSkip(intValue);
            intValue = getIntValue(data, FORMAT_UINT16, offset);
            offset += 2;
            mRopeData.setInstantaneousSpeed(intValue);
        }
        return offset;
    }

    private int parseStatusAndTime(byte[] data, int offset) {
        if (data != null) {
            int intValue = getIntValue(data, FORMAT_UINT8, offset);
            offset += 1;
            mRopeData.setStatus(intValue);
            intValue = getIntValue(data, FORMAT_UINT16, offset);
            offset += 2;
            mRopeData.setElapsedTime(intValue);
        }
        return offset;
    }

    /**
     * Everything from index to the end of the frame is decoded as UTF-8, so the string's length
     * comes from the frame length rather than from a length field; the other device-information
     * parsers work the same way.
     */
    public DeviceInformation parseDeviceInformationHardwareVersion(byte[] data, int index)
    {
        String hardwareRevision = new String(data, index, data.length - index, StandardCharsets.UTF_8) ;
        LogUtil.d(TAG, "parseDeviceInformation Hardware Version");
        mDeviceInformation.setHardwareVersion(hardwareRevision);
        return mDeviceInformation;
    }

    public DeviceInformation parseDeviceInformationManufacturer(byte[] data, int index)
    {
        String manufacturerName = new String(data, index, data.length - index, StandardCharsets.UTF_8);
        LogUtil.d(TAG, "ParseDeviceInformation Manufacturer");
        mDeviceInformation.setManufacturerString(manufacturerName);
        return mDeviceInformation;
    }

    public DeviceInformation parseDeviceInformationModel(byte[] data, int index) {
        String modelNumber = new String(data, index, data.length - index, StandardCharsets.UTF_8);
        LogUtil.d(TAG, "ParseDeviceInformation Model");
        mDeviceInformation.setModelString(modelNumber);
        return mDeviceInformation;
    }

    public DeviceInformation parseDeviceInformationSerialNumber(byte[] data, int index) {
        String serialNumber = new String(data, index, data.length - index, StandardCharsets.UTF_8);
        LogUtil.d(TAG, "parseDeviceInformation Serial Number");
        mDeviceInformation.setSerialNumber(serialNumber);
        return mDeviceInformation;
    }

    public DeviceInformation parseDeviceInformationSoftwareVersion(byte[] data, int index) {
        String softwareVersion = new String(data, index, data.length - index, StandardCharsets.UTF_8);
        LogUtil.d(TAG,"parseDeviceInformation Software Version");
        mDeviceInformation.setSoftwareVersion(softwareVersion);
        return mDeviceInformation;
    }

    /**
     * Battery level is a single uint8 at offset; any bytes after it are ignored.
     */
    public BatteryStatus parseRopeButteryStatusCharacteristic(byte[] data, int offset) {
        int buteryStatus = getIntValue(data, FORMAT_UINT8, offset);
        mBatteryStatus.setButteryStatus(buteryStatus);
        return mBatteryStatus;
    }

    public BaseRopeData parseRopeDataCharacteristic(byte[] data) {
        int command = getIntValue(data, FORMAT_UINT8, OFFSET_0);

        if (command > OP_COMMAND_MAX || command < OP_COMMAND_MIN) {
            LogUtil.e(TAG, "parseRopeDataCharacteristic, invalid command!");
            return null;
        }

        // Each branch starts at offset 1 to skip the type byte just read; any type value not
        // listed here falls to default and yields null.
        switch (command) {
            case TYPE_ROPE_REAL_DATA: {
                return parseRopeRealDataCharacteristic(data, 1);
            }
            case TYPE_HISTORY_DATA: {
                return parseRopeHistoryDataCharacteristic(data, 1);
            }
            case TYPE_BATTERY_STATUS: {
                return parseRopeButteryStatusCharacteristic(data, 1);
            }
            case TYPE_MANUFACTURER_NAME: {
                return parseDeviceInformationManufacturer(data, 1);
            }
            case TYPE_MODEL_NUMBER: {
                return parseDeviceInformationModel(data, 1);
            }
            case TYPE_SERIAL_NUMBER: {
                return parseDeviceInformationSerialNumber(data, 1);
            }
            case TYPE_SOFTWARE_REVISION: {
                return parseDeviceInformationSoftwareVersion(data, 1);
            }
            case TYPE_HARDWARE_REVISION: {
                return parseDeviceInformationHardwareVersion(data, 1);
            }
            default: {
                LogUtil.w(TAG, "parseRopeDataCharacteristic, unrecognized command!");
                return null;
            }
        }
    }

    /**
     * Expected frame: type byte, count byte, then the records, so the length must be 2 + N × 14.
     * The length checks assume index points at the count byte, that is offset 1.
     */
    public HistoryData parseRopeHistoryDataCharacteristic(byte[] data,int index)
    {
        // Cleared first so that every early return below hands back an emptied result instead of
        // the previous frame's records.
        mHistoryData.clearData();

        // Checks that the length is 2 + k × 14 for some k: a 30-byte frame passes (30 % 14 = 2), a
        // 29-byte one does not.
        if ((data == null) || (data.length % HISTORY_UNIT_LENGTH != 2)) {
            LogUtil.e(TAG, "parseRopeHistoryDataCharacteristic data invalid");
            return mHistoryData;
        }
        int byteCount = getIntValue(data, FORMAT_UINT8, index);
        index += 1;

        // Low nibble holds the record count, bit 5 flags further pending records
        int numberOfData = byteCount & INT_0XF;

        if (numberOfData == 0) {
            return mHistoryData;
        }

        // The count must match the frame size; with byteCount 0x23 the count is 3, so the frame
        // must be 2 + 3 × 14 = 44 bytes.
        if ((data.length - 2) / HISTORY_UNIT_LENGTH != numberOfData) {
            LogUtil.w(TAG, "parseRopeHistoryDataCharacteristic len invalid");
            return mHistoryData;
        }
        // Set only after the length checks pass, so a rejected or empty frame keeps whatever flag
        // clearData left.
        final boolean hasMoreData = (byteCount & INT_0X20) != 0;
        mHistoryData.setHasMoreData(hasMoreData);
        LogUtil.d(TAG, "parseRopeHistoryDataCharacteristic numberOfData:" + numberOfData
                 + ", hasMore:" + hasMoreData);

        ArrayList<HistoryDataItem> historyDataList = new ArrayList<>(numberOfData);
        // Fields are read in fixed order, advancing index by 4 and then by 2 five times, so each
        // pass consumes exactly one 14-byte record.
        for (int i = 0; i < numberOfData; i++) {
            HistoryDataItem historyDataItem = new HistoryDataItem();
            int intValue = getIntValue(data, FORMAT_UINT32, index);
            index += 4;
            historyDataItem.setTimeStamp(intValue);

            intValue = getIntValue(data, FORMAT_UINT16, index);
            index += 2;
            historyDataItem.setElapsedTime(intValue);

            intValue = getIntValue(data, FORMAT_UINT16, index);
            index += 2;
            historyDataItem.setTotalSkip(intValue);

            intValue = getIntValue(data, FORMAT_UINT16, index);
            index += 2;
            historyDataItem.setMaxContinueSkip(intValue);

            intValue = getIntValue(data, FORMAT_UINT16, index);
            index += 2;
            historyDataItem.setInterruptTimes(intValue);

            intValue = getIntValue(data, FORMAT_UINT16, index);
            index += 2;
            historyDataItem.setTotalEnergy(intValue);

            historyDataList.add(historyDataItem);
            LogUtil.d(TAG, "parseRopeHistoryDataCharacteristic");

        }
        mHistoryData.setHistoryDataList(historyDataList);
        return mHistoryData;
    }

    /**
     * Live frame layout after the type byte: status (uint8), then elapsed time, total skips,
     * instantaneous speed, interrupt count, current continuous skips and total energy (all
     * uint16), 13 bytes ending at offset 14.
     */
    public RopeRealData parseRopeRealDataCharacteristic(byte[] data, int index) {
        // The interval is the gap since the previous real-data frame; gaps of 50 ms or less keep
        // the previously stored interval, so frames 40 ms apart keep the old value while a 300 ms
        // gap stores 300.
        long timeInterval = System.currentTimeMillis() - lastFitnessDataTime ;
        lastFitnessDataTime = System.currentTimeMillis();
        if (timeInterval > MIN_UPDATE_TIME_INTERVAL) {
            mRopeData.setUpdateTime(timeInterval);
        }

        // The helpers must run in this order because each consumes the bytes its successor expects
        // next: the offset goes 1 → 4 → 8 → 12 → 14.
        index = parseStatusAndTime(data, index);
        index = parseSkipAndSpeed(data, index);
        index = parseInterruptTimesAndContinueSkip(data, index);
        parseEnergyOfRope(data, index);
        return mRopeData;
    }

}
