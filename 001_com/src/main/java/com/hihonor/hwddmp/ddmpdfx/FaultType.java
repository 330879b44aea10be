package com.hihonor.hwddmp.ddmpdfx;

/**
 * Faults of the nearby stack that FaultReporter sends: a code and the fixed text that starts the
 * error log.
 */
public enum FaultType {
    COAP_OPEN_CONNECTION_FAIL(1001, "coap open connection fail: "),
    COAP_SEND_FAIL(1002, "coap send fail: "),
    VERIFY_FAIL(1101, "verify fail: "),
    CLOUDLINK_CONNECT_FAULT(1201, "cloudlink connect fault: "),
    CLOUDLINK_PUBLISH_FAULT(1202, "cloudlink publish fault: "),
    CLOUDLINK_MQTT_PERSISTENCE_EXCEP(1203, "cloudlink mqtt persistence exception: "),
    CLOUD_DEVICE_SUBSCRIBE_FAULT(1204, "cloud device subscribe fault: "),
    MQTT_GET_CLOUDID_FAIL(1205, "mqtt get cloud id fail: ");

    private final int faultCode;

    private final String errorLog;

    FaultType(int faultCode, String errorLog) {
        this.faultCode = faultCode;
        this.errorLog = errorLog;
    }

    public int getFaultCode() {
        return faultCode;
    }

    public String getErrorLog() {
        return errorLog;
    }
}
