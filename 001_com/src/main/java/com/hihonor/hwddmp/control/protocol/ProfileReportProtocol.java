/*
 * Base class for report messages ("report_event" and "report_status"). Each message carries
 * version, method and requestId as JSON fields. The concrete subclass supplies obtainIdentifier,
 * and both equality and parsing depend on it. An instance of a subclass can act as a template:
 * parse turns raw bytes into that same subclass and keeps the result only when its method matches
 * the identifier.
 */
package com.hihonor.hwddmp.control.protocol;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.JsonUtils;

import java.util.Objects;

public abstract class ProfileReportProtocol implements ProfileProtocol, ReportProtocol {
    public final static String
            REPORT_EVENT = "report_event",
            REPORT_STATUS = "report_status";

    @JSONField(name = "version")
    protected String version = "1.0.0";
    @JSONField(name = "method")
    protected String method;
    @JSONField(name = "requestId")
    protected int requestId;

    /**
     * Leaves method null and requestId 0, so subclasses set the method themselves.
     */
    public ProfileReportProtocol(){

    }

    public ProfileReportProtocol(String method, int requestId){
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
     * Equality compares identifiers only: two ReportEvent objects with requestIds 1 and 2 are
     * equal, and so is any Protocol that returns the same identifier.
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
     * Hashes the identifier alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.obtainIdentifier());
    }

    /**
     * 根据二进制数据还原出对应的 Protocol 对象。
     * 如果数据中的 method 与当前协议标识不一致，返回 null。
     * @param rspData 二进制数据
     * @return 生成的 Protocol 对象。
     */
    @Override
    public Protocol parse(byte[] rspData) {
        // Decodes with the platform default charset, so the sender must encode with a matching
        // charset.
        String json = new String(rspData);
        // getClass() gives the runtime subclass, so a ReportStatus template produces a
        // ReportStatus.
        ProfileReportProtocol parsed = JsonUtils.readObjectFromJson(json, ProfileReportProtocol.this.getClass());
        if(parsed == null){
            return null;
        }

        // Rejects bytes for another message type: report_status data parsed with a report_event
        // template yields null.
        if(Objects.equals(parsed.method, ProfileReportProtocol.this.obtainIdentifier())){
            return parsed;
        }else{
            return null;
        }
    }

}
