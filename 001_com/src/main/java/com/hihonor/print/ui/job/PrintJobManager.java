/*
 * Keeps the current print jobs in memory, keyed by job id, and turns each reported state change
 * into record updates, reports, notifications and listener callbacks. setPrintJobInfo stores or
 * replaces a job and then calls setPrintJobState. For terminal states that method removes the job
 * and its cached PDF, then calls updatePrintJobState, which posts the matching notification and
 * broadcasts once no active job remains. Map access and the listener list are guarded by mLock,
 * and printers of type 5 (Bluetooth) get no notifications.
 */
package com.hihonor.print.ui.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintJobInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.hihonor.hwddmp.arkmiddlesdk.R;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.PrintJobRecord;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.util.LocalBroadcastUtil;
import com.hihonor.print.util.HnLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PrintJobManager
 */
public class PrintJobManager {
    private static final String TAG = "PrintJobManager";

    private static final int BUFFER_SIZE = 8192;

    private static final String PRINT_JOB_FILE_PREFIX = "print_job_";

    private static final String PRINT_FILE_EXTENSION = "pdf";

    private static final int DELAY_5_SECOND = 5000;

    /**
     * Holds jobs still in progress plus failed jobs that were not sent to Bluetooth printers;
     * completed and canceled jobs are removed in setPrintJobState.
     */
    private final ConcurrentHashMap<HnPrintJobId, HnPrintJobInfo> mPrintJobMap = new ConcurrentHashMap<>();

    /**
     * Guards compound map updates and the listener list. Java monitors are reentrant, which lets
     * setPrintJobInfo call setPrintJobState while already holding this lock.
     */
    private final Object mLock = new Object();

    private final Handler mMainHandler;

    private final NotificationController mNotificationController;

    private final Context mContext;

    private List<PrintJobStateChangeListener> mListListener = new ArrayList<>();

    public PrintJobManager(Context context, HnPrintManager printManager,
                           HonorPrintApplication application) {
        mContext = context;
        mNotificationController = new NotificationController(context, printManager, application);
        // Bound to the looper of the thread that builds this manager; the delayed notification
        // cancel runs there.
        mMainHandler = new Handler(Looper.myLooper());
    }

    /**
     * Path of the job's cached PDF in the app files directory, for example print_job_ followed by
     * the flattened id and .pdf; removePrintJobFileLocked deletes the same name.
     */
    private File generateFileForPrintJob(Context context, HnPrintJobId printJobId) {
        return new File(context.getFilesDir(),
                PRINT_JOB_FILE_PREFIX + printJobId.flattenToString() + "." + PRINT_FILE_EXTENSION);
    }

    /**
     * Counts the framework states CREATED, QUEUED, STARTED and BLOCKED (1 to 4) as active;
     * COMPLETED, FAILED and CANCELED do not count.
     */
    private boolean hasActivePrintJob() {
        List<HnPrintJobInfo> printJobInfoList = getPrintJobInfos();
        if (printJobInfoList.size() == 0) {
            return false;
        }
        for (HnPrintJobInfo printJobInfo : printJobInfoList) {
            HnLog.d(TAG, "hasActivePrintJob: printJobInfo =" + printJobInfo);
            int state = printJobInfo.getState();
            if (state == 1
                    || state == 2
                    || state == 3
                    || state == 4) {
                return true;
            }
        }
        return false;
    }

    private boolean isBluePrinter(HnPrinterInfo printerInfo) {
        if (printerInfo == null) {
            return false;
        }
        // printer type 5 is a bluetooth printer
        return printerInfo.getPrinterType() == 5;
    }

    private boolean isBluePrinterByTask(HnPrintJobInfo printJobInfo) {
        if (printJobInfo == null) {
            return false;
        }
        return printJobInfo.getPrinterType() == 5;
    }

    /**
     * Called with mLock held; if the file does not exist, nothing is deleted or logged.
     */
    private void removePrintJobFileLocked(HnPrintJobId printJobId) {
        File file = generateFileForPrintJob(mContext, printJobId);
        if (file.exists()) {
            file.delete();
            HnLog.d(TAG, "removePrintJobFileLocked: printJobId =" + printJobId);
        }
    }

