package com.hihonor.hwddmp.discover;

import com.hihonor.hwddmp.utils.LogUtil;

public class DiscoveryCommonUtils {
    private static final String TAG = "DiscoveryCommonUtils";
    /**
     * Maps a sub device type of "0".."9" to itself and "A".."Z" to "10".."35".
     *
     * @param strSubdevType sub device type
     * @return the processed type, or an empty string if the input is null or invalid
     */
    static public String processSubDevType(String strSubdevType) {
        if (strSubdevType == null) {
            LogUtil.e(TAG, "processSubDevType, input is null");
            return "";
        }

        // The comparison is on whole strings, so a longer string such as "12" also falls in this
        // range and is returned unchanged.
        if (strSubdevType.compareTo("0") >= 0 && strSubdevType.compareTo("9") <= 0) {
            return strSubdevType;
        }

        if (strSubdevType.compareTo("A") >= 0 && strSubdevType.compareTo("Z") <= 0) {
            // Only the first character counts. For example, "C" gives 2 + 10 = "12", "A" gives
            // "10" and "Z" gives "35".
            int iTemp = strSubdevType.charAt(0) - 'A';
            return Integer.toString(iTemp + 10);
        }

        LogUtil.e(TAG, "processSubDevType, input is invalid");
        return "";
    }
}
