/*
 * Builds the byte payloads for fitness-machine control point commands. Each public method first
 * checks that the parameter array has exactly the count its command needs. It then encodes the
 * opcode as one unsigned byte and each parameter as a fixed-width signed or unsigned field through
 * BinaryUtils. The fields are joined in parameter order by getByteListData. A null array, a wrong
 * count or an IllegalArgumentException raised while encoding is logged and returns
 * Optional.empty() instead of propagating. All fields are static constants, so instances hold no
 * state and the methods can be called in any order.
 */
package com.hihonor.hwddmp.fitness.ftmp.datastruct;

import com.hihonor.hwddmp.utils.BinaryUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

public class MachineControlPointRequest {
    private static final String TAG = "MachineControlPointRequest";
    /**
     * Field widths in bytes handed to the encoders; every method writes the opcode with ONE_BYTE.
     */
    private static final int ONE_BYTE = 1;
    private static final int TWO_BYTES = 2;
    private static final int THREE_BYTES = 3;

    /**
     * Indexes into paraList; the order in which a method reads them is the order its fields appear
     * in the payload.
     */
    private static final int FIRST_PARAM = 0;
    private static final int SECOND_PARAM = 1;
    private static final int THIRD_PARAM = 2;
    private static final int FOURTH_PARAM = 3;
    private static final int FIFTH_PARAM = 4;

    /**
     * Exact paraList lengths required by the methods; an array with more or fewer entries is
     * rejected, never truncated or padded.
     */
    private static final int LENGTH_1 = 1;
    private static final int LENGTH_2 = 2;
    private static final int LENGTH_3 = 3;
    private static final int LENGTH_4 = 4;
    private static final int LENGTH_5 = 5;

