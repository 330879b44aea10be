/*
 * Builds strings of random decimal digits from one shared SecureRandom, for use as request ids.
 */
package com.hihonor.hwddmp.utils;

import java.security.SecureRandom;

/**
 * Random request ids.
 */
public final class RandomUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtils() {
    }

    /**
     * A string of length random decimal digits.
     */
    public static String generateRandomIntString(int length) {
        // A negative length gives an empty string. Each digit is 0 to 9, so leading zeros occur,
        // as in "007" for a length of 3.
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
