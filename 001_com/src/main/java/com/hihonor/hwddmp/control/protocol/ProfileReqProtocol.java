/*
 * Base class for request messages ("read_req", "write_req" and "exec_req"). Each message carries
 * version, method and requestId as JSON fields. The subclass's obtainIdentifier decides both
 * equality and parsing. equals and hashCode look at the identifier alone. parse deserializes bytes
 * into the caller's concrete class and returns the result only if its method field equals that
 * identifier, so a subclass instance serves as a parsing template.
 */
package com.hihonor.hwddmp.control.protocol;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.JsonUtils;

import java.util.Objects;

public abstract class ProfileReqProtocol implements ProfileProtocol, ReqProtocol {
    public final static String
            GET_PROPERTY_REQUEST = "read_req",
            SET_PROPERTY_REQUEST = "write_req",
            DEVICE_CONTROL_REQUEST = "exec_req";

    @JSONField(name = "version")
    protected String version = "1.0.0";
    @JSONField(name = "method")
    protected String method;
    @JSONField(name = "requestId")
    protected int requestId;

    /**
     * Leaves method null and requestId 0 until a subclass or the JSON data fills them in.
     */
    public ProfileReqProtocol(){

    }

    public ProfileReqProtocol(String method, int requestId){
        this.method = method;
        this.requestId = requestId;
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
     * Any two Protocol objects with the same identifier are equal, even if their requestId or
     * version differ.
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
     * Uses the identifier alone, consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.obtainIdentifier());
    }

    /**
     * 根据二进制数据还原出对应的 Protocol 对象。
     * 如果数据中的 method 与当前协议标识不一致，返回 null。
     * @param reqData 二进制数据
     * @return 生成的 Protocol 对象。
     */
    @Override
    public Protocol parse(byte[] reqData) {
        // The platform default charset is used here, so it must match the sender's encoding.
        String json = new String(reqData);
        // The target type is the runtime subclass of this template, not the abstract base.
        ProfileReqProtocol parsed = JsonUtils.readObjectFromJson(json, ProfileReqProtocol.this.getClass());
        if(parsed == null){
            return null;
        }

        // Data whose method is, for example, "write_req" parsed through a "read_req" template
        // returns null.
        if(Objects.equals(parsed.method, ProfileReqProtocol.this.obtainIdentifier())){
            return parsed;
        }else{
            return null;
        }
    }

}
