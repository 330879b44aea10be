/*
 * Wraps a CallBusinessMessage and answers each local or remote getter by picking the message's
 * source or destination field according to isCalledByRemote. Fields without a side, such as
 * operation and sequence, pass straight through. The DccAarCallBack is attached after construction
 * through setDccAarCallBack and stays null until then.
 */
package com.hihonor.controlcenter_aar.bean;

import com.hihonor.controlcenter_aar.DccAarCallBack;
import com.hihonor.controlcenter_aar.message.CallBusinessMessage;

/**
 * A control-centre command as the business sees it: from this device's side (local/remote).
 * A message sent by a remote device names that device as its source, so local and remote are
 * swapped for it.
 */
public class CallBusinessCmd {
    private final CallBusinessMessage message;

    /**
     * Fixed at construction; flipping it would swap all six local and remote getters at once.
     */
    private final boolean isCalledByRemote;

    private DccAarCallBack dccAarCallBack;

    public CallBusinessCmd(CallBusinessMessage message, boolean isCalledByRemote) {
        this.message = message;
        this.isCalledByRemote = isCalledByRemote;
    }

    public boolean isCalledByRemote() {
        return isCalledByRemote;
    }

    public ApplicationInfo getApplicationInfo() {
        return message.getApplicationInfo();
    }

    public int getCallBackType() {
        return message.getCallBackType();
    }

    public String getExtraString() {
        return message.getContent();
    }

    /**
     * DccAarApi keys its stored connections by this id. Example: a remote message with source
     * business A on device X and destination business B on device Y gives local business B and
     * remote device X; the same message sent locally gives local business A and remote device Y.
     */
    public String getLocalBusinessId() {
        return isCalledByRemote ? message.getDestBusinessId() : message.getSourceBusinessId();
    }

    public String getRemoteBusinessId() {
        return isCalledByRemote ? message.getSourceBusinessId() : message.getDestBusinessId();
    }

    public String getLocalDeviceId() {
        return isCalledByRemote ? message.getDestDeviceId() : message.getSourceDeviceId();
    }

    public String getRemoteDeviceId() {
        return isCalledByRemote ? message.getSourceDeviceId() : message.getDestDeviceId();
    }

    public String getLocalDeviceType() {
        return isCalledByRemote ? message.getDestDeviceType() : message.getSourceDeviceType();
    }

    public String getRemoteDeviceType() {
        return isCalledByRemote ? message.getSourceDeviceType() : message.getDestDeviceType();
    }

    public String getMode() {
        return message.getMode();
    }

    /**
     * DccAarApi treats 1 as connect and 0 as disconnect; any other value leaves its stored
     * connections unchanged.
     */
    public int getOperation() {
        return message.getOperation();
    }

    public String getOperationDeviceId() {
        return message.getOperationDeviceId();
    }

    public String getRoleSourceDeviceId() {
        return message.getRoleSourceDeviceId();
    }

    public int getSequence() {
        return message.getSequence();
    }

    public long getTimestamp() {
        return message.getTimestamp();
    }

    public int getVersion() {
        return message.getVersion();
    }

    public DccAarCallBack getDccAarCallBack() {
        return dccAarCallBack;
    }

    public void setDccAarCallBack(DccAarCallBack dccAarCallBack) {
        this.dccAarCallBack = dccAarCallBack;
    }

    /**
     * Uses the message's short form, as in the log line of DccAarApi.replyOperationResult;
     * toString prints the whole message.
     */
    public String toSimpleString() {
        return "CallBusinessCmd{remote=" + isCalledByRemote + ", " + message.toSimpleString() + "}";
    }

    @Override
    public String toString() {
        return "CallBusinessCmd{remote=" + isCalledByRemote + ", " + message + "}";
    }
}
