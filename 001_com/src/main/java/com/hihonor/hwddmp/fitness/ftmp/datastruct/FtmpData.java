/*
 * Holds fitness machine readings as named entries in the inherited map. Each setter stores one
 * value under a key spelled exactly like its own name, and these key strings are what readers of
 * the map look up. Only readings whose setter was called appear as entries, which is how a record
 * tells a missing reading from a zero one. isAllSet and clearData work on exactly these entries.
 */
package com.hihonor.hwddmp.fitness.ftmp.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * Fitness machine data (treadmill, cross trainer, rower, ...), as far as the machine sends it.
 */
public class FtmpData extends AbstractFitnessData {
    public void setAverageCadence(int averageCadence) {
        // The value is boxed to Integer in the map. Calling a setter again overwrites the earlier
        // value for its key rather than keeping both.
        putValue("averageCadence", averageCadence);
    }

    public void setAveragePace(int averagePace) {
        putValue("averagePace", averagePace);
    }

    public void setAveragePower(int averagePower) {
        putValue("averagePower", averagePower);
    }

    public void setAverageSpeed(int averageSpeed) {
        putValue("averageSpeed", averageSpeed);
    }

    public void setAverageStepRate(int averageStepRate) {
        putValue("averageStepRate", averageStepRate);
    }

    public void setAverageStrokeRate(int averageStrokeRate) {
        putValue("averageStrokeRate", averageStrokeRate);
    }

    public void setElapsedTime(int elapsedTime) {
        putValue("elapsedTime", elapsedTime);
    }

    public void setEnergyPerHour(int energyPerHour) {
        putValue("energyPerHour", energyPerHour);
    }

    public void setEnergyPerMin(int energyPerMin) {
        putValue("energyPerMin", energyPerMin);
    }

    /**
     * Stored as given; this class does not use the flags value to decide which other fields are
     * present.
     */
    public void setFlags(int flags) {
        putValue("flags", flags);
    }

    public void setForceOnBelt(int forceOnBelt) {
        putValue("forceOnBelt", forceOnBelt);
    }

    public void setFrequencyOfAction(int frequencyOfAction) {
        putValue("frequencyOfAction", frequencyOfAction);
    }

    public void setHeartRate(int heartRate) {
        putValue("heartRate", heartRate);
    }

    public void setInclination(int inclination) {
        putValue("inclination", inclination);
    }

    public void setInstantaneousCadence(int instantaneousCadence) {
        putValue("instantaneousCadence", instantaneousCadence);
    }

    public void setInstantaneousPace(int instantaneousPace) {
        putValue("instantaneousPace", instantaneousPace);
    }

    public void setInstantaneousPower(int instantaneousPower) {
        putValue("instantaneousPower", instantaneousPower);
    }

    public void setInstantaneousSpeed(int instantaneousSpeed) {
        putValue("instantaneousSpeed", instantaneousSpeed);
    }

    public void setMetabolicEquivalent(int metabolicEquivalent) {
        putValue("metabolicEquivalent", metabolicEquivalent);
    }

    /**
     * The only setter here that stores a Boolean rather than an Integer, so a reader of the map
     * must not cast this entry to Integer.
     */
    public void setMovementDirection(boolean movementDirection) {
        putValue("movementDirection", movementDirection);
    }

    public void setNegativeElevationGain(int negativeElevationGain) {
        putValue("negativeElevationGain", negativeElevationGain);
    }

    public void setNumberOfActionsPerGroup(int numberOfActionsPerGroup) {
        putValue("numberOfActionsPerGroup", numberOfActionsPerGroup);
    }

    public void setPositiveElevationGain(int positiveElevationGain) {
        putValue("positiveElevationGain", positiveElevationGain);
    }

    /**
     * The key keeps this exact capitalisation, "powerOutPut"; a lookup of "powerOutput" finds
     * nothing.
     */
    public void setPowerOutPut(int powerOutPut) {
        putValue("powerOutPut", powerOutPut);
    }

    public void setRampAngleSetting(int rampAngleSetting) {
        putValue("rampAngleSetting", rampAngleSetting);
    }

    public void setRemainingTime(int remainingTime) {
        putValue("remainingTime", remainingTime);
    }

    public void setResistanceLevel(int resistanceLevel) {
        putValue("resistanceLevel", resistanceLevel);
    }

    public void setStepPerMinute(int stepPerMinute) {
        putValue("stepPerMinute", stepPerMinute);
    }

    public void setStrideCount(int strideCount) {
        putValue("strideCount", strideCount);
    }

    public void setStrokeCount(int strokeCount) {
        putValue("strokeCount", strokeCount);
    }

    /**
     * Stored under its own key, separate from strokeCount, so setting one leaves the other entry
     * untouched.
     */
    public void setStrokeCountForStrengthModel(int strokeCountForStrengthModel) {
        putValue("strokeCountForStrengthModel", strokeCountForStrengthModel);
    }

    public void setStrokeRate(int strokeRate) {
        putValue("strokeRate", strokeRate);
    }

    public void setTotalActionGroups(int totalActionGroups) {
        putValue("totalActionGroups", totalActionGroups);
    }

    public void setTotalDistance(int totalDistance) {
        putValue("totalDistance", totalDistance);
    }

    public void setTotalEnergy(int totalEnergy) {
        putValue("totalEnergy", totalEnergy);
    }

    public void setTotalStep(int totalStep) {
        putValue("totalStep", totalStep);
    }

    public void setWeight(int weight) {
        // Like every setter here, this adds its key on first use. After clearData, the record
        // reports isAllSet as true as soon as any one setter runs.
        putValue("weight", weight);
    }
}
