/*
 * Message form of a call-business command. The constructor copies a CallBusinessCmd into the
 * inherited DccMessage fields plus call-specific ones, mapping the command's local side to source
 * and its remote side to destination. equalsCallBusinessCmd matches a message back to a command
 * whether the command's local/remote ids line up with the message's source/dest or with the pair
 * swapped. toString and toSimpleString render the same fields for logging, the latter with shorter
 * labels.
 */
package com.hihonor.controlcenter_aar.message;

import android.text.TextUtils;

import com.hihonor.controlcenter_aar.bean.ApplicationInfo;
import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;

import java.util.Objects;

/**
 * Message built from a call business command
 *
 */
public class CallBusinessMessage extends DccMessage {
    /**
     * Compared with TextUtils.equals in equalsCallBusinessCmd, so two null modes count as equal.
     */
    protected String mode;

    /**
     * Compared with Objects.equals, so matching depends on ApplicationInfo's own equals.
     */
    protected ApplicationInfo applicationInfo;

    /**
     * Copied from the command, but not part of equalsCallBusinessCmd.
     */
    protected int callBackType;

    protected String destDeviceType;

    /**
     * Neither this id nor roleSourceDeviceId below takes part in equalsCallBusinessCmd.
     */
    protected String operationDeviceId;

    protected String roleSourceDeviceId;

    protected int operation;

    protected String sourceDeviceType;

    /**
     * Leaves every field at its default (null or 0), including messageType.
     */
    public CallBusinessMessage() {
    }

