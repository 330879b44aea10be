package com.hihonor.hwddmp.report;

/**
 * A running average of delays (or rates) and the number of samples in it.
 */
public class DelayEventBean {
    public int delay;

    public int times;

    public void reset() {
        delay = 0;
        times = 0;
    }

    /**
     * True once it holds a sample.
     */
    public boolean valid() {
        return times > 0;
    }
}
