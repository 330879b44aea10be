package com.hihonor.securityengine.keymanager.utils;

import android.text.TextUtils;

/**
 * This is the util class for Parameter validation
 *
 */
public class ValidateArgsUtil {
    private ValidateArgsUtil() {

    }

    /**
     * check whether the args array or any arg in it is null.
     *
     * @param args the object's array to be checked
     * @return return true if the array or any one arg in it is null, otherwise return false.
     */
    public static boolean hasNullArgs(Object... args) {
        // A null array counts as a null argument. Zero arguments yield false.
        if (args == null) {
            return true;
        }
        for (Object arg : args) {
            if (arg == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * check whether the args array is null or any arg in it is empty.
     *
     * @param args the strings' array to be checked
     * @return return true if the array is null or any one arg in it is empty, otherwise return false.
     */
    public static boolean hasEmptyString(String... args) {
        if (args == null) {
            return true;
        }
        for (String arg : args) {
            // Both null and "" count as empty. Whitespace such as " " does not.
            if (TextUtils.isEmpty(arg)) {
                return true;
            }
        }
        return false;
    }
}
