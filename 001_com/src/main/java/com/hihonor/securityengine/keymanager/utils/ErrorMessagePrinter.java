package com.hihonor.securityengine.keymanager.utils;

/**
 * Logs common error messages.
 *
 */
public class ErrorMessagePrinter {
    /**
     * Logs that the algorithm is not supported.
     *
     * @param tag Tag.
     */
    public static void algorithmNotSupported(String tag) {
        // All three helpers log at info level, so nothing is written when HnLog's info switch is
        // off.
        HnLog.info(tag, "Algorithm not support");
    }

    /**
     * Logs that the parameters are empty.
     *
     * @param tag Tag.
     */
    public static void emptyParameters(String tag) {
        HnLog.info(tag, "Empty parameters!");
    }

    /**
     * Logs that getting the algorithm failed.
     *
     * @param tag Tag.
     */
    public static void getAlgorithmFailed(String tag) {
        HnLog.info(tag, "Get algorithm failed!");
    }

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ErrorMessagePrinter() {

    }
}
