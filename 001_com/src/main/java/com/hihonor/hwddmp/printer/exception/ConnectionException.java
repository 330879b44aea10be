package com.hihonor.hwddmp.printer.exception;

/**
 * A printer could not be connected; the code tells why (60xxxx).
 */
public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ConnectionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
