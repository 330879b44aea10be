/*
 * Stand-in for the built-in print service's JobCallbackParams: one job event of the print engine.
 */
package com.android.bips.jni;

public class JobCallbackParams {
    public int jobId;

    public String jobState;

    public String jobDoneResult;

    public int blockedReason;

    public JobCallbackParams(int jobId, String jobState, String jobDoneResult, int blockedReason) {
        this.jobId = jobId;
        this.jobState = jobState;
        this.jobDoneResult = jobDoneResult;
        this.blockedReason = blockedReason;
    }
}
