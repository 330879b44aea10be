package com.hihonor.hwddmp.connection.bluetooth.mbb;

import java.util.Arrays;

/**
 * One command of the MagicLink business layer: a service id byte, a command id byte and a payload
 * of TLVs (the same TLV form as {@link MbbCommand}).
 */
public class MLinkCommand {
    private final byte[] mLinkData;

    private MLinkCommand(byte[] mLinkData) {
        this.mLinkData = mLinkData;
    }

    /**
     * @param data service id, command id, then the TLVs
     * @return the command, or null when data has no ids
     */
    public static MLinkCommand encode(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        return new MLinkCommand(data.clone());
    }

    public int getServiceId() {
        return mLinkData[0] & 0xFF;
    }

    public int getCommandId() {
        return mLinkData[1] & 0xFF;
    }

    /**
     * @return the whole command, to send
     */
    public byte[] getMLinkData() {
        return mLinkData;
    }

    /**
     * @return the TLVs after the ids
     */
    public byte[] getPayload() {
        return Arrays.copyOfRange(mLinkData, 2, mLinkData.length);
    }
}
