/*
 * Describes the limits the machine accepts as integers stored through putValue, one fixed key per
 * setter. Each of speed, inclination, level, heart rate and power has three setters: a minimum, a
 * maximum and a minimum increment. No setter compares one value with another, so keeping a minimum
 * at or below its maximum is up to the caller.
 */
package com.hihonor.hwddmp.fitness.ftmp.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * The ranges of speed, inclination, level, heart rate and power the machine supports.
 */
public class SupportDataRange extends AbstractFitnessData {
    public void setMaxHeartRate(int maxHeartRate) {
        putValue("maxHeartRate", maxHeartRate);
    }

    public void setMaxInclination(int maxInclination) {
        putValue("maxInclination", maxInclination);
    }

    public void setMaxLevel(int maxLevel) {
        putValue("maxLevel", maxLevel);
    }

    public void setMaxPower(int maxPower) {
        putValue("maxPower", maxPower);
    }

    public void setMaxSpeed(int maxSpeed) {
        putValue("maxSpeed", maxSpeed);
    }

    public void setMinHeartRate(int minHeartRate) {
        putValue("minHeartRate", minHeartRate);
    }

    public void setMinInclination(int minInclination) {
        putValue("minInclination", minInclination);
    }

    /**
     * The inclination increment key is minIncreInclination, unlike the minIncrement prefix of the
     * other four quantities, so anything reading it must use this exact key.
     */
    public void setMinIncreInclination(int minIncreInclination) {
        putValue("minIncreInclination", minIncreInclination);
    }

    public void setMinIncrementHeartRate(int minIncrementHeartRate) {
        putValue("minIncrementHeartRate", minIncrementHeartRate);
    }

    public void setMinIncrementLevel(int minIncrementLevel) {
        putValue("minIncrementLevel", minIncrementLevel);
    }

    public void setMinIncrementPower(int minIncrementPower) {
        putValue("minIncrementPower", minIncrementPower);
    }

    public void setMinIncrementSpeed(int minIncrementSpeed) {
        putValue("minIncrementSpeed", minIncrementSpeed);
    }

    public void setMinLevel(int minLevel) {
        putValue("minLevel", minLevel);
    }

    public void setMinPower(int minPower) {
        putValue("minPower", minPower);
    }

    public void setMinSpeed(int minSpeed) {
        putValue("minSpeed", minSpeed);
    }
}
