/*
 * One rope session record, holding six integers stored through putValue under fixed keys. Unlike
 * the rope types it extends AbstractFitnessData directly and takes no rope type number.
 * HistoryData.setHistoryDataList places each item's getFitnessHashMap into its historyDataList.
 */
package com.hihonor.hwddmp.fitness.rope.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * One rope session stored on the rope.
 */
public class HistoryDataItem extends AbstractFitnessData {
    public void setElapsedTime(int elapsedTime) {
        putValue("elapsedTime", elapsedTime);
    }

    public void setInterruptTimes(int interruptTimes) {
        putValue("interruptTimes", interruptTimes);
    }

    public void setMaxContinueSkip(int maxContinueSkip) {
        putValue("maxContinueSkip", maxContinueSkip);
    }

    public void setTimeStamp(int timeStamp) {
        putValue("timeStamp", timeStamp);
    }

    public void setTotalEnergy(int totalEnergy) {
        putValue("totalEnergy", totalEnergy);
    }

    public void setTotalSkip(int totalSkip) {
        putValue("totalSkip", totalSkip);
    }
}