    private void setPrintJobState(HnPrintJobId printJobId, int printJobState, String error) {
        HnLog.d(TAG, "setPrintJobState: printJobId:" + printJobId + ", state: "
                + printJobState + ", error: " + error);
        synchronized (mLock) {
            if (printJobId == null) {
                HnLog.w(TAG, "setPrintJobState: printJobId is null");
                return;
            }
            // Updates for ids not in the map are dropped entirely, with no notification and no
            // listener call.
            if (mPrintJobMap.containsKey(printJobId)) {
                // Fetched before any removal below, so the notification code and the listeners
                // still get the job after it leaves the map.
                HnPrintJobInfo printJobInfo = mPrintJobMap.get(printJobId);
                switch (printJobState) {
                    case PrintJobInfo.STATE_COMPLETED:
                        // Record result codes used here: 1 for completed, 0 for failed, 2 for
                        // canceled.
                        PrintJobRecord.setResult(printJobId, 1);
                        PrintJobRecord.setEndTime(printJobId, System.currentTimeMillis());
                        HonorPrintReportData.reportPrintJobResult(printJobId);
                        mPrintJobMap.remove(printJobId);
                        removePrintJobFileLocked(printJobId);
                        break;
                    case PrintJobInfo.STATE_FAILED:
                        // Failed Bluetooth jobs are dropped along with their file. Other failed
                        // jobs stay in the map, but as FAILED they no longer count as active.
                        PrintJobRecord currentPrintJobRecord = PrintJobRecord.getCurrentPrintJobRecord(printJobId);
                        if (currentPrintJobRecord != null
                                && TextUtils.equals("bluetooth",
                                currentPrintJobRecord.getPrinterType())) {
                            HnLog.i(TAG, "STATE_FAILED remove job.");
                            mPrintJobMap.remove(printJobId);
                            removePrintJobFileLocked(printJobId);
                        }
                        PrintJobRecord.setResult(printJobId, 0);
                        PrintJobRecord.setEndTime(printJobId, System.currentTimeMillis());
                        PrintJobRecord.setErrorMsg(printJobId, error);
                        HonorPrintReportData.reportPrintJobResult(printJobId);
                        break;
                    case PrintJobInfo.STATE_CANCELED:
                        PrintJobRecord.setResult(printJobId, 2);
                        PrintJobRecord.setEndTime(printJobId, System.currentTimeMillis());
                        HonorPrintReportData.reportPrintJobResult(printJobId);
                        mPrintJobMap.remove(printJobId);
                        removePrintJobFileLocked(printJobId);
                        break;
                    default:
                        break;
                }
                // Runs after any removal, so a job that just completed no longer counts in
                // hasActivePrintJob and the idle broadcast can fire.
                updatePrintJobState(printJobInfo, printJobState, error);
                // Listeners run on the calling thread while mLock is held.
                for (PrintJobStateChangeListener printJobStateChangeListener : mListListener) {
                    printJobStateChangeListener.onPrintJobStateChanged(printJobInfo.getId());
                }
            }
        }
    }