    /**
     * 获取目标两区间心率
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],目标下限心率;[1],目标上限心率；
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getTargetTwoHeartRateZoneData(int cmdOpcode, int[] paraList) {
        // The null test comes first so that .length is never read on a null array; extra values
        // make the call fail rather than being ignored.
        if (paraList == null || paraList.length != LENGTH_2) {
            LogUtil.e(TAG, "getTargetTwoHeartRateZoneData, paraList is illegal");
            return Optional.empty();
        }
        try {
            // Produces 1 + 2 + 2 = 5 bytes: the opcode, then the lower and upper limits as 2-byte
            // unsigned fields, e.g. paraList {100, 160} yields opcode, 100, 160 in that order.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.unsignedLong2Bytes(paraList[FIRST_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[SECOND_PARAM], TWO_BYTES)
            );
        } catch (IllegalArgumentException e) {
            // Encoding failures arrive as IllegalArgumentException and become an empty result, so
            // callers only need to test the Optional.
            LogUtil.e(TAG, "getTargetTwoHeartRateZoneData failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 获取目标三区间心率
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],目标下限心率;[1],目标区间1心率；[2],目标上限心率
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getTargetThreeHeartRateZoneData(int cmdOpcode, int[] paraList) {
        // Same contract as the two-zone method, but exactly three values are required.
        if (paraList == null || paraList.length != LENGTH_3) {
            LogUtil.e(TAG, "getTargetThreeHeartRateZoneData, paraList is illegal");
            return Optional.empty();
        }
        try {
            // Produces 1 + 3 × 2 = 7 bytes: lower limit, the middle zone value, then upper limit,
            // each 2-byte unsigned.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.unsignedLong2Bytes(paraList[FIRST_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[SECOND_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[THIRD_PARAM], TWO_BYTES)
            );
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getTargetThreeHeartRateZoneData failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 获取目标五区间心率
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],目标下限心率;[1],目标区间心率1；[2],目标区间心率2；[3],目标区间心率3；
     * <br>[4],目标上限心率
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getTargetFiveHeartRateZoneData(int cmdOpcode, int[] paraList) {
        if (paraList == null || paraList.length != LENGTH_5) {
            LogUtil.e(TAG, "getTargetFiveHeartRateZoneData, paraList is illegal");
            return Optional.empty();
        }
        try {
            // Produces 1 + 5 × 2 = 11 bytes, with the five heart-rate values written in array
            // order.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.unsignedLong2Bytes(paraList[FIRST_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[SECOND_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[THIRD_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[FOURTH_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[FIFTH_PARAM], TWO_BYTES)
            );
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getTargetFiveHeartRateZoneData failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 读取骑行模拟数据的byte数组数据
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],风速;[1],坡度；[2]滚动阻力；[3]风阻系数; 各参数单位详见蓝牙协议
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getBikeSimulationData(int cmdOpcode, int[] paraList) {
        if (paraList == null || paraList.length != LENGTH_4) {
            LogUtil.e(TAG, "getBikeSimulationData, paraList is illegal");
            return Optional.empty();
        }
        try {
            // Widths and signedness differ per field: wind speed and slope use signed 2-byte
            // encoding so negative values fit, while the last two coefficients are unsigned single
            // bytes; total 1 + 2 + 2 + 1 + 1 = 7 bytes.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.signedLong2Bytes(paraList[FIRST_PARAM], TWO_BYTES),
                BinaryUtils.signedLong2Bytes(paraList[SECOND_PARAM], TWO_BYTES),
                BinaryUtils.unsignedLong2Bytes(paraList[THIRD_PARAM], ONE_BYTE),
                BinaryUtils.unsignedLong2Bytes(paraList[FOURTH_PARAM], ONE_BYTE)
            );
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getBikeSimulationData failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 读取控制点一个字节数据byte数组数据
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],控制命令参数(具体命令的参数，各参数单位详见蓝牙协议);
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getControlPointUnsignedInt8Data(int cmdOpcode, int[] paraList) {
        if (paraList == null || paraList.length != LENGTH_1) {
            LogUtil.e(TAG, "getControlPointUnsignedInt8Data, paraList is illegal");
            return Optional.empty();
        }
        try {
            // Produces 2 bytes: the opcode followed by the single parameter as one unsigned byte.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.unsignedLong2Bytes(paraList[FIRST_PARAM], ONE_BYTE)
            );
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getControlPointUnsignedInt8Data failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     *  读取控制点两个字节数据的byte数组数据
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],控制命令参数(具体命令的参数，各参数单位详见蓝牙协议);
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getControlPointSignedInt16Data(int cmdOpcode, int[] paraList) {
        if (paraList == null || paraList.length != LENGTH_1) {
            LogUtil.e(TAG, "getControlPointSignedInt16Data, paraList is illegal");
            return Optional.empty();
        }
        try {
            // Differs from the unsigned 16-bit variant only in using the signed encoder for the
            // parameter; the result is 3 bytes.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.signedLong2Bytes(paraList[FIRST_PARAM], TWO_BYTES)
            );
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getControlPointSignedInt16Data failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }
    /**
     *  读取控制点两个字节数据的byte数组数据
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],控制命令参数(具体命令的参数，各参数单位详见蓝牙协议);
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getControlPointUnsignedInt16Data(int cmdOpcode, int[] paraList) {
        if (paraList == null || paraList.length != LENGTH_1) {
            LogUtil.e(TAG, "getControlPointOfTwoBytesData, paraList is null");
            return Optional.empty();
        }
        try {
            // The parameter is written as a 2-byte unsigned field, so the payload is 3 bytes.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.unsignedLong2Bytes(paraList[FIRST_PARAM], TWO_BYTES)
            );
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getControlPointUnsignedInt16Data failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }
    /**
     * 读取控制点三个字节数据的byte数组数据
     *
     * @param cmdOpcode 控制命令操作码
     * @param paraList 控制命令参数列表,[0],控制命令参数(具体命令的参数，各参数单位详见蓝牙协议);
     * @return Optional&lt;byte[]&gt;
     */
    public Optional<byte[]> getControlPointUnsignedInt24Data(int cmdOpcode, int[] paraList) {
        if (paraList == null || paraList.length != LENGTH_1) {
            LogUtil.e(TAG, "getControlPointOfThreeBytesData, paraList is null");
            return Optional.empty();
        }
        try {
            // The parameter takes a 3-byte unsigned field, giving a 4-byte payload.
            return getByteListData(
                BinaryUtils.unsignedLong2Bytes(cmdOpcode, ONE_BYTE),
                BinaryUtils.unsignedLong2Bytes(paraList[FIRST_PARAM], THREE_BYTES)
            );
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getControlPointUnsignedInt24Data failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }


    /**
     * Concatenates the given arrays in argument order into one new array; with no arguments it
     * returns an empty array wrapped in an Optional.
     */
    private Optional<byte[]> getByteListData (byte[] ... byteArray) {
        // The catch is needed because OutputStream.write(byte[]) and close() declare IOException,
        // even though this stream only writes to memory.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            for (byte[] data : byteArray) {
                outputStream.write(data);
            }
            // toByteArray returns a newly allocated copy, so later use of the stream cannot change
            // the returned payload.
            return Optional.of(outputStream.toByteArray());
        } catch (IOException e) {
            LogUtil.e(TAG, "merge byte list data failed. error:" + e.getMessage());
            return Optional.empty();
        }
    }
}
