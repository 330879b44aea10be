package com.hihonor.print.ui.parse.excel.utils;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * 处理字符
 */
public class StringUtils {

    /**
     * Space needs its own case: 32 + 65248 = 65280, which is not 12288.
     */
    private static final int FULLWIDTH_SPACE_INT = 12288;

    private static final int FULLWIDTH_START = 65281;

    private static final int FULLWIDTH_END = 65374;

    private static final int HALFWIDTH_START = 33;

    private static final int HALFWIDTH_END = 126;

    /**
     * Fixed distance between the ASCII range 33..126 and the fullwidth range 65281..65374, e.g.
     * '!' 33 + 65248 = 65281.
     */
    private static final int OFFSET_FULL_HAFL = 65248;

    /**
     * Whole string only: digits with an optional fraction of any length, no sign or exponent; "3."
     * and ".5" fail.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+)?");

    /**
     * Accepts "0" or digits without a leading zero: "12" matches, "012" and "" do not.
     */
    private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[1-9]\\d*|0");

    /**
     * Like PATTERN but at most three decimals: "8.125" matches, "8.1250" does not.
     */
    private static final Pattern POSITIVE_INCH_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]{1,3})?");

    private StringUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * <p>Checks if a String is whitespace, empty ("") or null.</p>
     * <p>
     * <pre>
     * StringUtils.isBlank(null)      = true
     * StringUtils.isBlank(&quot;&quot;)        = true
     * StringUtils.isBlank(&quot; &quot;)       = true
     * StringUtils.isBlank(&quot;bob&quot;)     = false
     * StringUtils.isBlank(&quot;  bob  &quot;) = false
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank(String str) {
        if (str == null || "".equals(str)) {
            return true;
        }

        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断字符串是不是正数英寸
     *
     * @param str 字符串
     * @return boolean
     */
    public static boolean isPositiveInch(String str) {
        // A null argument throws NullPointerException, as in the two checks below.
        return POSITIVE_INCH_PATTERN.matcher(str).matches();
    }

    /**
     * 判断字符串是不是非负整数
     *
     * @param str 字符串
     * @return boolean
     */
    public static boolean isPositiveInteger(String str) {
        return POSITIVE_INTEGER_PATTERN.matcher(str).matches();
    }

    public static boolean isPositiveNumber(String str) {
        return PATTERN.matcher(str).matches();
    }

    /**
     * 处理特殊字符
     *
     * @param str 字符串
     * @return String
     */
    public static String specialCharacterHandle(String str) {
        // Strips all whitespace and turns fullwidth comma and semicolon into ASCII so later
        // splitting sees one separator form.
        return str.replaceAll("[\\s\\t\\n\\r]", "").replace("，", ",")
                .replace("；", ";");
    }

    /**
     * 根据乘法符号分割
     *
     * @param dimensionStr dimensionStr
     * @return String array
     */
    @Nullable
    public static String[] splitByMultiplicationSign(String dimensionStr) {
        // The first separator found in this order wins, so "2*3x4" splits only on '*'. Trailing
        // empty parts are dropped, e.g. "3*" gives one element.
        if (dimensionStr.contains("*")) {
            return dimensionStr.split("\\*");
        } else if (dimensionStr.contains("x")) {
            return dimensionStr.split("x");
        } else if (dimensionStr.contains("X")) {
            return dimensionStr.split("X");
        } else if (dimensionStr.contains("×")) {
            return dimensionStr.split("×");
        }
        // No known separator: callers must handle null.
        return null;
    }

    /**
     * 半角转全角
     *
     * @param input String半角字符串
     * @return String 全角字符串
     */
    public static String toFullwidth(String input) {
        // 判断输入字符是否为空
        if (input == null || input.length() == 0) {
            // Null input also yields "", so callers never get null back.
            return "";
        } else {
            // 将字符串转为char类型数组
            char[] c = input.toCharArray();
            // 遍历数组，转换为全角字符
            for (int i = 0; i < c.length; i++) {
                if (c[i] == ' ') {
                    c[i] = FULLWIDTH_SPACE_INT;
                } else if (HALFWIDTH_START <= c[i] && c[i] <= HALFWIDTH_END) {
                    c[i] = (char) (c[i] + OFFSET_FULL_HAFL);
                } else {
                    c[i] = c[i];
                }
            }
            return new String(c);
        }
    }

    /**
     * 全角转半角
     *
     * @param input  String全角字符串
     * @return 半角字符串
     */
    public static String toHalfwidth(String input) {
        // 判断输入字符是否为空
        if (input == null || input.length() == 0) {
            return "";
        } else {
            // 将字符串转为char类型数组
            char[] c = input.toCharArray();
            // 遍历数组，转换为半角字符
            for (int i = 0; i < c.length; i++) {
                if (c[i] == FULLWIDTH_SPACE_INT) {
                    c[i] = ' ';
                } else if (FULLWIDTH_START <= c[i] && c[i] <= FULLWIDTH_END) {
                    c[i] = (char) (c[i] - OFFSET_FULL_HAFL);
                } else {
                    c[i] = c[i];
                }
            }
            return new String(c);
        }
    }
}
