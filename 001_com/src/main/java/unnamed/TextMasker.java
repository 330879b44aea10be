/*
 * Masks text by replacing every second qualifying character with "*". A character qualifies if it
 * is a digit, an ASCII letter, '|' or a CJK ideograph. Other characters are kept and do not move
 * the alternation.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Pattern;

public final class TextMasker {

    public static final int defaultValue = 0;

    private static final Pattern nameCharPattern =
            Pattern.compile("[0-9]*[a-z|A-Z]*[\u4e00-\u9fa5]*");

    /**
     * 数据脱敏：匹配的字符中每隔一个替换为 *
     *
     * @param text 原始文本
     * @return 脱敏后的文本
     */
    public static String mask(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Any single character becomes "*", even one that would not qualify.
        if (text.length() == 1) {
            return "*";
        }
        StringBuffer sb = new StringBuffer();
        int maskFlag = 1;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.charAt(i) + "";
            if (nameCharPattern.matcher(ch).matches()) {
                if (maskFlag % 2 == 0) {
                    ch = "*";
                }
                // Only qualifying characters advance the counter, so "ab-cd" becomes "a*-c*": a is
                // kept, b is masked, - is skipped, c is kept and d is masked.
                maskFlag++;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
