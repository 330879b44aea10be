/*
 * Callback contract that a business implements to receive control-center commands. connect and
 * disconnect must be provided, while the pre-check and a general operate have defaults. The
 * default check lets every command through, and the default operate only logs by operation code
 * and reports success.
 */
package com.hihonor.controlcenter_aar;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.common.DccAarLog;

public interface ControlCenterCallBack {
    default boolean checkBeforeOperation(CallBusinessCmd cmd) {
        return true;
    }

    boolean connect(CallBusinessCmd cmd);

    boolean disConnect(CallBusinessCmd cmd);

    /**
     * Reached for every operation other than 0 and 1, which DccAarService routes to disconnect and
     * connect. Codes 2, 101, 102 and 10000 log example steps, any other code logs a warning, and
     * the result is true in every case.
     */
    default boolean operate(CallBusinessCmd cmd) {
        int operation = cmd.getOperation();
        switch (operation) {
            case 2: {
                // 切换模式 做相应处理
                DccAarLog.info("Example code", "change mode, do something here..");
                break;
            }
            case 10000: {
                DccAarLog.info("Example code", "Check self device status and refresh profile. Then Stop self if needed...");
                break;
            }
            case 101: {
                // The app-transfer cases describe replying through the command's callback, which
                // DccAarService attaches before dispatch.
                DccAarLog.info("Example code", "app transfer connect, [1] inquire whether App Transfer is supported");
                DccAarLog.info("Example code", "app transfer connect, [2] reply inquire result, "
                        + "CallBusinessCmd.DccAarCallBack.replyOperationResult()");
                DccAarLog.info("Example code", "app transfer connect, [3] if supported, connect here");
                break;
            }
            case 102: {
                DccAarLog.info("Example code", "app transfer inquire, [1] inquire whether App Transfer is supported");
                DccAarLog.info("Example code", "app transfer inquire, [2] reply inquire result, "
                        + "CallBusinessCmd.DccAarCallBack.replyOperationResult()");
                break;
            }
            default: {
                DccAarLog.warn("Example code", "unknown operation");
                break;
            }
        }
        return true;
    }
}
