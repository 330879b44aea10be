package com.hihonor.devicemanager;

/**
 * 接口异常信息
 */
public class DeviceException extends Exception{
    private ErrorCode errorCode; // 错误码，详情请参考ErrorCode

    /**
     * 根据入参设置异常结果
     * @param errorCode 错误码
     * @param msg 错误消息
     */
    public DeviceException(ErrorCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * With this constructor errorCode stays null, so getErrorCode returns null.
     */
    public DeviceException(String msg) {
        super(msg);
    }


    public final ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * 获取异常错误消息
     * @return 错误消息
     */
    @Override
    public final String getMessage() {
        return super.getMessage();
    }

    /**
     * 将异常结果转为字符串
     * @return 字符串形式的异常信息
     */
    @Override
    public final String toString() {
        return super.toString();
    }
}
