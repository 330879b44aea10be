package com.hihonor.hwddmp.msgservice;

/** Reply of MsgService to the client that sent a message. */
interface IMsgCallBack {
    void onMsgCallBack(String msg);
}
