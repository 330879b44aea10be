package com.hihonor.hwddmp.errorcode;

/**
 * Result codes of the Wi-Fi (magiclink) link.
 */
public final class MLinkWifiErrorCode {
    private MLinkWifiErrorCode() {
    }

    /** Results of a PIN request: 0 is success. */
    public enum RequestPinError {
        REQUEST_PIN_SUCCESS(0),
        REQUEST_PIN_FAIL(-1),
        REQUEST_PIN_INFO_NULL_ERROR(-2),
        REQUEST_PIN_CONNECTADDR_NULL_ERROR(-3),
        REQUEST_PIN_INVALID_CON_TYPE_ERROR(-4),
        REQUEST_PIN_CREATE_AUTHCON_ERROR(-5);

        private final int errorCode;

        RequestPinError(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
