/*
 * Base class for response messages ("read_rsp", "write_rsp" and "exec_rsp"). Each carries version,
 * method, requestId and an errcode field. Equality and hashing depend only on the subclass's
 * obtainIdentifier. parse converts bytes into the runtime subclass of the instance it is called on
 * and discards the result when the method in the data does not equal that identifier. The return
 * type is narrowed to ProfileProtocol.
 */
package com.hihonor.hwddmp.control.protocol;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.JsonUtils;

import java.util.Objects;

public abstract class ProfileRspProtocol implements ProfileProtocol, RspProtocol {
    public final static String
            GET_PROPERTY_RESPONSE = "read_rsp",
            SET_PROPERTY_RESPONSE = "write_rsp",
            DEVICE_CONTROL_RESPONSE = "exec_rsp";

    /**
     * Named values for the errcode field.
     */
    public final static int
            SUCCESS = 0,
            FAIL = 1;

    @JSONField(name = "version")
    protected String version = "1.0.0";
    @JSONField(name = "method")
    protected String method;
    @JSONField(name = "requestId")
    protected int requestId;
    /**
     * Serialized as "errcode". It is private, so subclasses reach it only through the getter and
     * setter. After the no-argument constructor it is 0, the same value as SUCCESS.
     */
    @JSONField(name = "errcode")
    private int errorCode;

    /**
     * method stays null and errorCode stays 0 until they are set or parsed.
     */
    public ProfileRspProtocol(){

    }

    public ProfileRspProtocol(String method, int requestId, int errorCode){
        this.method = method;
        this.requestId = requestId;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Compares identifiers only, so responses with different requestId or errorCode values are
     * still equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if(!(obj instanceof Protocol)){
            return false;
        }
        Protocol other = (Protocol) obj;

        return Objects.equals(this.obtainIdentifier(), other.obtainIdentifier());
    }

    /**
     * Hashes the identifier alone, to match equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(obtainIdentifier());
    }

    /**
     * 根据二进制数据还原出对应的 Protocol 对象。
     * 如果数据中的 method 与当前协议标识不一致，返回 null。
     * @param rspData 二进制数据
     * @return 生成的 Protocol 对象。
     */
    @Override
    public ProfileProtocol parse(byte[] rspData) {
        // Decoded with the platform default charset.
        String json = new String(rspData);
        // getClass() resolves to the concrete response subclass, so the parsed object has the
        // template's type.
        ProfileRspProtocol rsp = JsonUtils.readObjectFromJson(json, ProfileRspProtocol.this.getClass());
        if(rsp == null){
            return null;
        }

        // A mismatched method, such as "exec_rsp" data given to a "read_rsp" template, yields
        // null.
        if(Objects.equals(rsp.method, ProfileRspProtocol.this.obtainIdentifier())){
            return rsp;
        }else{
            return null;
        }
    }

}
