/*
 * Mutable answer holder. DccAarApi.replyOperationResult treats any retCode other than 0 on a
 * connect as a failure and removes the device. A new instance starts with retCode 0 and a null
 * msg.
 */
package com.hihonor.controlcenter_aar.bean;

/**
 * The answer of a business to a control-centre command.
 */
public class DccResult {
    private int retCode;

    private String msg;

    public DccResult() {
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "DccResult{retCode=" + retCode + ", msg='" + msg + "'}";
    }
}
