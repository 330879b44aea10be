/*
 * Static helper, with no instances allowed, that joins an array of help lines into one string and
 * numbers each line on the way. A null or empty array gives "".
 */
package com.hihonor.print.password.util;

/**
 * 打印工具类
 */
public class PrinterUtils {
    private static final int LENGTH_2 = 2;
    private static final int LENGTH_3 = 3;
    private static final String TAG = "PrinterUtils";

    private PrinterUtils() {
    }

    /**
     * 数组转String
     *
     * @param helpInfo  帮助信息数组
     * @param separator 分割符
     * @return String
     */
    public static String transHelpArrToString(String[] helpInfo, String separator) {
        if (helpInfo == null || helpInfo.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < helpInfo.length; i++) {
            String elem = helpInfo[i];
            // Each element is used as a format pattern with its one-based index. So "%d. Open the
            // lid" at index 0 becomes "1. Open the lid", and an element with no specifier is kept
            // as is. The separator goes only between elements, never after the last.
            sb.append(String.format(elem, i + 1));
            if (i != helpInfo.length - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
