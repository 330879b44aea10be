package com.hihonor.deviceauthengine.constants;

/**
 * The operations of the device auth engine with their codes on the wire and across the binder.
 */
public enum OperationCode {
    CODE_NULL(0),
    BIND(1),
    AUTHENTICATE(2),
    UNBIND(3),
    AUTH_KEY_AGREEMENT(4);

    private final int mCode;

    OperationCode(int code) {
        mCode = code;
    }

    public int toInt() {
        return mCode;
    }

    /**
     * The operation of a code; CODE_NULL for an unknown code.
     */
    public static OperationCode valueOf(int code) {
        for (OperationCode operation : values()) {
            if (operation.mCode == code) {
                return operation;
            }
        }
        return CODE_NULL;
    }
}