    private void updatePrintJobState(HnPrintJobInfo printJobInfo, int printJobState, String error) {
        if (printJobInfo == null) {
            HnLog.w(TAG, "updatePrintJobState: printJobInfo is null.");
            return;
        }
        HnLog.i(TAG, "updatePrintState: printJobInfo State =" + printJobInfo.getState()
                + " state=" + printJobState  + " error =" + error + " print id " + printJobInfo.getId());
        // The switch reads the job's own state rather than printJobState; when called through
        // setPrintJobInfo, both are the same value.
        if (!isBluePrinterByTask(printJobInfo)) {
            switch (printJobInfo.getState()) {
                case PrintJobInfo.STATE_STARTED:
                    mNotificationController.createStartedNotification(printJobInfo);
                    break;
                case PrintJobInfo.STATE_COMPLETED:
                    mNotificationController.createPrintCompletedNotification(printJobInfo);
                    // The completed notification is removed 5 seconds later through mMainHandler.
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mNotificationController.cancelNotificationShow(printJobInfo.getId());
                        }
                    }, DELAY_5_SECOND);
                    break;
                case PrintJobInfo.STATE_BLOCKED:
                    // A blocked status equal to the waiting-to-send text returns at once, which
                    // skips the block report, the notification and the idle broadcast below.
                    if (TextUtils.equals(error, mContext.getString(R.string.waiting_to_send))) {
                        return;
                    }
                    if (!TextUtils.isEmpty(error)) {
                        HonorPrintReportData.reportBlockReason(error);
                    } else {
                        HonorPrintReportData.reportBlockReason("unknown reason");
                    }
                    mNotificationController.createBlockedNotification(printJobInfo);
                    break;
                case PrintJobInfo.STATE_FAILED:
                    mNotificationController.createFailedNotification(printJobInfo);
                    break;
                case PrintJobInfo.STATE_CANCELED:
                    mNotificationController.cancelNotificationShow(printJobInfo.getId());
                    break;
                default:
                    break;
            }
        }
        // Sends the idle print state when no job is in states 1 to 4, including after Bluetooth
        // jobs.
        if (!hasActivePrintJob()) {
            LocalBroadcastUtil.sendPrintState(mContext, false);
        }
    }

    /**
     * destroy Print Job Manger
     */
    public void destroy() {
        mNotificationController.destroy();
    }

    /**
     * get Print Job Info
     *
     * @param printJobId The id of PrintJob
     * @return printJob
     */
    @Nullable
    public HnPrintJobInfo getPrintJobInfo(HnPrintJobId printJobId) {
        // A null id returns null without touching the map.
        synchronized (mLock) {
            if (printJobId == null) {
                return null;
            }
            HnLog.d(TAG, "getPrintJobInfo: printJobId:" + printJobId + " mPrintJobMap=" + mPrintJobMap);
            if (mPrintJobMap.containsKey(printJobId)) {
                return mPrintJobMap.get(printJobId);
            }
            return null;
        }
    }

    /**
     * get Print Job List
     *
     * @return print job list
     */
    public List<HnPrintJobInfo> getPrintJobInfos() {
        synchronized (mLock) {
            HnLog.d(TAG, "getPrintJobInfos");
            // Returns a copy, so callers can iterate it while jobs keep changing.
            return new ArrayList<>(mPrintJobMap.values());
        }
    }

    /**
     * The printer connected.
     *
     * @param printerInfo the printer info
     */
    public void onPrinterConnected(HnPrinterInfo printerInfo) {
        // Bluetooth printers get no connection notification, while a null printerInfo is still
        // passed on to the controller.
        if (!isBluePrinter(printerInfo)) {
            mNotificationController.onPrinterConnected(printerInfo);
        }
    }

    /**
     * The printer disconnected.
     *
     * @param printerInfo the printer info
     */
    public void onPrinterDisconnected(HnPrinterInfo printerInfo) {
        if (!isBluePrinter(printerInfo)) {
            mNotificationController.onPrinterDisconnected(printerInfo);
        }
    }

    /**
     * register PrintJob StateChange Listener
     *
     * @param printJobStateChangeListener PrintJob State ChangeListener
     */
    public void registerPrintJobStateChangeListener(PrintJobStateChangeListener printJobStateChangeListener) {
        if (printJobStateChangeListener == null) {
            return;
        }
        synchronized (mLock) {
            mListListener.add(printJobStateChangeListener);
        }
    }

    /**
     * resend alert notification
     */
    public void resendAlertNotification() {
        mNotificationController.resendAlertNotification();
    }

    /**
     * send Print Info As Important Notification
     */
    public void sendPrintInfoAsImportantNotification() {
        // Resends the alert only while no job is active.
        if (hasActivePrintJob()) {
            return;
        }
        resendAlertNotification();
    }

    /**
     * set Print Job Info
     *
     * @param printJobInfo printJobInfo
     */
    public void setPrintJobInfo(HnPrintJobInfo printJobInfo) {
        synchronized (mLock) {
            // Both branches leave this job stored under its id; the branch only decides whether to
            // log.
            if (!mPrintJobMap.containsKey(printJobInfo.getId())) {
                HnLog.d(TAG, "setPrintJobInfo: printJobInfo =" + printJobInfo);
                mPrintJobMap.put(printJobInfo.getId(), printJobInfo);
            } else {
                mPrintJobMap.replace(printJobInfo.getId(), printJobInfo);
            }
            // The job's status text is passed as the error string, for example the waiting-to-send
            // text for a blocked job.
            setPrintJobState(printJobInfo.getId(), printJobInfo.getState(), printJobInfo.getStatus());
        }
    }

    /**
     * unregister Print JobState ChangeListener
     *
     * @param printJobStateChangeListener PrintJob State ChangeListener
     */
    public void unregisterPrintJobStateChangeListener(PrintJobStateChangeListener printJobStateChangeListener) {
        synchronized (mLock) {
            // Removing a listener that was never registered does nothing.
            mListListener.remove(printJobStateChangeListener);
        }
    }

    public interface PrintJobStateChangeListener {

        void onPrintJobStateChanged(HnPrintJobId printJobId);
    }
}
