package com.hihonor.hwddmp.fitness.dis.dataparser;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;
import com.hihonor.hwddmp.fitness.common.FitnessGattDataParser;

import java.nio.charset.StandardCharsets;

/**
 * Parses the Device Information Service characteristics (manufacturer, model, serial number,
 * revisions, ...), which are UTF-8 strings.
 */
public class DisParser extends FitnessGattDataParser {
    private static final String KEY_DEVICE_INFO = "deviceInfo";

    /**
     * The string of one characteristic, as a record of the given data type
     *
     * @param data the characteristic's value
     * @param dataType the data type the caller gives this characteristic
     * @return the record, or null when there is no value
     */
    public AbstractFitnessData parseDeviceInfoData(byte[] data, int dataType) {
        if (data == null) {
            return null;
        }
        DeviceInfoData deviceInfoData = new DeviceInfoData();
        deviceInfoData.setFitnessDataType(dataType);
        deviceInfoData.setDeviceInfo(new String(data, StandardCharsets.UTF_8).trim());
        return deviceInfoData;
    }

    private static class DeviceInfoData extends AbstractFitnessData {
        void setDeviceInfo(String deviceInfo) {
            putValue(KEY_DEVICE_INFO, deviceInfo);
        }
    }
}
