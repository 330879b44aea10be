package com.hihonor.hwddmp.msgservice;

/**
 * Told when the reply to a message sent to another device comes back.
 */
public interface MessageResultListener {
    void onResultReceived(long msgSeqNum, String msgId, int result, String value);
}
