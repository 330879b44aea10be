/*
 * Keeps at most one HnLocalScanJob in mLocalScanJob. Jobs are matched by id for start, cancel and
 * end, and the slot is cleared by the job's own finish through endScanJob.
 */
package com.hihonor.print.service.scan;

import com.hihonor.print.HnScanJobId;
import com.hihonor.print.service.HnPrintServiceAdapter;

import java.util.Objects;

public class HnScanJobManager {
    private static final String TAG = "HnScanJobManager";

    private HnPrintServiceAdapter mPrintServiceAdapter;

    private HnLocalScanJob mLocalScanJob;

    public HnScanJobManager(HnPrintServiceAdapter instance) {
        mPrintServiceAdapter = instance;
    }

    public void cancelScanJob(HnScanJobId printJobId) {
        // A cancel for any other id is ignored.
        if (mLocalScanJob != null && Objects.equals(mLocalScanJob.getId(), printJobId)) {
            mLocalScanJob.cancel();
        }
    }

    public void endScanJob(HnScanJobId scanJobId) {
        if (mLocalScanJob != null && Objects.equals(mLocalScanJob.getId(), scanJobId)) {
            mLocalScanJob = null;
        }
    }

    public boolean startScanJob(HnLocalScanJob scanJob) {
        // While a job is held, a job with a different id is refused. A job with the same id
        // replaces it and start() is called again, which the job ignores unless it is still in its
        // initial state.
        if (mLocalScanJob != null && !Objects.equals(mLocalScanJob.getId(), scanJob.getId())) {
            return false;
        }
        mLocalScanJob = scanJob;
        mLocalScanJob.start();
        return true;
    }
}
