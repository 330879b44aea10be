package com.hihonor.hwddmp.discover;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The service data and manufacturer specific data of a BLE advertisement, read from its raw AD
 * structures. Unlike ScanRecord it keeps every payload when one key occurs more than once, so
 * advertisement match rules can pick one by index.
 */
public class CommonAdvData {
    private static final int AD_TYPE_SERVICE_DATA_16 = 0x16;

    private static final int AD_TYPE_SERVICE_DATA_32 = 0x20;

    private static final int AD_TYPE_SERVICE_DATA_128 = 0x21;

    private static final int AD_TYPE_MANUFACTURER = 0xFF;

    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private static final long BASE_UUID_MSB_LOW = 0x0000_1000L;

    private final byte[] mRawData;

    private final Map<UUID, List<byte[]>> mServiceData = new HashMap<>();

    private final SparseArray<List<byte[]>> mManufacturerSpecificData = new SparseArray<>();

    public CommonAdvData(ScanRecord scanRecord) {
        mRawData = scanRecord == null ? null : scanRecord.getBytes();
    }

    /**
     * Copies length bytes from index of data.
     *
     * @return the bytes, or an empty array when the range lies outside data
     */
    public static byte[] extractBytes(byte[] data, int index, int length) {
        if (data == null || index < 0 || length < 0 || index + length > data.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(data, index, index + length);
    }

    /**
     * Reads the AD structures of the raw advertisement; a structure that runs past the end stops
     * the reading.
     *
     * @return this object
     */
    public CommonAdvData parseFromBytes() {
        if (mRawData == null) {
            return this;
        }
        int pos = 0;
        while (pos < mRawData.length) {
            int length = mRawData[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > mRawData.length) {
                break;
            }
            int type = mRawData[pos + 1] & 0xFF;
            byte[] value = Arrays.copyOfRange(mRawData, pos + 2, pos + 1 + length);
            switch (type) {
                case AD_TYPE_SERVICE_DATA_16:
                    addServiceData(value, 2);
                    break;
                case AD_TYPE_SERVICE_DATA_32:
                    addServiceData(value, 4);
                    break;
                case AD_TYPE_SERVICE_DATA_128:
                    addServiceData(value, 16);
                    break;
                case AD_TYPE_MANUFACTURER:
                    if (value.length >= 2) {
                        int manufacturerId = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
                        List<byte[]> list = mManufacturerSpecificData.get(manufacturerId);
                        if (list == null) {
                            list = new ArrayList<>();
                            mManufacturerSpecificData.put(manufacturerId, list);
                        }
                        list.add(Arrays.copyOfRange(value, 2, value.length));
                    }
                    break;
                default:
                    break;
            }
            pos += 1 + length;
        }
        return this;
    }

    private void addServiceData(byte[] value, int uuidLength) {
        if (value.length < uuidLength) {
            return;
        }
        UUID uuid;
        if (uuidLength == 16) {
            long lsb = 0;
            long msb = 0;
            // 128-bit UUIDs are little-endian on air
            for (int i = 0; i < 8; i++) {
                lsb |= (value[i] & 0xFFL) << (8 * i);
                msb |= (value[i + 8] & 0xFFL) << (8 * i);
            }
            uuid = new UUID(msb, lsb);
        } else {
            long shortUuid = 0;
            for (int i = 0; i < uuidLength; i++) {
                shortUuid |= (value[i] & 0xFFL) << (8 * i);
            }
            uuid = new UUID((shortUuid << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
        }
        mServiceData.computeIfAbsent(uuid, key -> new ArrayList<>())
            .add(Arrays.copyOfRange(value, uuidLength, value.length));
    }

    public Map<UUID, List<byte[]>> getServiceData() {
        return mServiceData;
    }

    public SparseArray<List<byte[]>> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }
}
