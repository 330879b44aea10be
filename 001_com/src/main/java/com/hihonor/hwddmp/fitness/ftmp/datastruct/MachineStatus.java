/*
 * Carries a status change the machine reports as two integers, an op code and a status
 * characteristic, each stored through putValue under a key spelled like its setter.
 */
package com.hihonor.hwddmp.fitness.ftmp.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * A status change the machine reports.
 */
public class MachineStatus extends AbstractFitnessData {
    public void setOpCode(int opCode) {
        putValue("opCode", opCode);
    }

    public void setMachineStatusCharacteristic(int machineStatusCharacteristic) {
        putValue("machineStatusCharacteristic", machineStatusCharacteristic);
    }
}
