/*
 * Stores the one training status integer the machine reports through putValue under the key
 * trainingStatus.
 */
package com.hihonor.hwddmp.fitness.ftmp.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * The training status the machine reports.
 */
public class TrainingStatus extends AbstractFitnessData {
    public void setTrainingStatus(int trainingStatus) {
        putValue("trainingStatus", trainingStatus);
    }
}
