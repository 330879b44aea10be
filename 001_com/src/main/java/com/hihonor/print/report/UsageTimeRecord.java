/*
 * Measures one app session with two static millisecond timestamps. The class cannot be
 * instantiated, and getAppUsageTime is meaningful only after setEnterStartTime and then
 * setOutEndTime have run.
 */
package com.hihonor.print.report;

/**
 * 上报应用使用时长
 */
public class UsageTimeRecord {
    private static long enterStartTime;
    private static long outEndTime;

    private UsageTimeRecord() throws InstantiationException {
        throw new InstantiationException("you cannot instantiated me...");
    }

    /**
     * 获取此次应用使用时长
     */
    public static long getAppUsageTime() {
        // Entering at 1000 and leaving at 61000 gives 60000 ms; if the exit stamp is older than
        // the latest entry, the result is negative.
        return outEndTime - enterStartTime;
    }

    /**
     * 设置进入应用的时间(现在时间)
     */
    public static void setEnterStartTime() {
        enterStartTime = System.currentTimeMillis();
    }

    /**
     * 设置退出应用的时间(现在时间)
     */
    public static void setOutEndTime() {
        outEndTime = System.currentTimeMillis();
    }
}
