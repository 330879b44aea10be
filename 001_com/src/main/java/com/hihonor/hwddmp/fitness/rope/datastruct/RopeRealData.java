/*
 * Live rope reading, built with rope data type 4. It holds skip counts, speed, energy, elapsed
 * time, interruptions and status as integers, plus an update time as a long. RopeRealDataCleaner
 * reads totalSkip, totalEnergy, elapsedTime and interruptTimes from this object's map. While a
 * session runs, it replaces any of them that falls below the last value seen, so those four keys
 * must keep these spellings.
 */
package com.hihonor.hwddmp.fitness.rope.datastruct;

/**
 * Real-time rope data.
 */
public class RopeRealData extends BaseRopeData {
    private static final int TYPE_ROPE_REAL_DATA = 4;

    public RopeRealData() {
        super(TYPE_ROPE_REAL_DATA);
    }

    public void setCurrentContinueSkip(int currentContinueSkip) {
        putValue("currentContinueSkip", currentContinueSkip);
    }

    public void setElapsedTime(int elapsedTime) {
        putValue("elapsedTime", elapsedTime);
    }

    public void setInstantaneousSpeed(int instantaneousSpeed) {
        putValue("instantaneousSpeed", instantaneousSpeed);
    }

    public void setInterruptTimes(int interruptTimes) {
        putValue("interruptTimes", interruptTimes);
    }

    public void setStatus(int status) {
        putValue("status", status);
    }

    public void setTotalEnergy(int totalEnergy) {
        putValue("totalEnergy", totalEnergy);
    }

    public void setTotalSkip(int totalSkip) {
        putValue("totalSkip", totalSkip);
    }

    public void setUpdateTime(long updateTime) {
        putValue("updateTime", updateTime);
    }
}
