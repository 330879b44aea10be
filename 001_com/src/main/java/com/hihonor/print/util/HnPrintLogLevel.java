package com.hihonor.print.util;

/**
 * Log levels of the print SDK log (HnPrintSdkLog). Codes rise with severity: the log drops a
 * message whose level code is below the current level's code.
 */
public enum HnPrintLogLevel {
    VERBOSE(0x00),
    DEBUG(0x01),
    INFO(0x02),
    WARN(0x03),
    ERROR(0x04);

    private final int levelCode;

    HnPrintLogLevel(int code) {
        this.levelCode = code;
    }

    public int getLevelCode() {
        return levelCode;
    }
}
