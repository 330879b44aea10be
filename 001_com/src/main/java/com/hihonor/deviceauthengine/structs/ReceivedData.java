package com.hihonor.deviceauthengine.structs;

import org.json.JSONObject;

/**
 * class for storing received data
 */
public class ReceivedData {
    private int mMessageCode;

    private JSONObject mPayload;

    /**
     * Message code starts at 0 and payload at null.
     */
    public ReceivedData() {
        // message code and message payload of received data are empty at first.
    }

    public ReceivedData(int messageCode, JSONObject payload) {
        this.mMessageCode = messageCode;
        // Payload is kept by reference, so later changes to the JSONObject show through
        // getPayload.
        this.mPayload = payload;
    }

    public int getMessageCode() {
        return mMessageCode;
    }

    public JSONObject getPayload() {
        return mPayload;
    }

    public void setMessageCode(int messageCode) {
        this.mMessageCode = messageCode;
    }

    public void setPayload(JSONObject payload) {
        this.mPayload = payload;
    }
}
