/*
 * Fixed catalogue of faults numbered 1 to 48, each with an English description.
 * FaultReporter.reportFault reads getErrorCode and getErrorDesc from it. The number is stored as
 * an int and exposed only as a decimal string.
 */
package com.hihonor.clouddevicemanager.dfx;

/**
 * Faults of the cloud device manager. The code is a decimal number (callers parse it) that goes to
 * clients as "errorCode", the description as "errorDesc".
 */
public enum FaultType {
    INPUT_INVALID_FAULT(1, "input invalid"),
    NO_AVAILABLE_NETWORK_FAULT(2, "no available network"),
    NO_ACCOUNT_INFO_FAULT(3, "no account info"),
    JSONOBJECT_EXCEPTION_FAULT(4, "json object exception"),
    BUILD_REQUEST_EXCEPTION_FAULT(5, "build request exception"),
    REQUEST_EXCEPTION_FAULT(6, "request exception"),
    RESPONSE_NULL_FAULT(7, "response null"),
    RESPONSE_NO_DATA_FAULT(8, "response has no data"),
    REMOTE_EXCEPTION_FAULT(9, "remote exception"),
    PERMISSION_DENIALED_CALLING(10, "permission denied for the caller"),
    DEVICE_CONFIG_OBJECT_NULL(11, "device config object null"),
    CLOUD_LOGIN_SERVICE_NOT_READY_FAULT(12, "cloud login service not ready"),
    CLOUDLINK_NULL_FAULT(13, "cloud link null"),
    NO_SUCH_DEVICE_FAULT(14, "no such device"),
    MODIFY_NAME_INPUT_INVALID_FAULT(15, "modify name input invalid"),
    DEVICE_LIST_RESPONSE_INVALID_FAULT(16, "device list response invalid"),
    REFRESH_RESPONSE_INVALID_FAULT(17, "refresh response invalid"),
    REGISTER_URL_FAULT(18, "register url invalid"),
    REGISTER_MQTT_URL_FAULT(19, "register mqtt url invalid"),
    REGISTER_NO_AUTH_INFO_FAULT(20, "register without auth info"),
    REGISTER_APPLY_RESPONSE_INVALID_FAULT(21, "register apply response invalid"),
    REGISTER_RESPONSE_INVALID_FAULT(22, "register response invalid"),
    REGISTER_RESPONSE_FAIL_FAULT(23, "register response fail"),
    REGISTER_FOR_TV_API_NULL_FAULT(24, "register for tv api null"),
    UNREGISTER_FOR_TV_API_NULL_FAULT(25, "unregister for tv api null"),
    UNREGISTER_DEVID_NULL_FAULT(26, "unregister devId null"),
    APPLY_CHALLENGE_FAIL_FAULT(27, "apply challenge fail"),
    APPLY_REGISTER_FAIL_FAULT(28, "apply register fail"),
    CHALANGE_RESPONSE_INVALID_FAULT(29, "challenge response invalid"),
    PROXY_REGISTER_FAIL_FAULT(30, "proxy register fail"),
    CONNECT_INVALID_PARAM_FAULT(31, "connect invalid param"),
    CONNECT_INVALID_DEVICE_FAULT(32, "connect invalid device"),
    CONNECT_FAIL_FAULT(33, "connect fail"),
    OPEN_SESSION_FAIL_FAULT(34, "open session fail"),
    SEND_REGISTER_REQUEST_FAIL_FAULT(35, "send register request fail"),
    SEND_REGISTER_INFO_FAIL_FAULT(36, "send register info fail"),
    SEND_CHALLENGE_FAIL_FAULT(37, "send challenge fail"),
    SEND_REGISTER_RESULT_FAIL_FAULT(38, "send register result fail"),
    RECEIVE_DEVICE_REQUEST_INVALID_FAULT(39, "receive device request invalid"),
    RECEIVE_DEVICE_CHALLENGE_INVALID_FAULT(40, "receive device challenge invalid"),
    RECEIVE_DEVICE_DATA_INVALID_FAULT(41, "receive device data invalid"),
    NO_CHALLENGE_REQUEST_FAULT(42, "no challenge request from the device"),
    NO_SIGN_RESPONSE_FAULT(43, "no sign response"),
    NO_REGISTER_RESPONSE_FAULT(44, "no register response"),
    REMOTE_DEVICE_DISCONNECT(45, "remote device disconnected"),
    REQUEST_STOPPED(46, "request stopped"),
    SELF_REGISTER_HONOR_Account_FAIL(47, "self register without account"),
    SELF_REGISTER_OBTAIN_MQTT_PERSISTENCE_FAIL(48, "self register can't obtain mqtt persistence");

    /**
     * The numbers run from 1 to 48 in declaration order, with no gaps or repeats. A new constant
     * needs an unused number to keep codes distinct, since the code is what identifies the fault
     * once it is reported.
     */
    private final int code;

    private final String desc;

    FaultType(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Converts on each call, so REQUEST_EXCEPTION_FAULT yields "6" as a string each time; compare
     * with equals, not ==.
     */
    public String getCode() {
        return String.valueOf(code);
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Same text as getCode; FaultReporter.reportFault uses this getter for the reported code
     * field.
     */
    public String getErrorCode() {
        return getCode();
    }

    /**
     * Returns the same desc field as getDesc; FaultReporter.reportFault sends it as the
     * failure_info field.
     */
    public String getErrorDesc() {
        return desc;
    }

    /**
     * Also returns desc, so getDesc, getErrorDesc and getErrorMessage give identical text for
     * every constant.
     */
    public String getErrorMessage() {
        return desc;
    }
}
