/*
 * Decides whether a received advertising packet satisfies a set of configured byte filters, with
 * fields filled from JSON keys by Gson. AdvMatchInfo.match runs each MatchCondition in turn. Each
 * condition picks the service data for one UUID or the manufacturer data for one id. It then
 * slices a byte range from one of that entry's arrays and applies a mask. The masked bytes are
 * rendered as hex or ASCII text and compared with a list of accepted strings.
 */
package com.hihonor.hwddmp.configmanage.adv;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.hihonor.hwddmp.discover.CommonAdvData;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 广播匹配配置的数据结构
 *
 */
public class AdvMatchInfo {
    private static final String TAG = "AdvMatchInfo";

    /**
     * Conditions are combined with AND, so the packet matches only if every non-null condition
     * matches.
     */
    @SerializedName("matchConditions")
    private List<MatchCondition> matchConditions;

    /**
     * 外部接口用于判断广播包是否匹配配置的过滤条件
     *
     * @param advData 广播包的数据
     * @return true匹配成功
     */
    public boolean match(CommonAdvData advData) {
        // This check comes before the null check on advData, so with no conditions even a null
        // packet is accepted.
        if (matchConditions == null || matchConditions.isEmpty()) {
            LogUtil.i(TAG, new String[]{"matchConditions is nullorempty"});
            return true;
        }

        if (advData == null) {
            LogUtil.e(TAG, "adv data is null");
            return false;
        }

        // Null entries are skipped, and the first failing condition ends the loop with false.
        for (MatchCondition tempCondition : matchConditions) {
            if (tempCondition != null && !tempCondition.match(advData)) {
                LogUtil.w(TAG, "not matched");
                return false;
            }
        }
        return true;
    }

    /**
     * matchConditions中的广播匹配条件数据结构
     *
     */
    public static class MatchCondition {
        private static final String TAG = "MatchCondition";

        /**
         * Only these two dataPattern values produce text; any other value renders as an empty
         * string, which can never match.
         */
        private static final String DATA_TYPE_HEX = "hex";
        private static final String DATA_TYPE_ASCII = "ascii";

        @SerializedName("advType")
        private int advType;

        @SerializedName("serviceDataUuid")
        private String serviceDataUuid;

        @SerializedName("manufactureId")
        private int manufactureId;

        /**
         * dataIndex picks one array from the list stored under the UUID or manufacturer id;
         * matchIndex and matchLength give the byte offset and count within that array.
         */
        @SerializedName("dataIndex")
        private int dataIndex;

        @SerializedName("matchIndex")
        private int matchIndex;

        @SerializedName("matchLength")
        private int matchLength;

        /**
         * Must hold exactly matchLength bytes, one mask byte per extracted byte.
         */
        @SerializedName("mask")
        private byte[] advMasks;

        /**
         * Accepted values, compared as whole strings against the masked bytes rendered according
         * to dataPattern.
         */
        @SerializedName("value")
        private List<String> advValues;

        @SerializedName("dataPattern")
        private String dataPattern;

        private String bytesToString(byte[] bytes) {
            LogUtil.i(TAG, new String[]{"bytesToString bytes:" + Arrays.toString(bytes) + "; dataPattern:" + dataPattern});
            if (bytes == null || bytes.length == 0) {
                return "";
            }
            if (DATA_TYPE_HEX.equals(dataPattern)) {
                return CommonUtils.bytesToHexString(bytes);
            } else if (DATA_TYPE_ASCII.equals(dataPattern)) {
                return new String(bytes, StandardCharsets.US_ASCII);
            }
            return "";
        }

        /**
         * ANDs each byte with its mask, e.g. bytes {0x5A, 0x3C} with mask {0xFF, 0x0F} give {0x5A,
         * 0x0C}; a length mismatch yields an empty array and so no match.
         */
        private byte[] maskOperation(byte[] advByte, byte[] mask) {
            if (mask == null || advByte == null || mask.length != advByte.length) {
                LogUtil.e(TAG, "invalid input");
                return new byte[0];
            }
            byte[] maskData = new byte[advByte.length];
            for (int index = 0; index < mask.length; ++index) {
                maskData[index] = (byte) (advByte[index] & mask[index]);
            }
            return maskData;
        }

        private boolean matchBytes(List<byte[]> byteData) {
            if (dataIndex < 0 || matchIndex < 0 || matchLength < 0) {
                LogUtil.e(TAG, "byteData invalid");
                return false;
            }
            // Rejects a list too short to hold dataIndex, e.g. size 1 with dataIndex 1.
            if (byteData == null || byteData.size() < dataIndex + 1 || byteData.get(dataIndex) == null) {
                LogUtil.e(TAG, "byteData invalid");
                return false;
            }
            // Ensures the slice fits, e.g. an array of length 10 with matchIndex 8 and matchLength
            // 3 needs 11 bytes and is rejected.
            if (byteData.get(dataIndex).length < matchIndex + matchLength) {
                LogUtil.e(TAG, "byteData invalid");
                return false;
            }
            // With matchLength 0 and an empty mask, the slice is empty, renders as "" and fails at
            // the emptiness check below.
            if (advMasks == null || advValues == null || advMasks.length != matchLength || advValues.isEmpty()) {
                LogUtil.e(TAG, "advMask or advValue invalid");
                return false;
            }
            byte[] bytes = CommonAdvData.extractBytes(byteData.get(dataIndex), matchIndex, matchLength);
            LogUtil.d(TAG, "bytes: " + Arrays.toString(bytes));
            String data = bytesToString(maskOperation(bytes, advMasks));
            LogUtil.d(TAG, "data:" + data);
            // An empty rendering is treated as no match, even if advValues contains an empty
            // string.
            if (TextUtils.isEmpty(data)) {
                return false;
            }
            if (advValues.contains(data)) {
                return true;
            }
            return false;
        }

        /**
         * 外部接口用于判断广播包是否匹配配置中的某一组条件
         *
         * @param advData 广播数据
         * @return true表示匹配，false表示不匹配
         */
        public boolean match(CommonAdvData advData) {
            LogUtil.i(TAG, new String[]{"match enter, advType:" + advType});
            switch (advType) {
                // These are the Bluetooth AD types for service data with 16-bit, 32-bit and
                // 128-bit UUIDs, all looked up by the full UUID.
                case 0x16:
                case 0x20:
                case 0x21:
                    if (TextUtils.isEmpty(serviceDataUuid)) {
                        LogUtil.e(TAG, "serviceDataUuid invalid");
                        return false;
                    }
                    Map<UUID, List<byte[]>> serviceData = advData.getServiceData();
                    try {
                        // UUID.fromString throws IllegalArgumentException on a malformed string;
                        // it is caught below and the condition fails.
                        UUID idKey = UUID.fromString(serviceDataUuid);
                        if (serviceData == null || serviceData.get(idKey) == null) {
                            return false;
                        }
                        return matchBytes(serviceData.get(idKey));
                    } catch (IllegalArgumentException ex) {
                        LogUtil.e(TAG, "match error:" + ex.getMessage());
                        return false;
                    }
                // Bluetooth manufacturer-specific data, keyed by manufactureId, which is 0 when
                // the config omits it.
                case 0xFF:
                    SparseArray<List<byte[]>> data = advData.getManufacturerSpecificData();
                    if (data == null || data.get(manufactureId) == null) {
                        return false;
                    }
                    return matchBytes(data.get(manufactureId));
                default:
                    LogUtil.e(TAG, "not support advType " + advType);
                    return false;
            }
        }
    }
}
