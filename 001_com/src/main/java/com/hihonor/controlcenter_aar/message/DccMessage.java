/*
 * Mutable holder for the fields every message carries: the source and destination device and
 * business ids, a type name, payload content, version, sequence, timestamp and an extra string.
 * The fields are protected, so subclasses such as CallBusinessMessage assign them directly. The
 * accessors do no validation, and toString prints every field.
 */
package com.hihonor.controlcenter_aar.message;

/**
 * Class with only the base message properties
 *
 */
public class DccMessage {
    /**
     * Printed as addStr by toString. CallBusinessMessage's command constructor does not set it, so
     * it stays null there.
     */
    protected String additionalStr;

    protected String content;

    /**
     * Destination ids pair with the source ids. CallBusinessMessage matches them against a
     * command's remote ids, or against its local ids when swapped.
     */
    protected String destBusinessId;

    protected String destDeviceId;

    /**
     * CallBusinessMessage sets this to "CallBusinessMessage"; it is null until something assigns
     * it.
     */
    protected String messageType;

    protected int sequence;

    protected String sourceBusinessId;

    protected String sourceDeviceId;

    /**
     * Used as an exact-match key by CallBusinessMessage.equalsCallBusinessCmd, so changing it
     * after construction breaks matching with the original command.
     */
    protected long timestamp;

    protected int version;

    public String getAdditionalStr() {
        return additionalStr;
    }

    public String getContent() {
        return content;
    }

    public String getDestBusinessId() {
        return destBusinessId;
    }

    public String getDestDeviceId() {
        return destDeviceId;
    }

    public String getMessageType() {
        return messageType;
    }

    public int getSequence() {
        return sequence;
    }

    public String getSourceBusinessId() {
        return sourceBusinessId;
    }

    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getVersion() {
        return version;
    }

    public void setAdditionalStr(String additionalStr) {
        this.additionalStr = additionalStr;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDestBusinessId(String destBusinessId) {
        this.destBusinessId = destBusinessId;
    }

    public void setDestDeviceId(String destDeviceId) {
        this.destDeviceId = destDeviceId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setSourceBusinessId(String sourceBusinessId) {
        this.sourceBusinessId = sourceBusinessId;
    }

    public void setSourceDeviceId(String sourceDeviceId) {
        this.sourceDeviceId = sourceDeviceId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Subclasses that override toString do not call this, so their output uses their own labels.
     */
    @Override
    public String toString() {
        return "DccMessage{"
                + "messageType='"
                + messageType
                + '\''
                + ", sourceDeviceId='"
                + sourceDeviceId
                + '\''
                + ", sourceBusinessId='"
                + sourceBusinessId
                + '\''
                + ", destDeviceId='"
                + destDeviceId
                + '\''
                + ", destBusinessId='"
                + destBusinessId
                + '\''
                + ", content='"
                + content
                + '\''
                + ", version="
                + version
                + ", sequence="
                + sequence
                + ", timestamp="
                + timestamp
                + ", addStr="
                + additionalStr
                + '}';
    }
}
