/*
 * Names the JSON fields used in the messages the engine exchanges with its peer. TaskBase reads
 * each message's code under KEY_MESSAGE and its body under KEY_PAY_LOAD, and places an error code
 * under KEY_ERR_CODE in the error message's payload.
 */
package com.hihonor.deviceauthengine.constants;

/**
 * JSON keys of the messages the device auth engine exchanges with its peer.
 */
public final class GlobalConstants {
    /**
     * A message without this field is read by TaskBase as MSG_MISMATCH.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_PAY_LOAD = "payload";
    /**
     * When the peer's error message lacks this field, TaskBase halts with ERR_BAD_DATA.
     */
    public static final String KEY_ERR_CODE = "errorCode";
    public static final String KEY_AUTH_FORM = "authForm";
    public static final String KEY_VERSION = "version";
    public static final String KEY_CURRENT_VERSION = "currentVersion";
    public static final String KEY_MIN_VERSION = "minVersion";
    public static final String KEY_OPERATION_CODE = "operationCode";
    public static final String KEY_SERVICE_TYPE = "serviceType";
    public static final String KEY_PKG_NAME = "pkgName";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_AUTH_ID = "authId";
    public static final String KEY_AUTH_PK = "authPk";
    public static final String KEY_INFO_SIZE = "keyInfoSize";
    public static final String KEY_ADD_ID = "addId";
    public static final String KEY_ADD_KEY = "addKey";
    public static final String KEY_ADD_TYPE = "addType";
    public static final String KEY_PERMISSION = "permission";
    public static final String KEY_RMV_ID = "rmvId";
    public static final String KEY_RMV_TYPE = "rmvType";
    /**
     * Data scheme of the package broadcasts the service listens to.
     */
    public static final String KEY_PACKAGE = "package";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private GlobalConstants() {
    }
}
