package com.hihonor.hwddmp.msgservice;

import com.hihonor.hwddmp.msgservice.IMsgCallBack;

/** Binder interface of MsgService: send a message or remote call to another device. */
interface IMsgService {
    int sendMsg(String jsonFormat, String message, IMsgCallBack cb);
}
