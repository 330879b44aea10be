/*
 * Holds the machine's reply to a control point request as three integers stored through putValue
 * under fixed string keys: the request op code it answers, its response op code and a result code.
 */
package com.hihonor.hwddmp.fitness.ftmp.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * The machine's answer to a control point request.
 */
public class MachineControlPointResponse extends AbstractFitnessData {
    public void setFmcpRequestOpCode(int fmcpRequestOpCode) {
        putValue("fmcpRequestOpCode", fmcpRequestOpCode);
    }

    public void setFmcpResponseOpCode(int fmcpResponseOpCode) {
        putValue("fmcpResponseOpCode", fmcpResponseOpCode);
    }

    public void setFmcpResultCode(int fmcpResultCode) {
        putValue("fmcpResultCode", fmcpResultCode);
    }
}
