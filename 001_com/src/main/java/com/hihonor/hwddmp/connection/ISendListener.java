/*
 * Reports the result of one posted send by its sequence number; a failure comes back as the number
 * of one of the SendMsgErrorCode constants.
 */
package com.hihonor.hwddmp.connection;

/**
 * The result of one send: 0 on success, else one of the {@link SendMsgErrorCode} codes.
 */
public interface ISendListener {
    void onResult(long seq, int result);

    /**
     * Implementations that don't need the channel use this default, which drops channelId and
     * passes the rest on.
     */
    default void onResult(long seq, int result, long channelId) {
        onResult(seq, result);
    }

    /**
     * Why a message was not sent.
     */
    enum SendMsgErrorCode {
        SEND_SUCCESS(0),
        NO_CONNECTION_ERR(-1),
        CHECK_PERMISSION_FAILED(-2),
        MQTT_EXCEPTION(-3),
        MQTTPERSISTENCEEXCEPTION(-4),
        ACTION_FAIL_MQTTEXCEPTION(-5),
        ACTION_FAIL_WITH_NO_EXCEPTION(-6),
        MSG_SEND_TIME_OUT_ERROR(-7),
        MSG_SEND_MQTT_NULL_ERROR(-8),
        MSG_THIRD_DEV_SEND_RAW_NULL(-9),
        MSG_THIRD_DEV_CONNECTION_NULL(-10),
        MSG_POST_BYTE_RAW_ERROR(-11),
        MSG_POST_BYTE_MQTTCONN_ERROR(-12),
        MSG_POST_BYTE_LOCALID_ERROR(-13),
        MSG_COAP_SEND_RAW_NULL(-14),
        MSG_COAP_SEND_MESSAGE_FAIL(-15),
        MSG_COAP_SEND_FAIL(-16),
        MSG_COAP_ERROR_MESSAGE(-17);

        /**
         * The number this code stands for: 0 for success, and -1 down to -17 for the failures.
         */
        private final int errorCode;

        SendMsgErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