    /**
     * Entity comparison only compares some important data
     *
     * @param cmd Cmd to be compared
     * @return Is equal
     */
    public boolean equalsCallBusinessCmd(CallBusinessCmd cmd) {
        // For a value of this parameter type, this test fails only on null, so a null cmd returns
        // false instead of throwing.
        if (!(cmd instanceof CallBusinessCmd)) {
            return false;
        }
        // Timestamp, operation, mode and application info must match exactly. Content, version,
        // sequence, device types, callBackType and the two extra device ids are ignored. Example:
        // a message with source A and dest B matches a command with local A and remote B, and also
        // one with local B and remote A.
        return timestamp == cmd.getTimestamp()
                && operation == cmd.getOperation()
                && TextUtils.equals(mode, cmd.getMode())
                && Objects.equals(applicationInfo, cmd.getApplicationInfo())
                && ((TextUtils.equals(sourceDeviceId, cmd.getLocalDeviceId())
                        && TextUtils.equals(destDeviceId, cmd.getRemoteDeviceId())
                        && TextUtils.equals(sourceBusinessId, cmd.getLocalBusinessId())
                        && TextUtils.equals(destBusinessId, cmd.getRemoteBusinessId()))
                        || (TextUtils.equals(destDeviceId, cmd.getLocalDeviceId())
                                && TextUtils.equals(sourceDeviceId, cmd.getRemoteDeviceId())
                                && TextUtils.equals(destBusinessId, cmd.getLocalBusinessId())
                                && TextUtils.equals(
                                        sourceBusinessId, cmd.getRemoteBusinessId())));
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public int getCallBackType() {
        return callBackType;
    }

    public String getDestDeviceType() {
        return destDeviceType;
    }

    public String getMode() {
        return mode;
    }

    public int getOperation() {
        return operation;
    }

    public String getOperationDeviceId() {
        return operationDeviceId;
    }

    public String getRoleSourceDeviceId() {
        return roleSourceDeviceId;
    }

    public String getSourceDeviceType() {
        return sourceDeviceType;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setCallBackType(int callBackType) {
        this.callBackType = callBackType;
    }

    public void setDestDeviceType(String destDeviceType) {
        this.destDeviceType = destDeviceType;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setOperationDeviceId(String operationDeviceId) {
        this.operationDeviceId = operationDeviceId;
    }

    public void setRoleSourceDeviceId(String roleSourceDeviceId) {
        this.roleSourceDeviceId = roleSourceDeviceId;
    }

    public void setSourceDeviceType(String sourceDeviceType) {
        this.sourceDeviceType = sourceDeviceType;
    }

    /**
     * Shorter string form with abbreviated field names
     *
     * @return String info
     */
    public String toSimpleString() {
        // Holds the same fields in the same order as toString, under abbreviated labels. String
        // fields are quoted; numbers and applicationInfo are not.
        return "CallBusinessMessage{"
                + "msgType='"
                + messageType
                + '\''
                + ", srcDevId='"
                + sourceDeviceId
                + '\''
                + ", srcDevType='"
                + sourceDeviceType
                + '\''
                + ", srcBID='"
                + sourceBusinessId
                + '\''
                + ", destDevId='"
                + destDeviceId
                + '\''
                + ", destDevType='"
                + destDeviceType
                + '\''
                + ", destBID='"
                + destBusinessId
                + '\''
                + ", op="
                + operation
                + ", mode='"
                + mode
                + '\''
                + ", content='"
                + content
                + '\''
                + ", ver="
                + version
                + ", seq="
                + sequence
                + ", appInfo="
                + applicationInfo
                + ", callBackType="
                + callBackType
                + ", time="
                + timestamp
                + ", roleSrcDevId='"
                + roleSourceDeviceId
                + '\''
                + ", operDevId='"
                + operationDeviceId
                + '\''
                + ", extraStr="
                + additionalStr
                + '}';
    }

    @Override
    public String toString() {
        // Lists the inherited routing, content, version, sequence, timestamp and additionalStr
        // fields alongside this class's own; null values print as null.
        return "CallBusinessMessage{"
                + "messageType='"
                + messageType
                + '\''
                + ", sourceDeviceId='"
                + sourceDeviceId
                + '\''
                + ", sourceDeviceType='"
                + sourceDeviceType
                + '\''
                + ", sourceBusinessId='"
                + sourceBusinessId
                + '\''
                + ", destDeviceId='"
                + destDeviceId
                + '\''
                + ", destDeviceType='"
                + destDeviceType
                + '\''
                + ", destBusinessId='"
                + destBusinessId
                + '\''
                + ", operation="
                + operation
                + ", mode='"
                + mode
                + '\''
                + ", content='"
                + content
                + '\''
                + ", version="
                + version
                + ", sequence="
                + sequence
                + ", applicationInfo="
                + applicationInfo
                + ", callBackType="
                + callBackType
                + ", timestamp="
                + timestamp
                + ", roleSrcDevId='"
                + roleSourceDeviceId
                + '\''
                + ", operDevId='"
                + operationDeviceId
                + '\''
                + ", extraStr="
                + additionalStr
                + '}';
    }

    /**
     * A null command throws NullPointerException at the first getter. The mapping here is the one
     * the first branch of equalsCallBusinessCmd checks, so a message built from a command always
     * matches that command.
     */
    public CallBusinessMessage(CallBusinessCmd callBusinessCmd) {
        this.mode = callBusinessCmd.getMode();
        this.operation = callBusinessCmd.getOperation();
        this.sourceDeviceType = callBusinessCmd.getLocalDeviceType();
        this.destDeviceType = callBusinessCmd.getRemoteDeviceType();
        this.sourceBusinessId = callBusinessCmd.getLocalBusinessId();
        this.destBusinessId = callBusinessCmd.getRemoteBusinessId();
        this.sourceDeviceId = callBusinessCmd.getLocalDeviceId();
        this.destDeviceId = callBusinessCmd.getRemoteDeviceId();
        // This type name is set only here; the no-arg constructor leaves it null.
        this.messageType = "CallBusinessMessage";
        // The command's extra string becomes content; additionalStr is not set and stays null.
        this.content = callBusinessCmd.getExtraString();
        this.version = callBusinessCmd.getVersion();
        this.sequence = callBusinessCmd.getSequence();
        this.applicationInfo = callBusinessCmd.getApplicationInfo();
        this.callBackType = callBusinessCmd.getCallBackType();
        this.timestamp = callBusinessCmd.getTimestamp();
        this.operationDeviceId = callBusinessCmd.getOperationDeviceId();
        this.roleSourceDeviceId = callBusinessCmd.getRoleSourceDeviceId();
    }
}
