package com.hihonor.controlcenter_aar;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.DccResult;

/**
 * Lets a business answer a command it got from the control centre.
 */
public interface DccAarCallBack {
    void replyOperationResult(CallBusinessCmd cmd, int retCode);

    void replyOperationResult(CallBusinessCmd cmd, String result);

    void replyOperationResult(CallBusinessCmd cmd, DccResult result);
}
