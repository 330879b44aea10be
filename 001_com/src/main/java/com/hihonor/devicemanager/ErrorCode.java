/*
 * Lists operation results, each with a numeric code and a message. Every message matches its
 * constant's name except BLE_CONNECTION_LOST, whose message is BLE_CONNECTION_LOST_ERROR. A static
 * map indexes the constants by numeric code, and because all 58 codes are distinct it holds one
 * entry per constant. Parcels carry the ordinal, not the code. The two agree only from SUCCESS
 * through OUTDATED_DEVICE_EXCEPTION (0 to 24); OPEN_SESSION_ERROR, for example, has code 25 but
 * ordinal 47.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public enum ErrorCode implements Parcelable {
    // 表示功能调用成功.
    SUCCESS(0, "SUCCESS"),

    // 表示功能调用失败.
    FAIL(1, "FAIL"),

    // 表示输入的参数有错误.
    INVALID_ARGUMENT(2, "INVALID_ARGUMENT"),

    // 表示没有权限,请确认相关权限是否申请.
    PERMISSION_DENIED(3, "PERMISSION_DENIED"),

    // 表示已注册.
    ALREADY_REGISTERED(4, "ALREADY_REGISTERED"),

    // 表示没有被连接的设备.
    NO_DEVICE_CONNECTED_ERROR(5, "NO_DEVICE_CONNECTED_ERROR"),

    // 表示回调没有注册.
    CALLBACK_NOT_REGISTERED(6, "CALLBACK_NOT_REGISTERED"),

    // 表示远程接口调用异常.
    REMOTE_EXCEPTION(7, "REMOTE_EXCEPTION"),

    // 表示设备不存在.
    NO_DEVICE_EXCEPTION(8, "NO_DEVICE_EXCEPTION"),

    // 表示未完成初始化.
    NOT_INITIALIZED(9, "NOT_INITIALIZED"),

    // 表示HTTPS未初始化.
    HTTPS_NOT_INITIALIZED(10, "HTTPS_NOT_INITIALIZED"),

    // 表示网络连接在请求HTTPS时发生问题,请检查网络连接的可用性.
    NETWORK_ERROR(11, "NETWORK_ERROR"),

    // 表示IO异常.
    IO_EXCEPTION(12, "IO_EXCEPTION"),

    // 表示返回的结果JSON格式错误,请检查或重试.
    JSON_EXCEPTION(13, "JSON_EXCEPTION"),

    // 表示设备名称重复,请更换名称重试.
    DUPLICATED_DEV_NAME(14, "DUPLICATED_DEV_NAME"),

    // 表示数据库异常,请重试.
    DATABASE_EXCEPTION(15, "DATABASE_EXCEPTION"),

    // 表示HTTPS发生了错误.
    HTTPS_ERROR(16, "HTTPS_ERROR"),

    // 表示没有设备在线.
    NO_DEVICE_ONLINE_ERROR(17, "NO_DEVICE_ONLINE_ERROR"),

    // 表示不支持该操作
    UNSUPPORT_ERROR(18, "UNSUPPORT_ERROR"),

    // 表示设备连接异常
    COMMUNICATION_ERROR(19, "COMMUNICATION_ERROR"),

    // 表示设备通信协议错误
    COMMUNICATION_PROTOCOL_ERROR(20, "COMMUNICATION_PROTOCOL_ERROR"),

    // 表示处理器不存在
    HANDLER_NOT_EXIST_ERROR(21, "HANDLER_NOT_EXIST_ERROR"),

    // 表示超时
    TIMEOUT(22, "TIMEOUT"),

    /**
     * Code 23 at ordinal 23, like every constant up to OUTDATED_DEVICE_EXCEPTION.
     * DEVICE_IS_UPGRADING_NOW, which follows that constant, has ordinal 25 but code 48.
     */
    RUN_TIME_ERROR(23, "RUN_TIME_ERROR"),

    // 表示设备过期
    OUTDATED_DEVICE_EXCEPTION(24, "OUTDATED_DEVICE_EXCEPTION"),

    //表示正在升级
    DEVICE_IS_UPGRADING_NOW(48, "DEVICE_IS_UPGRADING_NOW"),

    //表示不允许在主线程中执行
    NOT_ALLOW_IN_MAIN_THREAD_ERROR(49, "NOT_ALLOW_IN_MAIN_THREAD_ERROR"),

    // 表示蓝牙连接断开
    BLE_CONNECTION_LOST(50, "BLE_CONNECTION_LOST_ERROR"),

    // 表示获取不到型号数据
    NO_PRODUCT_MODEL(51, "NO_PRODUCT_MODEL"),

    // 表示账号未登录
    ACCOUNT_NOT_LOGIN(52, "ACCOUNT_NOT_LOGIN"),

    // 表示账号已登录，但 st 开关未打开
    ST_SWITCH_NOT_OPEN(53, "ST_SWITCH_NOT_OPEN"),

    // 表示需从云端获取设备型号
    FETCH_PRODUCT_MODEL_FROM_CLOUD(54, "FETCH_PRODUCT_MODEL_FROM_CLOUD"),

    // 表示未知错误
    UNKNOWN_ERROR(100, "UNKNOWN_ERROR"),

    // 表示刷新票据超时，需要重新登录
    RT_OVERDUE(201011, "RT_OVERDUE"),

    // 表示票据无效，请重新获取
    AT_INVALID(201013, "AT_INVALID"),

    // 表示取消授权失败
    CANCEL_GRANT_FAILURE(202003, "CANCEL_GRANT_FAILURE"),

    // 表示服务未连接(连接失败、断开)
    SERVICE_NOT_CONNECT(-1, "SERVICE_NOT_CONNECT"),

    // 表示Ota新版本文件过大
    OTA_NOT_UPGRADABLE_TOO_LARGE(1001, "OTA_NOT_UPGRADABLE_TOO_LARGE"),

    // 表示Ota升级新版本非法
    OTA_NOT_UPGRADABLE_ILLEGAL(1002, "OTA_NOT_UPGRADABLE_ILLEGAL"),

    // 表示Ota升级时电量不足
    OTA_NOT_UPGRADABLE_LOW_POWER(1003, "OTA_NOT_UPGRADABLE_LOW_POWER"),

    // 表示Ota升级固件异常
    OTA_NOT_UPGRADABLE_FIRMWARE_EXCEPTION(1004, "OTA_NOT_UPGRADABLE_FIRMWARE_EXCEPTION"),

    // 作为端侧注册为 ST 设备失败时返回
    SELF_REGISTER_AS_ST_DEV_ERROR(3001, "SELF_REGISTER_AS_ST_DEV_ERROR"),
    // 作为端侧与 ST 设备解绑失败时返回
    SELF_UNREGISTER_FROM_ST_DEV_ERROR(3002, "SELF_UNREGISTER_FROM_ST_DEV_ERROR"),
    // 注册为主控设备失败时返回
    SELF_REGISTER_AS_MASTER_DEV_ERROR(3003, "SELF_REGISTER_AS_MASTER_DEV_ERROR"),
    // 与主控设备解绑失败时返回
    SELF_UNREGISTER_FROM_MASTER_DEV_ERROR(3004, "SELF_UNREGISTER_FROM_MASTER_DEV_ERROR"),
    // MQTT 连接失败
    MQTT_CONNECT_ERROR(3005, "MQTT_CONNECT_ERROR"),
    // 无需 DFX
    NO_NEED_DFX(3006, "NO_NEED_DFX"),

    // 表示打开传输通道失败.
    OPEN_SESSION_ERROR(25, "OPEN_SESSION_ERROR"),

    // 表示发送消息失败
    SEND_MESSAGE_FAIL(26, "SEND_MESSAGE_FAIL"),

    // 表示关闭通道错误
    CLOSE_SESSION_ERROR(27, "CLOSE_SESSION_ERROR"),

    // 表示通道为空
    CHANNEL_IS_NULL_ERROR(28, "CHANNEL_IS_NULL_ERROR"),

    // 表示设备认证码无效
    BLE_DEVICE_AUTH_CODE_INVALID(29, "BLE_DEVICE_AUTH_CODE_INVALID"),

    // 表示蓝牙未开启
    BLUETOOTH_STATE_IS_NOT_ON_ERROR(30, "BLUETOOTH_STATE_IS_NOT_ON_ERROR"),

    // 表示未申请蓝牙权限
    APP_NOT_HAVE_BLUETOOTH_PERMISSION(31, "APP_NOT_HAVE_BLUETOOTH_PERMISSION"),

    // 表示 Nearby 打开会话超时
    NEARBY_OPENSESSION_TIMEOUT(32, "NEARBY_OPENSESSION_TIMEOUT"),

    // 表示升级被中断
    OTA_UPGRADE_STOP(33, "OTA_UPGRADE_STOP"),

    // 表示版本检查被中断
    OTA_CHECKVERSION_STOP(34, "OTA_CHECKVERSION_STOP"),

    // 表示空的错误码
    EMPTY_ERROR_CODE(-2, "EMPTY_ERROR_CODE"),
    /**
     * Closes the list at EMPTY_ERROR_CODE, ordinal 57, so values() has 58 entries with ordinals 0
     * to 57.
     */
    ;

    /**
     * 错误码与枚举的映射关系。
     */
    private static final HashMap<Integer, ErrorCode> codeMap = new HashMap<>();

    static {
        // Filled in a static block because the constants are built before codeMap is initialized,
        // so the constructor could not add to the map.
        for (ErrorCode error : ErrorCode.values()) {
            // Negative codes are keys like any others: -1 maps to SERVICE_NOT_CONNECT and -2 to
            // EMPTY_ERROR_CODE.
            codeMap.put(error.errorCode, error);
        }
    }

    /**
     * Runs once for each constant during class initialization, before codeMap exists.
     */
    ErrorCode(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * 错误码
     */
    private int errorCode;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public final String getErrorMsg() {
        // Returns the text form, which equals name() for every constant except
        // BLE_CONNECTION_LOST.
        return errorMsg;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not errorCode. TIMEOUT writes 22, which matches its code, but
        // SERVICE_NOT_CONNECT writes 36, not -1, and the reader must map the ordinal back the same
        // way.
        dest.writeInt(ordinal());
    }

    /**
     * 反序列化 ErrorCode 对象
     */
    public static final Creator<ErrorCode> CREATOR = new Creator<ErrorCode>() {
        @Override
        public ErrorCode createFromParcel(Parcel source) {
            int index = source.readInt();
            // Any value of 58 or more reads back as UNKNOWN_ERROR, whose ordinal is 32 and code is
            // 100.
            return index < ErrorCode.values().length ?
                    ErrorCode.values()[index] : ErrorCode.UNKNOWN_ERROR;
        }

        @Override
        public ErrorCode[] newArray(int size) {
            return new ErrorCode[size];
        }
    };
}
