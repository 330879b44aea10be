/*
 * Holds the fields of one message and converts them to and from a JSONObject whose keys are the
 * field names. writeToJson and readFromJson are meant to be used as a pair: null strings are left
 * out when writing and come back as null when reading, while numbers and the boolean are always
 * written. When reading, only msgSeqNum and msgFlag must be present; any other missing key reads
 * as 0, false or null.
 */
package com.hihonor.hwddmp.msgservice;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cross-device message or its reply (msgFlag 0 request, 1 reply), carried as JSON.
 */
public class MessageData {
    private static final String TAG = "MessageData";

    private int msgVer;
    private int msgFlag;
    /**
     * Read as -1 when the key is present but its value cannot be turned into a number.
     */
    private long msgSeqNum;
    private String msgId;
    private int msgCmd;
    private String msgCmdData;
    private String uri;
    private String method;
    private String senderPkg;
    private String senderSign;
    private String sourceDeviceId;
    private String targetDeviceId;
    /**
     * Written and read under the key "privileged", while its setter is named setPrivilege.
     */
    private boolean privileged;
    private int result;
    private String resultValue;

    /**
     * The message in JSON, or null when it can't be written.
     */
    public JSONObject writeToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("msgVer", msgVer);
            json.put("msgFlag", msgFlag);
            json.put("msgSeqNum", msgSeqNum);
            // putOpt skips null values, so an unset string is missing from the JSON rather than
            // stored as JSON null.
            json.putOpt("msgId", msgId);
            json.put("msgCmd", msgCmd);
            json.putOpt("msgCmdData", msgCmdData);
            json.putOpt("uri", uri);
            json.putOpt("method", method);
            json.putOpt("senderPkg", senderPkg);
            json.putOpt("senderSign", senderSign);
            json.putOpt("sourceDeviceId", sourceDeviceId);
            json.putOpt("targetDeviceId", targetDeviceId);
            // Primitive fields are written even at their defaults of 0 or false.
            json.put("privileged", privileged);
            json.put("result", result);
            json.putOpt("resultValue", resultValue);
        } catch (JSONException e) {
            Log.e(TAG, "writeToJson failed");
            return null;
        }
        return json;
    }

    /**
     * The message the JSON holds, or null when it lacks the sequence number or flag.
     */
    public static MessageData readFromJson(JSONObject json) {
        // Only the presence of these two keys is checked, not the type of their values.
        if (json == null || !json.has("msgSeqNum") || !json.has("msgFlag")) {
            return null;
        }
        MessageData data = new MessageData();
        data.msgVer = json.optInt("msgVer", 0);
        data.msgFlag = json.optInt("msgFlag", 0);
        // Numbers are coerced by org.json. For example, "msgSeqNum":"12" reads as 12, while
        // "msgSeqNum":"abc" falls back to -1.
        data.msgSeqNum = json.optLong("msgSeqNum", -1);
        // A null fallback keeps an absent string null, which matches how writeToJson leaves nulls
        // out.
        data.msgId = json.optString("msgId", null);
        data.msgCmd = json.optInt("msgCmd", 0);
        data.msgCmdData = json.optString("msgCmdData", null);
        data.uri = json.optString("uri", null);
        data.method = json.optString("method", null);
        data.senderPkg = json.optString("senderPkg", null);
        data.senderSign = json.optString("senderSign", null);
        data.sourceDeviceId = json.optString("sourceDeviceId", null);
        data.targetDeviceId = json.optString("targetDeviceId", null);
        data.privileged = json.optBoolean("privileged", false);
        data.result = json.optInt("result", 0);
        data.resultValue = json.optString("resultValue", null);
        return data;
    }

    public int getMsgVer() {
        return msgVer;
    }

    public void setMsgVer(int msgVer) {
        this.msgVer = msgVer;
    }

    public int getMsgFlag() {
        return msgFlag;
    }

    public void setMsgFlag(int msgFlag) {
        this.msgFlag = msgFlag;
    }

    public long getMsgSeqNum() {
        return msgSeqNum;
    }

    public void setMsgSeqNum(long msgSeqNum) {
        this.msgSeqNum = msgSeqNum;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getMsgCmd() {
        return msgCmd;
    }

    public void setMsgCmd(int msgCmd) {
        this.msgCmd = msgCmd;
    }

    public String getMsgCmdData() {
        return msgCmdData;
    }

    public void setMsgCmdData(String msgCmdData) {
        this.msgCmdData = msgCmdData;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSenderPkg() {
        return senderPkg;
    }

    public void setSenderPkg(String senderPkg) {
        this.senderPkg = senderPkg;
    }

    public String getSenderSign() {
        return senderSign;
    }

    public void setSenderSign(String senderSign) {
        this.senderSign = senderSign;
    }

    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    public void setSourceDeviceId(String sourceDeviceId) {
        this.sourceDeviceId = sourceDeviceId;
    }

    public void setTargetDeviceId(String targetDeviceId) {
        this.targetDeviceId = targetDeviceId;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    /**
     * Sets the field that writeToJson puts under "privileged" and that isPrivileged returns.
     */
    public void setPrivilege(boolean privileged) {
        this.privileged = privileged;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getResultValue() {
        return resultValue;
    }

    /**
     * A null resultValue is left out of the JSON and reads back as null.
     */
    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }
}
