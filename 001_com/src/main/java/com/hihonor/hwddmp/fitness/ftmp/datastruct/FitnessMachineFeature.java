package com.hihonor.hwddmp.fitness.ftmp.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * The features a fitness machine reports, and the targets it can be set to.
 */
public class FitnessMachineFeature extends AbstractFitnessData {
    public void setFitnessMachineFeature(int fitnessMachineFeature) {
        putValue("fitnessMachineFeature", fitnessMachineFeature);
    }

    public void setTargetSettingFeature(int targetSettingFeature) {
        putValue("targetSettingFeature", targetSettingFeature);
    }
}
