package com.hihonor.print.service.job;

import com.hihonor.print.HnPrintJobId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs the print jobs one after another, in the order they came. Used on the print service's
 * main thread only. A job that ended without completing can be restarted by its id.
 */
public class HnJobQueue {
    private static final int STATE_QUEUED = 2;
    private static final int STATE_COMPLETED = 5;
    private static final int STATE_CANCELED = 7;

    private final LinkedList<HnLocalPrintJob> mQueue = new LinkedList<>();
    private final Map<HnPrintJobId, HnLocalPrintJob> mEndedJobs = new HashMap<>();
    private HnLocalPrintJob mCurrent;

    /**
     * Queues the job; it starts when the jobs before it have ended.
     *
     * @param job the job
     */
    public void print(HnLocalPrintJob job) {
        mEndedJobs.remove(job.getId());
        mQueue.add(job);
        job.getPrintJob().setState(STATE_QUEUED, null, 0);
        startNext();
    }

    /**
     * Cancels the running job, or takes a waiting job out of the queue.
     *
     * @param id the job id
     */
    public void cancel(HnPrintJobId id) {
        if (mCurrent != null && mCurrent.getId().equals(id)) {
            mCurrent.cancel();
            return;
        }
        Iterator<HnLocalPrintJob> iterator = mQueue.iterator();
        while (iterator.hasNext()) {
            HnLocalPrintJob job = iterator.next();
            if (job.getId().equals(id)) {
                iterator.remove();
                job.getPrintJob().setState(STATE_CANCELED, null, 0);
                mEndedJobs.put(id, job);
                return;
            }
        }
    }

    /**
     * Queues a job that failed or was cancelled again, with the same info and client.
     *
     * @param id the job id
     */
    public void restart(HnPrintJobId id) {
        HnLocalPrintJob ended = mEndedJobs.remove(id);
        if (ended != null) {
            print(ended.copy());
        }
    }

    private void startNext() {
        if (mCurrent != null || mQueue.isEmpty()) {
            return;
        }
        mCurrent = mQueue.poll();
        mCurrent.start(this::onJobEnded);
    }

    private void onJobEnded(HnLocalPrintJob job) {
        if (job != mCurrent) {
            return;
        }
        mCurrent = null;
        if (job.getPrintJob().getJobInfo().getState() != STATE_COMPLETED) {
            mEndedJobs.put(job.getId(), job);
        }
        startNext();
    }
}
