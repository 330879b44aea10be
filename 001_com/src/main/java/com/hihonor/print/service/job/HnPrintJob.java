package com.hihonor.print.service.job;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.service.IHnPrintServiceClient;
import com.hihonor.print.util.HnPrintSdkLog;

/**
 * One print job in the print engine: its info and the client that created it. The client is
 * told of the job's state and progress, and hands over the document when the printer asks.
 * States are those of the system print jobs (2 queued, 3 started, 5 completed, 6 failed,
 * 7 cancelled).
 */
public class HnPrintJob {
    private static final String TAG = "HnPrintJob";

    private final Context mContext;
    private final HnPrintJobInfo mJobInfo;
    private final IHnPrintServiceClient mClient;

    public HnPrintJob(Context context, HnPrintJobInfo jobInfo, IHnPrintServiceClient client) {
        mContext = context;
        mJobInfo = jobInfo;
        mClient = client;
    }

    public Context getContext() {
        return mContext;
    }

    public HnPrintJobInfo getJobInfo() {
        return mJobInfo;
    }

    public HnPrintJobId getId() {
        return mJobInfo.getId();
    }

    /**
     * Records the new state and tells the client.
     *
     * @param state the job state
     * @param status the printer's status text, may be null
     * @param reason the printer's reason code
     */
    public void setState(int state, String status, int reason) {
        HnPrintSdkLog.i(TAG, "setState " + getId() + " state=" + state + " reason=" + reason);
        mJobInfo.setState(state);
        mJobInfo.setStatus(status);
        mJobInfo.setReason(reason);
        if (mClient == null) {
            return;
        }
        try {
            mClient.onPrintJobStateChanged(getId(), state, status, reason);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "onPrintJobStateChanged error, " + e.getMessage());
        }
    }

    /**
     * Tells the client how far the printer is.
     *
     * @param currentPage the page being printed
     * @param totalPages the pages of one copy
     * @param currentCopy the copy being printed
     * @param totalCopies all copies
     * @param customInfo the printer's custom progress info
     */
    public void setProgress(int currentPage, int totalPages, int currentCopy, int totalCopies, String customInfo) {
        if (mClient == null) {
            return;
        }
        try {
            mClient.onPrintPageProgressChange(getId(), currentPage, totalPages, currentCopy, totalCopies,
                    customInfo);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "onPrintPageProgressChange error, " + e.getMessage());
        }
    }

    /**
     * Asks the client to write the document into the descriptor (the printer service's pipe).
     *
     * @param fd the write end
     * @return false when no client can write it
     */
    public boolean writeData(ParcelFileDescriptor fd) {
        if (mClient == null || fd == null) {
            return false;
        }
        try {
            mClient.writePrintJobData(getId(), fd);
            return true;
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "writePrintJobData error, " + e.getMessage());
            return false;
        }
    }
}
