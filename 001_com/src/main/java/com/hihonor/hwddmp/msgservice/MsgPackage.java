/*
 * Bundles one message with its callback, sequence number, receive timestamp and an optional
 * timeout task into a single value. Each constructor stores its arguments once through private
 * setters, and only getters are public, so a package's fields stay as constructed.
 */
package com.hihonor.hwddmp.msgservice;

/**
 * Message information data class
 *
 */
public class MsgPackage {
    private static final String TAG = "MsgPackage";

    private MessageData msgData;// Message Object
    private IMsgCallBack msgCallBack;// Asynchronous call return
    private long recieveTimeStamp;// 消息接收时间戳
    private long msgSeqNum;// 消息序列号
    /**
     * Null for packages built with the four-argument constructor.
     */
    private Runnable timeOutRunnable;

    public MsgPackage(MessageData inMsgData, long inMsgSeqNum, long inRecieveTimeStamp,
                      IMsgCallBack inMsgCallBack, Runnable inRunnable) {
        registerMsgCallBack(inMsgCallBack);
        setMessageData(inMsgData);
        setMsgSeqNum(inMsgSeqNum);
        setRecieveTimeStamp(inRecieveTimeStamp);
        setTimeOutRunnable(inRunnable);
    }

    /**
     * Behaves like the five-argument constructor but stores no timeout task.
     */
    public MsgPackage(MessageData inMsgData, long inMsgSeqNum, long inRecieveTimeStamp,
                      IMsgCallBack inMsgCallBack) {
        registerMsgCallBack(inMsgCallBack);
        setMessageData(inMsgData);
        setMsgSeqNum(inMsgSeqNum);
        setRecieveTimeStamp(inRecieveTimeStamp);
        setTimeOutRunnable(null);
    }

    private void registerMsgCallBack(IMsgCallBack inMsgCallBack) {
        msgCallBack = inMsgCallBack;
    }

    private void setMessageData(MessageData inMsgData) {
        msgData = inMsgData;
    }

    private void setMsgSeqNum(long inMsgSeqNum) {
        msgSeqNum = inMsgSeqNum;
    }

    private void setRecieveTimeStamp(long inRecieveTimeStamp) {
        recieveTimeStamp = inRecieveTimeStamp;
    }

    private void setTimeOutRunnable(Runnable inRunnable) {
        timeOutRunnable = inRunnable;
    }

    public MessageData getMessageData() {
        return msgData;
    }

    public IMsgCallBack getMsgCallBack() {
        return msgCallBack;
    }

    public long getMsgSeqNum() {
        return msgSeqNum;
    }

    public long getRecieveTimeStamp() {
        return recieveTimeStamp;
    }

    /**
     * May return null, so callers must check before posting or running the task.
     */
    public Runnable getTimeOutRunnable() {
        return timeOutRunnable;
    }
}
