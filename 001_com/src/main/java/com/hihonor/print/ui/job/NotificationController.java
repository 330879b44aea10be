/*
 * Posts print notifications for print jobs and for a connected printer. Where
 * Util.isSupportSmartIsland() is true, it also attaches smart-island capsule data and a custom
 * heads-up card whose buttons broadcast back to CapsuleBroadcastReceiver. Most public entry points
 * queue work on mHandler, which runs on the constructing thread's looper. The handle* methods
 * therefore read and write the shared fields (last builder, shown job id, connected printer,
 * current file, receivers) on that thread in arrival order. While a job is starting or a printer
 * is connected, a self-repeating EVENT_REQUEST_CURRENT_FILE message checks the foreground app once
 * a second. The file it reports is offered on the card for printing.
 */
package com.hihonor.print.ui.job;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.print.PageRange;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.android.app.CapsuleData;
import com.hihonor.android.app.NotificationEx;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.PrinterId;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.preview.PrintPreviewBottomSheetActivity;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.Util;
import com.hihonor.uikit.hniconpublicdevice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Not thread-safe on its own: apart from the static invoke* bridges and
 * createCancellingNotification, callers should use the public methods that post to mHandler rather
 * than reach the handlers directly.
 */
final class NotificationController {
    /**
     * requestCurrentFile ignores a foreground activity from this package, so opening the print UI
     * does not clear the offered file.
     */
    private static final String PRINT_PKG_NAME = "com.hihonor.printassistant";

    /**
     * While this export activity is on top, requestCurrentFile returns early, so the file being
     * converted stays as mCurrentFileUri.
     */
    private static final String HN_OFFICE_EXPORT_ACTIVITY =
            "com.yozo.multiprocess.AppFrameActivity_WP_ExportPdf";

    /**
     * Activity in the office package launched by startHonorConvertActivity to export the current
     * document as a PDF.
     */
    private static final String HONOR_YOZO_ACTIVITY = "com.yozo.DispatchActivity";

    private static final String TAG = "NotificationController";

    /**
     * Appended to the external Documents directory to form the folder the office export is asked
     * to write into.
     */
    private static final String HONOR_PRINT = "/HonorPrint";

    /**
     * Extra keys from here to HONOR_EXPORT_PDF_URI are shared with the office export: the first
     * four go out with the launch intent, the last two are read back from its result broadcast.
     */
    private static final String HONOR_EXPORT_PDF = "ExportPdf";

    private static final String HONOR_EXPORT_PDF_DIRECTORY = "ExportPdfDirectory";

    private static final String HONOR_EXPORT_TIME = "ExportTime";

    private static final String HONOR_NORMAL_WINDOW_MODE = "NormalWindowMode";

    private static final String HONOR_EXPORT_PDF_RES = "ExportPdfResult";

    private static final String HONOR_EXPORT_PDF_URI = "ExportPdfUri";

    /**
     * Handler message codes; the file request re-sends itself, the timeout fires once.
     */
    private static final int EVENT_REQUEST_CURRENT_FILE = 0;

    private static final int EVENT_CONNECTED_PRINTER_TIME_OUT = 1;

    /**
     * Polling period in milliseconds for asking the foreground app for its current file.
     */
    private static final int REQUEST_CURRENT_FILE_TIMER = 1000;

    /**
     * Milliseconds after a printer connects before cancelConnectedPrinterNotification runs through
     * the timeout message.
     */
    private static final int CONNECTED_PRINTER_TIME = 10000;

    /**
     * Tag used with id 0 for the single capsule-style notification, so the printer card and a job
     * card replace each other; per-job notifications in sendNotification use the flattened job id
     * as tag instead.
     */
    private static final String NOTIFICATION_TAG = "com.hihonor.printassistant.notification";

    /**
     * Channel ids registered in the constructor: progress with low importance, failures with high
     * importance so posts there can alert.
     */
    private static final String NOTIFICATION_CHANNEL_PROGRESS = "PRINT_PROGRESS";

    private static final String NOTIFICATION_CHANNEL_FAILURES = "PRINT_FAILURES";

    // Intent action to cancel a print job.
    private static final String INTENT_ACTION_CANCEL_PRINTJOB =
            "INTENT_ACTION_CANCEL_PRINTJOB";

    // Intent action to restart a print job.
    private static final String INTENT_ACTION_RESTART_PRINTJOB =
            "INTENT_ACTION_RESTART_PRINTJOB";

    // Extra key for the print job id.
    private static final String EXTRA_PRINT_JOB_ID =
            "EXTRA_PRINT_JOB_ID";

    // Extra key for the print job info.
    private static final String EXTRA_PRINT_JOB_INFO =
            "EXTRA_PRINT_JOB_INFO";

    // Result code of a successful PDF export.
    private static final int EXPORT_PDF_OK = 1;

    /**
     * Card states passed to bindCapsuleDataCard alongside PrintJobInfo STATE_ values; kept well
     * above those constants so switch cases cannot collide.
     */
    private static final int STATE_CANCELING = 100;

    private static final int STATE_IDLE = 101;

    private static final int DEFAULT_SDK_INT = 24;

    /**
     * Extras key that makes the notification show the app display name set in getBuilder and
     * getIdleBuilder.
     */
    private static final String EXTRA_SUBSTITUTE_APP_NAME = "android.substName";

    /**
     * Action of the activity opened by tapping a non-capsule job notification.
     */
    private static final String ACTION_PRINT_JOB_MANAGER =
            "com.hihonor.print.ACTION_PRINT_JOB_MANAGER";

    /**
     * Static so NotificationBroadcastReceiver, which is created by the system and holds no
     * controller, can reach them; a controller must have been constructed in the process before
     * its broadcasts arrive.
     */
    private static HnPrintManager sHnPrinterManager;

    private static NotificationManager sNotificationManager;

    // manage notification list
    private final ArraySet<HnPrintJobId> mNotifications;

    /**
     * Packages whose foreground activity is asked for its current file; any other package clears
     * the offered file.
     */
    private final ArraySet<String> mSupportPackage;

    /**
     * Source of the default printer when createPrintJobInfo has no connected printer.
     */
    private final HonorPrintApplication mApplication;

    /**
     * Builder of the latest posted notification, reused by handleResendAlertNotification to post
     * it again on the failures channel.
     */
    private Notification.Builder mLastBuilder;

    /**
     * Flattened id of the job whose notification is showing; non-null means a job owns the card,
     * so printer-status and connected-printer cards are suppressed until
     * handleCancelNotificationShow clears it.
     */
    private String mLastNotificationPrintJobId;

    /**
     * Job id that has already been re-alerted, so handleResendAlertNotification alerts at most
     * once per job.
     */
    private String mLastTag;

    private Handler mHandler;

    private Context mContext;

    /**
     * Printer reported by handleOnPrinterConnected; cleared only when the same printer
     * disconnects.
     */
    private HnPrinterInfo mConnectedPrinterInfo;

    /**
     * Last status whose problem text differed from the previous one; null until a problem is first
     * seen, and cleared on disconnect.
     */
    private HnPrinterStatus mConnectedPrinterStatus;

    /**
     * File from the foreground app offered for printing on the card; null means nothing to offer.
     */
    private Uri mCurrentFileUri;

    private CurrentFileUtil mCurrentFileUtil;

    /**
     * Registered lazily by registerCapsuleReceiver and released by unregisterCapsuleReceiver; null
     * means not registered.
     */
    private CapsuleBroadcastReceiver mCapsuleReceiver;

    /**
     * Registered only while waiting for one office export result; onReceiveBroadcastMessage and
     * handleDestroy unregister it.
     */
    private HnOfficeReceiver mHnOfficeReceiver;

    private PrinterStatusUpdateCallback mPrinterStatusUpdateCallback;

    NotificationController(Context context, HnPrintManager printManager,
            HonorPrintApplication service) {
        mContext = context;
        sHnPrinterManager = printManager;
        mApplication = service;
        // Both the manager and the print manager are stored in statics, so constructing a second
        // controller repoints them for every instance and for NotificationBroadcastReceiver.
        sNotificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotifications = new ArraySet<>(0);
        mSupportPackage = new ArraySet<>(0);
        mSupportPackage.add("com.hihonor.hnoffice");
        mSupportPackage.add("cn.wps.moffice_eng");
        mSupportPackage.add("com.hihonor.photos");
        // Creating a channel that already exists only updates its name, so constructing the
        // controller again is harmless for the channels.
        sNotificationManager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_PROGRESS, context.getString(R.string.progress),
                NotificationManager.IMPORTANCE_LOW));
        sNotificationManager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_FAILURES,
                context.getString(R.string.failures),
                NotificationManager.IMPORTANCE_HIGH));
        mCurrentFileUtil = new CurrentFileUtil(this, mContext);
        mPrinterStatusUpdateCallback = new PrinterStatusUpdateCallback(this);
        // Bound to Looper.myLooper(), so the controller must be built on a thread that has a
        // looper; every posted runnable then runs on that thread.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(@NonNull Message message) {
                switch (message.what) {
                    // Each handled request schedules the next, so polling continues every 1000 ms
                    // until cancelRequestCurrentFileTimer removes the pending message.
                    case EVENT_REQUEST_CURRENT_FILE:
                        requestCurrentFile(mContext);
                        sendEmptyMessageDelayed(EVENT_REQUEST_CURRENT_FILE,
                                REQUEST_CURRENT_FILE_TIMER);
                        break;
                    case EVENT_CONNECTED_PRINTER_TIME_OUT:
                        cancelConnectedPrinterNotification();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Capsule devices keep everything on the low-importance progress channel. Otherwise a
     * cancelling job stays on progress, while a failed or blocked job goes to failures. For
     * example, a blocked job that is not cancelling gets PRINT_FAILURES, but the same job while
     * cancelling gets PRINT_PROGRESS.
     */
    private static String computeChannel(HnPrintJobInfo printJobInfo) {
        if (Util.isSupportSmartIsland()) {
            return NOTIFICATION_CHANNEL_PROGRESS;
        }
        if (printJobInfo.isCancelling()) {
            return NOTIFICATION_CHANNEL_PROGRESS;
        }
        // Blocked and failed jobs go to the failures channel.
        switch (printJobInfo.getState()) {
            case PrintJobInfo.STATE_FAILED:
                // Fall through.
            case PrintJobInfo.STATE_BLOCKED:
                return NOTIFICATION_CHANNEL_FAILURES;
            default:
                return NOTIFICATION_CHANNEL_PROGRESS;
        }
    }

    /**
     * Ignores its argument and returns one icon, which is why getIdleBuilder can pass null.
     */
    private static int computeNotificationIcon(HnPrintJobInfo printJobInfo) {
        return R.drawable.ic_control_point_gri;
    }

    private static boolean shouldNotifyForState(int state) {
        switch (state) {
            case PrintJobInfo.STATE_FAILED:
                // Fall through.
            case PrintJobInfo.STATE_BLOCKED:
                // Fall through.
            case PrintJobInfo.STATE_QUEUED:
                // Fall through.
            case PrintJobInfo.STATE_STARTED:
                // Fall through.
            case PrintJobInfo.STATE_COMPLETED:
                // Fall through.
            case PrintJobInfo.STATE_CANCELED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Static bridges into the private handlers through the forward* methods; they run on the
     * caller's thread, not through mHandler.
     */
    public static void invokeDestroy(NotificationController notificationController) {
        notificationController.forwardDestroy();
    }

    public static void invokeCreateStartedNotification(
            NotificationController notificationController, HnPrintJobInfo printJob) {
        notificationController.forwardCreateStartedNotification(printJob);
    }

    public static void invokeCreateFailedNotification(
            NotificationController notificationController, HnPrintJobInfo printJob) {
        notificationController.forwardCreateFailedNotification(printJob);
    }

    public static void invokeCreateBlockedNotification(
            NotificationController notificationController, HnPrintJobInfo printJob) {
        notificationController.forwardCreateBlockedNotification(printJob);
    }

    public static void invokeCreatePrintCompletedNotification(
            NotificationController notificationController, HnPrintJobInfo printJob) {
        notificationController.forwardCreatePrintCompletedNotification(printJob);
    }

    public static void invokeResendAlertNotification(
            NotificationController notificationController) {
        notificationController.forwardResendAlertNotification();
    }

    public static void invokeCancelNotificationShow(
            NotificationController notificationController, HnPrintJobId printJobId) {
        notificationController.forwardCancelNotificationShow(printJobId);
    }

    public static void invokeOnPrinterConnected(
            NotificationController notificationController, HnPrinterInfo printerInfo) {
        notificationController.forwardOnPrinterConnected(printerInfo);
    }

    public static void invokeOnPrinterStatusUpdate(
            NotificationController notificationController, HnPrinterStatus printerStatus) {
        notificationController.forwardOnPrinterStatusUpdate(printerStatus);
    }

    public static void invokeOnPrinterDisconnected(
            NotificationController notificationController, HnPrinterInfo printerInfo) {
        notificationController.forwardOnPrinterDisconnected(printerInfo);
    }

    /**
     * Posts instead of handling inline so broadcast callbacks change state only on the handler
     * thread.
     */
    public void receiveBroadcastMessage(Context context, Intent intent) {
        mHandler.post(() -> this.onReceiveBroadcastMessage(context, intent));
    }

    public void receiveCurrentFile(String filePath, boolean fromYozo) {
        mHandler.post(() -> this.onReceiveCurrentFile(filePath, fromYozo));
    }

    /**
     * Each request is queued on mHandler as a runnable; the runnable class and its int argument
     * select the work, and queuing keeps state changes on one thread in arrival order.
     */
    public void createStartedNotification(HnPrintJobInfo printJob) {
        mHandler.post(new NotificationJobInfoRunnable(this, printJob, 1));

    }

    public void createFailedNotification(HnPrintJobInfo printJob) {
        mHandler.post(new NotificationJobRunnable(this, printJob, 0));
    }

    public void createBlockedNotification(HnPrintJobInfo printJob) {
        mHandler.post(new NotificationInfoRunnable(this, printJob, 1));
    }

    public void createPrintCompletedNotification(HnPrintJobInfo printJob) {
        mHandler.post(new NotificationJobInfoRunnable(this, printJob, 0));
    }

    public void resendAlertNotification() {
        mHandler.post(new ImagePrintingActionRunnable(2, this));
    }

    public void cancelNotificationShow(HnPrintJobId printJobId) {
        mHandler.post(new NotificationJobRunnable(this, printJobId, 1));
    }

    public void onPrinterConnected(HnPrinterInfo printerInfo) {
        mHandler.post(new NotificationInfoRunnable(this, printerInfo, 0));
    }

    public void onPrinterStatusUpdate(HnPrinterStatus printerStatus) {
        mHandler.post(new ParcelDispatchRunnable(this, printerStatus, 0));
    }

    public void onPrinterDisconnected(HnPrinterInfo printerInfo) {
        mHandler.post(new ParcelDispatchRunnable(this, printerInfo, 1));
    }

    public void destroy() {
        mHandler.post(new NotificationActionRunnable(0, this));
    }

    /**
     * Stops the file poll first so a pending poll cannot rebuild the started card over the
     * cancelling one; STATE_CANCELING hides the background-print and back-stage controls on the
     * card.
     */
    public void createCancellingNotification(HnPrintJobInfo printJob) {
        HnLog.i(TAG, "create cancelling notification id " + printJob.getId());
        cancelRequestCurrentFileTimer();
        Notification.Builder builder = getBuilder(printJob);
        String title = mContext.getString(R.string.printer_exception_more_info);
        String contextText = mContext.getString(R.string.canceling_the_print_job);
        sendNotificationInner(builder, printJob, title, contextText, null, STATE_CANCELING);
    }

    private void forwardDestroy() {
        handleDestroy();
    }

    private void forwardCreateStartedNotification(HnPrintJobInfo printJob) {
        handleCreateStartedNotification(printJob);
    }

    private void forwardCreateFailedNotification(HnPrintJobInfo printJob) {
        handleCreateFailedNotification(printJob);
    }

    private void forwardCreateBlockedNotification(HnPrintJobInfo printJob) {
        handleCreateBlockedNotification(printJob);
    }

    private void forwardCreatePrintCompletedNotification(HnPrintJobInfo printJob) {
        handleCreatePrintCompletedNotification(printJob);
    }

    private void forwardResendAlertNotification() {
        handleResendAlertNotification();
    }

    private void forwardCancelNotificationShow(HnPrintJobId printJobId) {
        handleCancelNotificationShow(printJobId);
    }

    private void forwardOnPrinterConnected(HnPrinterInfo printerInfo) {
        handleOnPrinterConnected(printerInfo);
    }

    private void forwardOnPrinterStatusUpdate(HnPrinterStatus printerStatus) {
        handlePrinterStatusUpdate(printerStatus);
    }

    private void forwardOnPrinterDisconnected(HnPrinterInfo printerInfo) {
        handlePrinterDisconnected(printerInfo);
    }

    /**
     * Forgets the offered file as well as the pending poll, so a later started card shows the
     * ready text until a new file is reported.
     */
    private void cancelRequestCurrentFileTimer() {
        mHandler.removeMessages(NotificationController.EVENT_REQUEST_CURRENT_FILE);
        mCurrentFileUri = null;
    }

    /**
     * The file service binding is left in place while a printer is connected; otherwise it is
     * released here.
     */
    private void handleDestroy() {
        if (mHnOfficeReceiver != null) {
            mContext.unregisterReceiver(mHnOfficeReceiver);
            mHnOfficeReceiver = null;
        }
        if (mConnectedPrinterInfo == null) {
            mCurrentFileUtil.unbindRequestCurrentFilesService();
        }
    }

    /**
     * Without the capsule, a job's notification is posted under the job's id with the actions of its
     * state: cancel while it prints or is blocked, cancel and restart once it failed.
     */
    private boolean createNotificationWithActions(HnPrintJobInfo printJobInfo) {
        if (Util.isSupportSmartIsland()) {
            return false;
        }
        // A completed job gets no cancel button and only a failed job gets retry. A blocked job
        // therefore shows cancel only, and a failed job shows cancel then retry.
        int state = printJobInfo.getState();
        Notification.Action cancel = state == PrintJobInfo.STATE_COMPLETED ? null : new Notification.Action.Builder(null,
                mContext.getString(R.string.cancel), createCancelIntent(printJobInfo)).build();
        Notification.Action restart = state != PrintJobInfo.STATE_FAILED ? null : new Notification.Action.Builder(null,
                mContext.getString(R.string.retry), createRestartIntent(printJobInfo)).build();
        // Returning true tells each caller its non-capsule notification is done and the capsule
        // path must be skipped.
        createNotification(printJobInfo, cancel, restart);
        return true;
    }

    private void createNotification(HnPrintJobInfo printJobInfo, Notification.Action firstAction,
            Notification.Action secondAction) {
        Notification.Builder builder = getBuilder(printJobInfo);
        if (firstAction != null) {
            builder.addAction(firstAction);
        }
        if (secondAction != null) {
            builder.addAction(secondAction);
        }
        // Content text stays empty unless a branch below sets it; title and capsule text are
        // filled for every state.
        int state = printJobInfo.getState();
        String contentText = "";
        String title;
        String capsuleContextText;
        if (state == PrintJobInfo.STATE_STARTED || state == PrintJobInfo.STATE_CREATED) {
            // Counters are read from the manager's copy of the job, not the passed snapshot; an
            // unknown job or any counter of -1 means nothing is posted. Math.min clamps overshoot:
            // currentPage 5 with pageCount 4 shows 4 of 4.
            HnPrintJobInfo localPrintJob = sHnPrinterManager.getPrintJob(printJobInfo.getId());
            if (localPrintJob == null) {
                return;
            }
            final int pageCount = localPrintJob.getTotalPages();
            final int copies = localPrintJob.getTotalCopies();
            final int currentPage = localPrintJob.getCurrentPage();
            final int currentCopy = localPrintJob.getCurrentCopy();
            if (copies == -1 || pageCount == -1 || currentPage == -1 || currentCopy == -1) {
                return;
            }
            if (!printJobInfo.isCancelling()) {
                contentText = mContext.getString(R.string.page_copy_number,
                        Math.min(currentCopy, copies),
                        copies,
                        Math.min(currentPage, pageCount),
                        pageCount);
                title = mContext.getString(R.string.printing);
                capsuleContextText = mContext.getString(R.string.page_number,
                        Math.min(currentPage, pageCount),
                        pageCount);
            } else {
                title = "";
                capsuleContextText = "";
            }
        } else if (state == PrintJobInfo.STATE_BLOCKED) {
            // A blocked job whose status is the waiting-to-send text posts nothing, leaving the
            // previous notification as it is.
            String status = printJobInfo.getStatus();
            if (status != null && status.equals(mContext.getString(
                    com.hihonor.hwddmp.arkmiddlesdk.R.string.waiting_to_send))) {
                return;
            }
            contentText = setBlockedStateContentText(printJobInfo);
            title = mContext.getString(R.string.print_exception);
            capsuleContextText = getBlockedStateContextText(printJobInfo);
        } else if (state == PrintJobInfo.STATE_FAILED) {
            contentText = setFailedStateContentText(printJobInfo);
            // The connection case is recognized by comparing with the same resource
            // setFailedStateContentText returned, so the two stay in step when the text changes.
            if (contentText.equals(mContext.getString(R.string.print_connection_exception))) {
                title = mContext.getString(R.string.print_exception);
                capsuleContextText = mContext.getString(R.string.durable_times_cancel_text);
            } else {
                title = mContext.getString(R.string.print_failed);
                capsuleContextText = mContext.getString(R.string.goto_print);
            }
        } else if (state == PrintJobInfo.STATE_COMPLETED) {
            title = mContext.getString(R.string.durable_your_print_is_complete);
            capsuleContextText = "";
        } else {
            HnLog.d(TAG, "other task state, no content text");
            title = "";
            capsuleContextText = "";
        }
        builder.setContentText(contentText).setStyle(new Notification.BigTextStyle().bigText(
                contentText));
        Notification notification = builder.build();
        if (Util.isSupportSmartIsland() && !TextUtils.isEmpty(title)) {
            bindCapsuleData(notification, title, capsuleContextText, printJobInfo.getState());
        }
        // Remembering the builder and job id marks this job as owning the notification and makes
        // it available for a later re-alert.
        mLastBuilder = builder;
        mLastNotificationPrintJobId = printJobInfo.getId().flattenToString();
        // Posted under the job's own tag through sendNotification, which also removes other jobs'
        // notifications.
        sendNotification(printJobInfo, notification);
    }

    private void handleCreateStartedNotification(HnPrintJobInfo printJobInfo) {
        HnLog.i(TAG, "create started notification id " + printJobInfo.getId());

        // A cancelling job gets the cancelling card before anything else, so progress counters are
        // never shown for it.
        if (printJobInfo.isCancelling()) {
            createCancellingNotification(printJobInfo);
            HnLog.i(TAG, "started notification job is cancelling");
            return;
        }
        if (createNotificationWithActions(printJobInfo)) {
            return;
        }
        // Past this point the device is a capsule device, since createNotificationWithActions
        // returned false.
        HnPrintJobInfo localPrintJob = sHnPrinterManager.getPrintJob(printJobInfo.getId());
        if (localPrintJob == null) {
            HnLog.i(TAG, "started notification job info null");
            return;
        }
        final int pageCount = localPrintJob.getTotalPages();
        final int copies = localPrintJob.getTotalCopies();
        final int currentPage = localPrintJob.getCurrentPage();
        final int currentCopy = localPrintJob.getCurrentCopy();
        // If any counter is -1 the card is not updated, and polling is neither started nor
        // restarted.
        if (copies == -1 || pageCount == -1 || currentPage == -1 || currentCopy == -1) {
            HnLog.i(TAG, "started notification error page info");
            return;
        }
        String contextText = mContext.getString(R.string.page_copy_number,
                Math.min(currentCopy, copies),
                copies,
                Math.min(currentPage, pageCount),
                pageCount);
        String title = mContext.getString(R.string.printing);
        String capsuleContextText = mContext.getString(R.string.page_number,
                Math.min(currentPage, pageCount),
                pageCount);
        Notification.Builder builder = getBuilder(printJobInfo);
        builder.setContentText(contextText).setStyle(new Notification.BigTextStyle().bigText(
                contextText));
        // Card headline uses the clamped page numbers, for example page 2 of 10 while the capsule
        // shows the same pair.
        String notificationTitle = mContext.getString(R.string.preparing_to_print,
                Math.min(currentPage, pageCount), pageCount);
        Notification notification;
        if (Util.isSupportSmartIsland()) {
            String cardText;
            String cardTitle = null;
            // With a reported file, the card names it and offers printing it; without one it shows
            // the ready text and hides back-stage.
            if (mCurrentFileUri != null) {
                cardText = mContext.getString(R.string.printing_image);
                cardTitle = com.hihonor.print.ui.util.Util.getFileRealNameFromUri(mContext,
                        mCurrentFileUri);
            } else {
                cardText = mContext.getString(R.string.printing_ready);
            }
            bindCapsuleDataCard(builder, notificationTitle, cardText, cardTitle,
                    PrintJobInfo.STATE_STARTED, mCurrentFileUri);
            notification = builder.build();
            bindCapsuleData(notification, title, capsuleContextText, PrintJobInfo.STATE_STARTED);
            // Checked first because each handled message schedules the next; sending another would
            // run two chains and double the polling rate.
            if (!mHandler.hasMessages(EVENT_REQUEST_CURRENT_FILE)) {
                mHandler.sendEmptyMessageDelayed(EVENT_REQUEST_CURRENT_FILE,
                        REQUEST_CURRENT_FILE_TIMER);
            }
            registerCapsuleReceiver();
            // Binding here, not only on printer connect, lets a job started without a connected
            // printer still learn the foreground file.
            mCurrentFileUtil.bindRequestCurrentFilesService();
        } else {
            notification = builder.build();
        }
        mLastBuilder = builder;
        mLastNotificationPrintJobId = localPrintJob.getId().flattenToString();
        // Same tag and id as the printer card, so this replaces it rather than adding a second
        // notification.
        sNotificationManager.notify(NOTIFICATION_TAG, 0, notification);
    }

    private void handleOnPrinterConnected(HnPrinterInfo printerInfo) {
        if (printerInfo == null) {
            HnLog.i(TAG, "printer info null");
            return;
        }
        // Status listening and monitoring start before the job check, so a printer that connects
        // while a job is shown is still watched.
        mConnectedPrinterInfo = printerInfo;
        sHnPrinterManager.registerStatusChangeListener(mPrinterStatusUpdateCallback);
        ArrayList<PrinterId> printerIdArrayList = new ArrayList<>();
        printerIdArrayList.add(printerInfo.getId());
        sHnPrinterManager.addMonitoringPrinters(printerIdArrayList);
        mCurrentFileUtil.bindRequestCurrentFilesService();
        // With a job card showing, no printer card, poll, timeout or keep-alive is started.
        if (mLastNotificationPrintJobId != null) {
            HnLog.i(TAG, "had printing job");
            return;
        }
        createPrinterConnectedNotification(mConnectedPrinterInfo, null);
        mHandler.sendEmptyMessageDelayed(EVENT_REQUEST_CURRENT_FILE,
                REQUEST_CURRENT_FILE_TIMER);
        // Removing the pending timeout before re-arming means the 10 s window counts from the
        // latest connect rather than the first.
        if (mHandler.hasMessages(EVENT_CONNECTED_PRINTER_TIME_OUT)) {
            mHandler.removeMessages(EVENT_CONNECTED_PRINTER_TIME_OUT);
        }
        mHandler.sendEmptyMessageDelayed(NotificationController.EVENT_CONNECTED_PRINTER_TIME_OUT,
                CONNECTED_PRINTER_TIME);
        sHnPrinterManager.startApplyKeepAlive();
    }

    /**
     * A non-empty printer problem text selects the exception card with STATE_IDLE controls.
     * Otherwise the card shows the ready text, or the file name and the connected title when a
     * file is given; in both of those cases the tip is dropped.
     */
    private void createPrinterConnectedNotification(HnPrinterInfo printerInfo, Uri file) {
        HnLog.i(TAG, "create printer connection notification");
        Notification.Builder builder = getIdleBuilder();
        String printerStatusContentText = getPinterStatusString(mConnectedPrinterStatus);
        String printerStatusTipString = getPinterStatusTipString(printerStatusContentText);
        String notificationTitle;
        int state;
        String contentText = printerStatusContentText;
        if (!TextUtils.isEmpty(printerStatusContentText)) {
            notificationTitle = mContext.getString(R.string.printer_exception_more_info);
            state = STATE_IDLE;
        } else {
            if (file == null) {
                contentText = mContext.getString(R.string.printing_ready);
                printerStatusTipString = null;
                notificationTitle = mContext.getString(R.string.app_name);
            } else {
                contentText = com.hihonor.print.ui.util.Util.getFileRealNameFromUri(mContext, file);
                printerStatusTipString = null;
                notificationTitle = mContext.getString(R.string.print_connected);
            }
            state = 3;
        }

        bindCapsuleDataCard(builder, notificationTitle, contentText, printerStatusTipString,
                state, file);
        Notification notification = builder.build();
        // The capsule always shows the printer's name with the tap-to-view text, whatever the card
        // content.
        String title = printerInfo.getName();
        String capsuleText = mContext.getString(R.string.tap_to_view_printing_progress);
        bindCapsuleData(notification, title, capsuleText, 3);
        registerCapsuleReceiver();
        mLastBuilder = builder;
        sNotificationManager.notify(NOTIFICATION_TAG, 0, notification);
    }

    /**
     * Maps each of the three problem texts getPinterStatusString can return to its longer tip; an
     * empty or unrecognized text gives "", which hides the tip view.
     */
    private String getPinterStatusTipString(String contentText) {
        if (TextUtils.isEmpty(contentText)) {
            return "";
        }
        if (contentText.equals(mContext.getString(R.string.printer_doorexception_tip))) {
            return mContext.getString(R.string.printer_doorexception_tip_content);
        } else if (contentText.equals(mContext.getString(R.string.printer_loading_tip))) {
            return mContext.getString(R.string.printer_loading_tip_content);
        } else if (contentText.equals(mContext.getString(R.string.printer_blockage_tip))) {
            return mContext.getString(R.string.printer_blockage_tip_content);
        }
        return "";
    }

    /**
     * Checks in a fixed priority: out of paper first, then ink states 1 to 3, then toner states 1
     * and 2. A printer out of paper with ink state 2 reports only the loading tip. "" means none
     * of these holds and callers treat it as no problem.
     */
    public String getPinterStatusString(HnPrinterStatus printerStatus) {
        if (printerStatus == null) {
            return "";
        }
        String printerStatusContentText;
        final int inkState = printerStatus.getInkState();
        final int tonerState = printerStatus.getTonerState();
        if (printerStatus.isOutOfPaper()) {
            printerStatusContentText = mContext.getString(R.string.printer_loading_tip);
            return printerStatusContentText;
        }
        if (inkState == 3
                || inkState == 2
                || inkState == 1) {
            printerStatusContentText = mContext.getString(R.string.printer_doorexception_tip);
            return printerStatusContentText;
        }

        if (tonerState == 2
                || tonerState == 1) {
            printerStatusContentText = mContext.getString(R.string.printer_blockage_tip);
            return printerStatusContentText;
        }
        return "";
    }

    private void handleCreateFailedNotification(HnPrintJobInfo printJobInfo) {
        HnLog.i(TAG, "create failed notification id " + printJobInfo.getId());
        // Stops the file poll so a failed card cannot be overwritten by a started card.
        cancelRequestCurrentFileTimer();
        if (createNotificationWithActions(printJobInfo)) {
            return;
        }
        Notification.Builder builder = getBuilder(printJobInfo);
        String contextText = setFailedStateContentText(printJobInfo);
        String title;
        String capsuleTitle;
        String capsuleButtonText = "";
        // The connection case alone adds a reconnect tip shown as the card's tip text; other
        // failures leave the tip empty so it stays hidden.
        if (contextText.equals(mContext.getString(R.string.print_connection_exception))) {
            title = mContext.getString(R.string.print_exception);
            capsuleTitle = mContext.getString(R.string.durable_times_cancel_text);
            capsuleButtonText = mContext.getString(R.string.reconnect_printer_tip);
        } else {
            title = mContext.getString(R.string.print_failed);
            capsuleTitle = mContext.getString(R.string.goto_print);
        }
        // The failed card's close button broadcasts the delete action, which only reaches a
        // registered capsule receiver.
        registerCapsuleReceiver();
        builder.setContentText(contextText).setStyle(new Notification.BigTextStyle().bigText(
                contextText));
        sendNotificationInner(builder, printJobInfo, title, capsuleTitle,
                capsuleButtonText, PrintJobInfo.STATE_FAILED);
    }

    private void handlePrinterDisconnected(HnPrinterInfo printerInfo) {
        if (printerInfo == null) {
            HnLog.i(TAG, "disconnected printer null");
            return;
        }
        if (mConnectedPrinterInfo == null) {
            HnLog.i(TAG, "printer not connected");
            return;
        }
        // Only the printer recorded on connect can clear the state; a disconnect from any other
        // printer is ignored.
        if (!mConnectedPrinterInfo.getId().equals(printerInfo.getId())) {
            HnLog.i(TAG, "printer not the same");
            return;
        }
        mConnectedPrinterInfo = null;
        mConnectedPrinterStatus = null;
        cancelConnectedPrinterNotification();
    }

    private void handlePrinterStatusUpdate(HnPrinterStatus printerStatus) {
        if (printerStatus == null) {
            return;
        }
        // A problem-free status is dropped until some status has been recorded, so a healthy
        // printer does not repaint the card on every update.
        if (TextUtils.isEmpty(getPinterStatusString(printerStatus))
                && mConnectedPrinterStatus == null) {
            return;
        }
        // While a job card is showing, the status is neither recorded nor drawn, so the next
        // update after the job is compared with the older status.
        if (mLastNotificationPrintJobId != null) {
            return;
        }
        if (mConnectedPrinterInfo == null) {
            return;
        }
        if (!(mConnectedPrinterInfo.getId().equals(
                printerStatus.getId()))) {
            return;
        }
        // Repaints only when the problem text changes. A printer going from out of paper to
        // healthy gives "" against the loading tip, so it is stored and the card returns to the
        // ready or file view.
        if (mConnectedPrinterStatus != null) {
            if (getPinterStatusString(printerStatus).equals(
                    getPinterStatusString(mConnectedPrinterStatus))) {
                return;
            }
        }
        mConnectedPrinterStatus = printerStatus;
        createPrinterConnectedNotification(mConnectedPrinterInfo, mCurrentFileUri);
    }

    private void handleCreatePrintCompletedNotification(HnPrintJobInfo printJobInfo) {
        HnLog.i(TAG, "create complete notification id " + printJobInfo.getId());
        cancelRequestCurrentFileTimer();
        if (createNotificationWithActions(printJobInfo)) {
            return;
        }
        Notification.Builder builder = getBuilder(printJobInfo);
        String title = mContext.getString(R.string.durable_your_print_is_complete);
        // The job label becomes the capsule subtext; STATE_COMPLETED controls hide back-stage and
        // close and open the task manager on tap.
        String capsuleContextText = printJobInfo.getLabel();
        builder.setContentText(title).setStyle(new Notification.BigTextStyle().bigText(
                title));
        sendNotificationInner(builder, printJobInfo, title, capsuleContextText,
                null, PrintJobInfo.STATE_COMPLETED);
    }

    private void handleCreateBlockedNotification(HnPrintJobInfo printJobInfo) {
        HnLog.i(TAG, "create blocked notification id " + printJobInfo.getId());

        // Checked before the status filter so a cancelling job always gets the cancelling card.
        if (printJobInfo.isCancelling()) {
            HnLog.i(TAG, "blocked job is canceling, job id: " + printJobInfo.getId());
            createCancellingNotification(printJobInfo);
            return;
        }
        String status = printJobInfo.getStatus();
        // Returning before cancelRequestCurrentFileTimer leaves the file poll and the current card
        // untouched for the waiting-to-send status.
        if (status != null && status.equals(mContext.getString(
                com.hihonor.hwddmp.arkmiddlesdk.R.string.waiting_to_send))) {
            return;
        }

        cancelRequestCurrentFileTimer();
        if (createNotificationWithActions(printJobInfo)) {
            return;
        }
        Notification.Builder builder = getBuilder(printJobInfo);
        String contextText = setBlockedStateContentText(printJobInfo);
        String notificationTitle = mContext.getString(R.string.print_exception);
        String capsuleContextText = getBlockedStateContextText(printJobInfo);
        // The tip is the action hint shown on the card, for example the add-paper hint when the
        // printer is out of paper.
        String capsuleButtonText = getBlockedStateTip(printJobInfo);
        builder.setContentText(contextText).setStyle(new Notification.BigTextStyle().bigText(
                contextText));
        registerCapsuleReceiver();
        sendNotificationInner(builder, printJobInfo, notificationTitle, capsuleContextText,
                capsuleButtonText, PrintJobInfo.STATE_BLOCKED);
    }

    /**
     * Re-posts the last job notification once on the high-importance failures channel so it can
     * alert again.
     */
    private void handleResendAlertNotification() {
        // in capsule notification, no need to resend notification
        if (Util.isSupportSmartIsland()) {
            return;
        }
        Notification.Builder lastBuilder = mLastBuilder;
        String noticePrintId = mLastNotificationPrintJobId;
        if (lastBuilder == null || noticePrintId == null) {
            return;
        }
        // mLastTag equal to the shown job means this job has already been re-alerted, so repeated
        // requests do nothing.
        if (noticePrintId.equals(mLastTag)) {
            return;
        }
        HnLog.i(TAG, "resent alert notification");
        mLastTag = noticePrintId;
        // This changes the shared builder itself, so later builds from mLastBuilder stay on the
        // failures channel until a new builder replaces it.
        lastBuilder.setChannelId(NOTIFICATION_CHANNEL_FAILURES);
        // Cancelling first makes the next notify a fresh post; an update to the same tag and id
        // would stay silent under setOnlyAlertOnce.
        sNotificationManager.cancel(noticePrintId, 0);

        sNotificationManager.notify(noticePrintId, 0, lastBuilder.build());
    }

    public void handleCancelNotificationShow(HnPrintJobId printJobId) {
        HnLog.i(TAG, "cancel notification id " + printJobId);
        // The job info is deleted even when another job's notification is showing; only the
        // notification clean-up below depends on which job is shown.
        sHnPrinterManager.deletePrintJobInfo(printJobId);
        String oldPrintJobId = mLastNotificationPrintJobId;
        if (oldPrintJobId != null) {
            if (!oldPrintJobId.equals(printJobId.flattenToString())) {
                HnLog.i(TAG, "had other printing job");
                return;
            }
        }
        mLastBuilder = null;
        mLastNotificationPrintJobId = null;

        // cancelAll removes every notification of the app, including a printer card and other
        // jobs' notifications.
        sNotificationManager.cancelAll();
        cancelRequestCurrentFileTimer();
        unregisterCapsuleReceiver();
    }

    /**
     * Each job builder is ongoing and alerts only once, so re-posting under the same tag and id
     * updates silently unless the post is cancelled first.
     */
    private Notification.Builder getBuilder(HnPrintJobInfo printJobInfo) {
        final int icon = computeNotificationIcon(printJobInfo);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_SUBSTITUTE_APP_NAME,
                mContext.getString(com.hihonor.print.service.R.string.shortcut_app_display_name));
        return new Notification.Builder(mContext, computeChannel(printJobInfo))
                .addExtras(extras)
                .setContentIntent(createContentIntent(printJobInfo.getId()))
                .setSmallIcon(icon).setContentTitle(computeNotificationTitle(printJobInfo))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true).setShowWhen(true).setOnlyAlertOnce(true);
    }

    /**
     * Used for the printer card, which has no job: always the progress channel, no content intent,
     * the app name as title.
     */
    private Notification.Builder getIdleBuilder() {
        final int icon = computeNotificationIcon(null);
        Bundle extras = new Bundle();
        String appName = mContext.getString(
                com.hihonor.print.service.R.string.shortcut_app_display_name);
        extras.putString(EXTRA_SUBSTITUTE_APP_NAME, appName);
        Notification.Builder builder;
        builder = new Notification.Builder(mContext, NOTIFICATION_CHANNEL_PROGRESS)
                .addExtras(extras).setSmallIcon(icon).setWhen(System.currentTimeMillis())
                .setContentTitle(appName)
                .setOngoing(true).setShowWhen(true).setOnlyAlertOnce(true);
        return builder;
    }

    /**
     * Blocked, failed and completed jobs get fixed titles; any other state gets the job title, or
     * the cancel title while cancelling.
     */
    private String computeNotificationTitle(HnPrintJobInfo printJobInfo) {
        switch (printJobInfo.getState()) {
            case PrintJobInfo.STATE_BLOCKED:
                return mContext.getString(R.string.print_blocked_title);
            case PrintJobInfo.STATE_FAILED:
                return mContext.getString(R.string.print_job_title);
            case PrintJobInfo.STATE_COMPLETED:
                return mContext.getString(R.string.durable_your_print_is_complete);
            default:
                break;
        }
        if (!printJobInfo.isCancelling()) {
            return mContext.getString(R.string.print_job_title);
        }
        return mContext.getString(R.string.durable_times_cancel);
    }

    /**
     * Status is matched against the print service's resource strings. Jammed printers and unknown
     * statuses keep the go-to-printer tip, and a null status also returns it.
     */
    private String getBlockedStateTip(HnPrintJobInfo printJobInfo) {
        String tip = mContext.getString(R.string.goto_print);
        String status = printJobInfo.getStatus();
        if (status == null) {
            return tip;
        }
        if (status.equals(mContext.getString(com.hihonor.print.service.R.string.
                printer_out_of_paper))) {
            tip = mContext.getString(R.string.add_paper_tip);
        } else if (status.equals(mContext.getString(com.hihonor.print.service.R.string.
                printer_jammed))) {
            tip = mContext.getString(R.string.goto_print);
        } else if (status.equals(mContext.getString(com.hihonor.print.service.R.string.
                printer_out_of_ink))) {
            tip = mContext.getString(R.string.replace_ink_tip);
        } else if (status.equals(mContext.getString(com.hihonor.print.service.R.string.
                printer_out_of_toner))) {
            tip = mContext.getString(R.string.replace_toner_tip);
        } else if (status.equals(mContext.getString(com.hihonor.print.service.R.string.
                printer_busy))) {
            tip = mContext.getString(R.string.printer_busy_tip);
        }
        return tip;
    }

    /**
     * Only the printer-not-available status becomes the connection-exception text; any other or
     * null status reads as a plain failure.
     */
    private String setFailedStateContentText(HnPrintJobInfo printJobInfo) {
        String status = printJobInfo.getStatus();
        if (status != null && status.equals(mContext.getString(R.string.printer_not_available))) {
            return mContext.getString(R.string.print_connection_exception);
        }
        return mContext.getString(R.string.print_failed);
    }

    /**
     * Ink and toner statuses are shown exactly as the service sent them; an unknown or null status
     * shows the paused text.
     */
    private String setBlockedStateContentText(HnPrintJobInfo printJobInfo) {

        String contentText;
        String status = printJobInfo.getStatus();
        if (status != null) {
            if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_out_of_paper))) {
                contentText = mContext.getString(R.string.printer_out_of_paper);
            } else if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_jammed))) {
                contentText = mContext.getString(R.string.printer_jammed);
            } else if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_out_of_ink))
                    || status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_out_of_toner))) {
                contentText = status.toString();
            } else if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_busy))) {
                contentText = mContext.getString(R.string.printer_busy);
            } else {
                HnLog.i(TAG, "Unknown error : " + status);
                contentText = mContext.getString(R.string.printer_paused);
            }
        } else {
            contentText = mContext.getString(R.string.printer_paused);
        }
        return contentText;
    }

    /**
     * Starts from the generic printer-exception text and replaces it only for the five known
     * statuses; null or unknown statuses keep it.
     */
    private String getBlockedStateContextText(HnPrintJobInfo printJobInfo) {
        String capsuleContextText = mContext.getString(R.string.printer_exception);
        String status = printJobInfo.getStatus();
        if (status != null) {
            if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_out_of_paper))) {
                capsuleContextText = mContext.getString(R.string.printer_out_of_paper_tip);
            } else if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_jammed))) {
                capsuleContextText = mContext.getString(
                        com.hihonor.print.service.R.string.printer_jammed);
            } else if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_out_of_ink))) {
                capsuleContextText = mContext.getString(R.string.printer_out_of_ink_tip);
            } else if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_out_of_toner))) {
                capsuleContextText = mContext.getString(R.string.printer_out_of_toner_tip);
            } else if (status.equals(mContext.getString(
                    com.hihonor.print.service.R.string.printer_busy))) {
                capsuleContextText = mContext.getString(
                        com.hihonor.print.service.R.string.printer_busy);
            }
        }
        return capsuleContextText;
    }

    @Nullable
    private PendingIntent createContentIntent(HnPrintJobId printJobId) {
        // Capsule devices get no content intent; their card sets its own click targets in
        // bindCapsuleDataCard.
        if (Util.isSupportSmartIsland()) {
            return null;
        }
        final Intent intent = new Intent(ACTION_PRINT_JOB_MANAGER);
        if (printJobId != null) {
            intent.putExtra(EXTRA_PRINT_JOB_ID, printJobId.flattenToString());
        }
        // Every job uses request code 0 and the same action, and extras do not make PendingIntents
        // distinct. FLAG_UPDATE_CURRENT therefore makes all these content intents carry the most
        // recent job id.
        return PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createCancelIntent(HnPrintJobInfo printJob) {
        final Intent intent = new Intent(mContext, NotificationBroadcastReceiver.class);
        // Suffixing the job id makes the action, and so the PendingIntent, distinct per job
        // despite request code 0; the receiver matches by prefix.
        intent.setAction(INTENT_ACTION_CANCEL_PRINTJOB + "_" + printJob.getId().flattenToString());
        intent.putExtra(EXTRA_PRINT_JOB_ID, printJob.getId());
        intent.putExtra(EXTRA_PRINT_JOB_INFO, printJob);
        // FLAG_ONE_SHOT makes the button work for a single tap.
        return PendingIntent.getBroadcast(
                mContext, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Same scheme as createCancelIntent with the restart action, so cancel and retry on one job
     * never share a PendingIntent.
     */
    private PendingIntent createRestartIntent(HnPrintJobInfo printJob) {
        final Intent intent = new Intent(mContext, NotificationBroadcastReceiver.class);
        intent.setAction(INTENT_ACTION_RESTART_PRINTJOB + "_"
                + printJob.getId().flattenToString());
        intent.putExtra(EXTRA_PRINT_JOB_INFO, printJob);
        intent.putExtra(EXTRA_PRINT_JOB_ID, printJob.getId());
        return PendingIntent.getBroadcast(
                mContext, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Receives the cancel and retry buttons of non-capsule notifications; it relies on the static
     * manager fields set by the controller constructor.
     */
    public static final class NotificationBroadcastReceiver extends BroadcastReceiver {
        private void handleCancelPrintJob(Context context, HnPrintJobInfo PrintJob) {
            HnLog.i(TAG, "handleCancelPrintJob() printJobId:" + PrintJob);
            PowerManager powerManager = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU awake across the notification cancel and the
            // print manager call, and it is released right after.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            // Tag is the flattened job id with id 0, matching how sendNotification posted the job.
            sNotificationManager.cancel(PrintJob.getId().flattenToString(), 0);
            sHnPrinterManager.cancelPrintJob(PrintJob.getId());
            wakeLock.release();
        }

        private void handleRestartPrintJob(Context context, HnPrintJobInfo PrintJob) {
            HnLog.i(TAG, "handleRestartPrintJob() printJobId:" + PrintJob);
            PowerManager powerManager = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            sNotificationManager.cancel(PrintJob.getId().flattenToString(), 0);
            sHnPrinterManager.restartPrintJob(PrintJob.getId());
            wakeLock.release();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // startsWith because the action carries "_" plus the job id appended in
            // createCancelIntent and createRestartIntent.
            if (action != null && action.startsWith(INTENT_ACTION_CANCEL_PRINTJOB)) {
                HnPrintJobId printJobId = intent.getExtras()
                        .getParcelable(EXTRA_PRINT_JOB_ID);
                HnPrintJobInfo PrintJob = intent.getExtras()
                        .getParcelable(EXTRA_PRINT_JOB_INFO);
                // Only the parcelled job info is used; without it the tap is ignored.
                if (PrintJob != null) {
                    handleCancelPrintJob(context, PrintJob);
                }
            } else if (action != null && action.startsWith(INTENT_ACTION_RESTART_PRINTJOB)) {
                HnPrintJobId printJobId = intent.getExtras()
                        .getParcelable(EXTRA_PRINT_JOB_ID);
                HnPrintJobInfo PrintJob = intent.getExtras()
                        .getParcelable(EXTRA_PRINT_JOB_INFO);
                if (PrintJob != null) {
                    handleRestartPrintJob(context, PrintJob);
                }
            }
        }
    }

    private void sendNotification(HnPrintJobInfo printJob, Notification notification) {
        // An empty set posts the job and records it.
        if (mNotifications.isEmpty()) {
            sNotificationManager.notify(printJob.getId().flattenToString(), 0, notification);
            mNotifications.add(printJob.getId());
        } else {
            // A failures-channel post first cancels the job's existing notification so it alerts
            // again despite setOnlyAlertOnce.
            if (NOTIFICATION_CHANNEL_FAILURES.equals(notification.getChannelId())) {
                sNotificationManager.cancel(printJob.getId().flattenToString(), 0);
            }
            // For a known job, it is re-posted and every other job's notification is cancelled.
            // The ids to drop are collected in a separate set and removed after the loop, so the
            // set is never changed while being iterated.
            if (mNotifications.contains(printJob.getId())) {
                ArraySet<HnPrintJobId> arraySet = new ArraySet<>();
                for (HnPrintJobId jobId : mNotifications) {
                    if (jobId.equals(printJob.getId())) {
                        sNotificationManager.notify(printJob.getId().flattenToString(), 0,
                                notification);
                    } else {
                        sNotificationManager.cancel(jobId.flattenToString(), 0);
                        arraySet.add(jobId);
                    }
                }
                mNotifications.removeAll(arraySet);
            } else {
                // An unknown job clears all notifications, including the capsule-tag slot, and
                // starts the set over with this job.
                sNotificationManager.cancelAll();
                mNotifications.clear();
                sNotificationManager.notify(printJob.getId().flattenToString(), 0, notification);
                mNotifications.add(printJob.getId());
            }
        }
    }

    private void sendNotificationInner(Notification.Builder builder, HnPrintJobInfo printJobInfo,
            String title, String capsuleContextText, String capsuleButtonText, int state) {
        Notification notification;
        HnLog.i(TAG, "send notification pre, state: " + state + " id " + printJobInfo.getId());
        // The card view has to be set on the builder before build, while capsule data is attached
        // to the built Notification, which fixes the order of these calls.
        if (Util.isSupportSmartIsland()) {
            bindCapsuleDataCard(builder, title, capsuleContextText, capsuleButtonText,
                    state, null);
            notification = builder.build();
            bindCapsuleData(notification, title, capsuleContextText, state);
        } else {
            notification = builder.build();
        }
        mLastBuilder = builder;
        mLastNotificationPrintJobId = printJobInfo.getId().flattenToString();
        // Posted under NOTIFICATION_TAG on both paths, so it replaces the printer card and the
        // started card.
        sNotificationManager.notify(NOTIFICATION_TAG, 0, notification);
    }

    /**
     * Inflates the capsule card and sets its texts; the tip view is made visible only for a
     * non-empty tip, otherwise it keeps the layout default. The state picks which buttons show and
     * which intents they fire.
     */
    private void bindCapsuleDataCard(Notification.Builder builder,
            String notificationTitle, String contentText, String tip, int state, Uri file) {
        RemoteViews customerContentView = new RemoteViews(mContext.getPackageName(),
                com.hihonor.print.R.layout.capsule_float_window);

        customerContentView.setTextViewText(com.hihonor.print.R.id.notification_title,
                notificationTitle);
        customerContentView.setTextViewText(com.hihonor.print.R.id.notification_text, contentText);
        if (!TextUtils.isEmpty(tip)) {
            customerContentView.setViewVisibility(com.hihonor.print.R.id.notification_tip,
                    View.VISIBLE);
            customerContentView.setTextViewText(com.hihonor.print.R.id.notification_tip, tip);
        }
        switch (state) {
            // Completed and idle cards hide back-stage and close; tapping the print layout opens
            // the task manager.
            case PrintJobInfo.STATE_COMPLETED:
                // Fall through.
            case STATE_IDLE:
                customerContentView.setViewVisibility(com.hihonor.print.R.id.back_stage,
                        View.GONE);
                customerContentView.setViewVisibility(com.hihonor.print.R.id.close, View.GONE);
                setPrintTaskManagerPendingIntent(customerContentView);
                break;
            case PrintJobInfo.STATE_STARTED:
                customerContentView.setViewVisibility(com.hihonor.print.R.id.close, View.GONE);
                setPrintTaskManagerPendingIntent(customerContentView);
                // Add and back-stage buttons are wired only when there is a file to offer;
                // otherwise back-stage is hidden.
                if (file != null) {
                    setAddPrintPendingIntent(customerContentView, file);
                    setBackStagePendingIntent(customerContentView, file);
                } else {
                    customerContentView.setViewVisibility(com.hihonor.print.R.id.back_stage,
                            View.GONE);
                }
                setDeletePrintJobPendingIntent(customerContentView);
                break;
            // The cancelling card hides both print controls and wires no intents.
            case STATE_CANCELING:
                customerContentView.setViewVisibility(com.hihonor.print.R.id.backstage_print_layout,
                        View.GONE);
                customerContentView.setViewVisibility(com.hihonor.print.R.id.back_stage, View.GONE);
                break;
            // Failed, blocked and any other state show the close button, which broadcasts the
            // delete action.
            default:
                customerContentView.setViewVisibility(com.hihonor.print.R.id.backstage_print_layout,
                        View.GONE);
                customerContentView.setViewVisibility(com.hihonor.print.R.id.back_stage, View.GONE);
                customerContentView.setViewVisibility(com.hihonor.print.R.id.close, View.VISIBLE);
                setDeletePrintJobPendingIntent(customerContentView);
                break;
        }
        builder.setCustomHeadsUpContentView(customerContentView);
    }

    /**
     * Builds the capsule payload from the printer icon, the title as main content and the text as
     * subcontent when non-empty. It is attached to the notification through NotificationEx under
     * the smart_island_capsule_data feature.
     */
    private void bindCapsuleData(Notification notification, String title, String text, int state) {
        CapsuleData.StatusBarData data = new CapsuleData.StatusBarData();
        data.setClickOpenActivity(false);
        data.setBusinessName(mContext.getString(R.string.app_name));
        CapsuleData.ExtraData extraData = new CapsuleData.ExtraData();
        extraData.setStatusBarData(data);
        CapsuleData capsuleData = new CapsuleData();
        capsuleData.setExtraData(extraData);
        capsuleData.setStatusBarTemplate("image_text_text");
        String iconItem = mContext.getResources().getResourceName(
                R.drawable.icsvg_public_printer_filled);
        capsuleData.setIcon(iconItem, null);
        // Failed and blocked jobs use a different brand color.
        boolean isError = (state == PrintJobInfo.STATE_FAILED)
                || (state == PrintJobInfo.STATE_BLOCKED);
        // Failed and blocked states select brand color 8, all others 1.
        capsuleData.setBrandColor(isError ? 8 : 1);
        capsuleData.setMainContent(new String[]{title});
        if (!TextUtils.isEmpty(text)) {
            capsuleData.setSubContent(new String[]{text});
        }
        NotificationEx notificationEx = new NotificationEx();
        notificationEx.setHnFeature(notification, "smart_island_capsule_data", capsuleData);
    }

    /**
     * Looks at the single top task. It returns without change for this app or the office export
     * screen, and drops the offered file for unsupported packages. For supported packages it asks
     * CurrentFileUtil about the top activity, and nothing is updated here.
     */
    private void requestCurrentFile(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos == null || runningTaskInfos.isEmpty()) {
            HnLog.i(TAG, " running tasks null");
            return;
        }
        ComponentName runningActivity = runningTaskInfos.get(0).topActivity;
        if (runningActivity == null) {
            HnLog.i(TAG, "top activity component name null");
            return;
        }
        if (PRINT_PKG_NAME.equals(runningActivity.getPackageName())) {
            return;
        }
        if (HN_OFFICE_EXPORT_ACTIVITY.equals(runningActivity.getClassName())) {
            return;
        }
        // updatePrintableNotification is called only when a file is currently offered, so
        // unsupported apps do not repaint the card every second.
        if (!mSupportPackage.contains(runningActivity.getPackageName())) {
            if (mCurrentFileUri != null) {
                updatePrintableNotification(null);
            }
            return;
        }
        mCurrentFileUtil.requestCurrentFiles(runningActivity.getPackageName(),
                runningActivity.getClassName());
    }

    private void onReceiveCurrentFile(String filePath, boolean fromYozo) {
        if (TextUtils.isEmpty(filePath)) {
            updatePrintableNotification(null);
            HnLog.i(TAG, "file path empty");
            return;
        }
        Uri file;
        // Paths marked fromYozo are parsed as URIs and kept only if they are images; other paths
        // are turned into URIs through the file manager helper.
        if (fromYozo) {
            file = Uri.parse(filePath);
            if (file != null && !Util.isImageType(mContext, file)) {
                file = null;
            }
        } else {
            file = Util.getUriByFileManager(filePath, mContext);
        }

        if (file == null) {
            updatePrintableNotification(null);
            HnLog.i(TAG, "file uri null");
            return;
        }
        String fileRealName = com.hihonor.print.ui.util.Util.getFileRealNameFromUri(mContext, file);
        String oldFileRealNameFromUri = com.hihonor.print.ui.util.Util.getFileRealNameFromUri(
                mContext, mCurrentFileUri);
        // Comparison is by display name, not URI. A new URI whose name equals the offered file's
        // name, say report.pdf and report.pdf, does not repaint. With no current file the old name
        // is empty, so any new file updates.
        if (!TextUtils.isEmpty(oldFileRealNameFromUri)
                && oldFileRealNameFromUri.equals(fileRealName)) {
            return;
        }
        updatePrintableNotification(file);
    }

    private void onReceiveBroadcastMessage(Context context, Intent intent) {
        if (intent == null) {
            HnLog.e(TAG, "capsule receive intent null");
            return;
        }
        String action = intent.getAction();
        HnLog.e(TAG, " on receive capsule click action " + action);
        // The delete and back-stage actions come from the card buttons; the export action comes
        // from the office app through HnOfficeReceiver.
        if ("com.hihonor.printassistant.action.delete.print.job".equals(action)) {
            deletePrintJob();
        } else if ("com.hihonor.printassistant.action.add.backstage.print".equals(action)) {
            addBackStagePrintJob();
        } else if ("com.hihonor.hnoffice.exportpdf".equals(action)) {
            // A result with no waiting receiver is ignored; unregistering first means each export
            // launch is handled once.
            if (mHnOfficeReceiver == null) {
                return;
            }
            mContext.unregisterReceiver(mHnOfficeReceiver);
            mHnOfficeReceiver = null;
            int exportResult = intent.getIntExtra(HONOR_EXPORT_PDF_RES, 0);
            Object convertFile = intent.getExtras() != null
                    ? intent.getExtras().get(HONOR_EXPORT_PDF_URI) : null;
            // Only result code 1 with a Uri extra starts a job, and the exported file is always
            // printed as a document, not an image.
            if (exportResult == EXPORT_PDF_OK && convertFile instanceof Uri) {
                String realName = com.hihonor.print.ui.util.Util.getFileRealNameFromUri(mContext,
                        (Uri) convertFile);
                createPrintJobInfo(realName, (Uri) convertFile, false);
            } else {
                HnLog.e(TAG, "export fail result");
            }
        }
    }

    /**
     * Cancels the job whose card is showing, if the manager still knows it.
     */
    private void deletePrintJob() {
        if (mLastNotificationPrintJobId == null) {
            HnLog.i(TAG, " delete print job null");
            return;
        }
        HnPrintJobId jobId = new HnPrintJobId(mLastNotificationPrintJobId);
        HnPrintJobInfo printJobInfo = sHnPrinterManager.getPrintJob(jobId);
        if (printJobInfo == null) {
            HnLog.i(TAG, " delete print job info null");
            return;
        }
        // A job already cancelling is left alone, so repeated taps do not issue a second cancel.
        if (printJobInfo.isCancelling()) {
            HnLog.i(TAG, " delete print job is canceling");
            return;
        }
        // The cancelling card is posted before the cancel request, so the card changes at once.
        createCancellingNotification(printJobInfo);
        sHnPrinterManager.cancelPrintJob(new HnPrintJobId(mLastNotificationPrintJobId));
    }

    private void addBackStagePrintJob() {
        if (mCurrentFileUri == null) {
            HnLog.i(TAG, " add back stage print job uri null");
            return;
        }
        // PDFs and images are printed directly. Anything else is exported to PDF by the office app
        // when it is enabled, or otherwise opened in the preview screen.
        if (Util.isPdfType(mContext, mCurrentFileUri) || Util.isImageType(mContext,
                mCurrentFileUri)) {
            String fileName = com.hihonor.print.ui.util.Util.getFileRealNameFromUri(mContext,
                    mCurrentFileUri);
            createPrintJobInfo(fileName, mCurrentFileUri,
                    Util.isImageType(mContext, mCurrentFileUri));
        } else {
            if (Util.isHnOfficeEnabled(mContext)) {
                // A receiver from an earlier export is replaced, so only the latest export's
                // result is acted on.
                if (mHnOfficeReceiver != null) {
                    mContext.unregisterReceiver(mHnOfficeReceiver);
                }
                mHnOfficeReceiver = new HnOfficeReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.hihonor.hnoffice.exportpdf");
                mContext.registerReceiver(mHnOfficeReceiver, filter,
                        Context.RECEIVER_EXPORTED);
                startHonorConvertActivity(mCurrentFileUri);
            } else {
                Intent browseIntent = new Intent(mContext, PrintPreviewBottomSheetActivity.class);
                browseIntent.setData(mCurrentFileUri);
                browseIntent.setAction(Intent.ACTION_VIEW);
                browseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(browseIntent);
            }
        }
    }

    /**
     * Builds and starts a one-copy, all-pages job for a single file on the connected printer, or
     * on the device's default printer when none is connected; without either nothing happens.
     */
    private void createPrintJobInfo(String jobName, Uri file, boolean isImageType) {
        HnPrinterInfo printerInfo = mConnectedPrinterInfo;
        if (printerInfo == null) {
            LocalDeviceManager deviceManager = mApplication.getLocalDeviceManager();
            if (deviceManager != null) {
                printerInfo = deviceManager.getDefaultPrinterInfo();
            }
        }
        if (printerInfo == null) {
            HnLog.i(TAG, "create print job info print info null");
            return;
        }
        HnPrintJobInfo printJobInfo = new HnPrintJobInfo();
        printJobInfo.setLabel(jobName);
        printJobInfo.setId(new HnPrintJobId());
        printJobInfo.setState(PrintJobInfo.STATE_QUEUED);
        printJobInfo.setPrinterId(printerInfo.getId());
        printJobInfo.setCreationTime(System.currentTimeMillis());
        printJobInfo.setCopies(1);
        HnPrintAttributes defaultAttr = printerInfo.getCapabilities().getDefaults();
        // Media is forced to portrait ISO A4; duplex, color, margins, quality and borderless come
        // from the printer's defaults.
        HnPrintAttributes.Builder builder = new HnPrintAttributes.Builder()
                .setMediaSize(HnPrintAttributes.HnMediaSize
                        .getStandardMediaSizeById("ISO_A4").asPortrait())
                .setDuplexMode(defaultAttr.getDuplexMode())
                .setColorMode(defaultAttr.getColorMode())
                .setMinMargins(defaultAttr.getMinMargins())
                .setPrintQuality(defaultAttr.getPrintQuality())
                .setBorderless(defaultAttr.getBorderless());
        printJobInfo.setAttributes(builder.build());
        PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder(jobName).setContentType(
                isImageType ? PrintDocumentInfo.CONTENT_TYPE_PHOTO :
                        PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
        printJobInfo.setDocumentInfo(printDocumentInfo);
        printJobInfo.setPages(new PageRange[]{PageRange.ALL_PAGES});
        ArrayList<Uri> files = new ArrayList<>();
        files.add(file);
        printJobInfo.setPrintFileUris(files);
        // The same isImageType flag picks the photo content type and file type 1, or document and
        // 0.
        printJobInfo.setPrintFileType(isImageType ? 1 : 0);
        HnLog.i(TAG, "create print job type: " + isImageType + " id " + printJobInfo.getId());
        sHnPrinterManager.startPrintJob(printJobInfo);
    }

    private void setDeletePrintJobPendingIntent(RemoteViews remoteViews) {
        // Implicit broadcast caught by CapsuleBroadcastReceiver; its action differs from
        // back-stage, so the two request-code-0 PendingIntents stay distinct.
        final Intent intent = new Intent("com.hihonor.printassistant.action.delete.print.job");
        remoteViews.setOnClickPendingIntent(com.hihonor.print.R.id.close,
                PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    private void setAddPrintPendingIntent(RemoteViews remoteViews, Uri file) {
        final Intent intent = new Intent(mContext, PrintPreviewBottomSheetActivity.class);
        intent.setData(file);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(com.hihonor.print.R.id.addPrintJob,
                PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The broadcast carries no file: addBackStagePrintJob reads mCurrentFileUri when it arrives,
     * so it prints whatever file is offered at tap time.
     */
    private void setBackStagePendingIntent(RemoteViews remoteViews, Uri file) {
        final Intent intent =
                new Intent("com.hihonor.printassistant.action.add.backstage.print");
        remoteViews.setOnClickPendingIntent(com.hihonor.print.R.id.back_stage,
                PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    private void setPrintTaskManagerPendingIntent(RemoteViews remoteViews) {
        final Intent intent = new Intent(mContext, PrintJobTaskBottomSheetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(com.hihonor.print.R.id.backstage_print_layout,
                PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Nothing changes when there was no file and none is given. With a job card showing, the
     * started card is rebuilt. Otherwise the printer card is repainted only when the printer
     * reports no problem, so a problem card is not overwritten by the file.
     */
    private void updatePrintableNotification(Uri file) {
        if (file == null && mCurrentFileUri == null) {
            return;
        }
        mCurrentFileUri = file;
        if (mLastNotificationPrintJobId != null) {
            updateStartedNotification();
        } else {
            if (mConnectedPrinterInfo == null) {
                return;
            }
            String statusString = getPinterStatusString(mConnectedPrinterStatus);
            if (TextUtils.isEmpty(statusString)) {
                createPrinterConnectedNotification(mConnectedPrinterInfo, mCurrentFileUri);
            }
        }
    }

    /**
     * Grants the office app read access to the file and asks it to export a PDF into
     * Documents/HonorPrint. The result comes back as the exportpdf broadcast, and a missing
     * activity is only logged.
     */
    private void startHonorConvertActivity(Uri fileUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.hihonor.hnoffice", HONOR_YOZO_ACTIVITY);
        intent.putExtra(HONOR_EXPORT_PDF, true);
        intent.putExtra(HONOR_EXPORT_PDF_DIRECTORY, Environment.getExternalStorageDirectory()
                + "/" + Environment.DIRECTORY_DOCUMENTS + HONOR_PRINT);
        intent.putExtra(HONOR_EXPORT_TIME, System.currentTimeMillis());
        intent.putExtra(HONOR_NORMAL_WINDOW_MODE, true);
        mContext.grantUriPermission("com.hihonor.hnoffice", fileUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(fileUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HnLog.e(TAG, "office convert activity not found!");
        }
    }

    /**
     * Rebuilds the started card only if the shown job still exists, is not cancelling and is in
     * the started state.
     */
    private void updateStartedNotification() {
        if (mLastNotificationPrintJobId == null) {
            HnLog.i(TAG, "print job not exist");
            return;
        }
        HnPrintJobInfo lastPrintJob = sHnPrinterManager.getPrintJob(
                new HnPrintJobId(mLastNotificationPrintJobId));
        if (lastPrintJob == null || lastPrintJob.isCancelling()
                || lastPrintJob.getState() != PrintJobInfo.STATE_STARTED) {
            HnLog.i(TAG, "print job null or not start state");
            return;
        }
        handleCreateStartedNotification(lastPrintJob);
    }

    /**
     * Registered once, only on capsule devices; senders must hold the print assistant broadcast
     * permission for the card actions to arrive.
     */
    private void registerCapsuleReceiver() {
        if (!Util.isSupportSmartIsland()) {
            return;
        }
        if (mCapsuleReceiver != null) {
            HnLog.i(TAG, "capsule receiver had register");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hihonor.printassistant.action.delete.print.job");
        filter.addAction("com.hihonor.printassistant.action.add.backstage.print");
        mCapsuleReceiver = new CapsuleBroadcastReceiver(this);
        mContext.registerReceiver(mCapsuleReceiver, filter,
                "com.hihonor.printassistant.permission.RECEIVE_BROADCAST",
                null, Context.RECEIVER_EXPORTED);
        HnLog.e(TAG, " register receiver end");
    }

    /**
     * Safe to call repeatedly; a second call only logs.
     */
    private void unregisterCapsuleReceiver() {
        if (mCapsuleReceiver == null) {
            HnLog.e(TAG, "capsule receiver not register");
            return;
        }
        HnLog.i(TAG, "unregister receiver");
        mContext.unregisterReceiver(mCapsuleReceiver);
        mCapsuleReceiver = null;
    }

    /**
     * Runs on disconnect and on the 10 s timeout after connect. Keep-alive stops only when no
     * print job is active, and the status listener is always removed. After the timeout, status
     * updates therefore stop even though mConnectedPrinterInfo stays set.
     */
    private void cancelConnectedPrinterNotification() {
        if (!sHnPrinterManager.hasActivePrintJobs()) {
            sHnPrinterManager.stopApplyKeepAlive();
        }
        sHnPrinterManager.unRegisterStatusChangeListener(mPrinterStatusUpdateCallback);
        // With a job card showing, the poll, notifications, capsule receiver and file service are
        // left for the job's own clean-up.
        if (mLastNotificationPrintJobId != null) {
            HnLog.i(TAG, "printer disconnected has printing job");
            return;
        }
        cancelRequestCurrentFileTimer();
        sNotificationManager.cancelAll();
        unregisterCapsuleReceiver();
        mCurrentFileUtil.unbindRequestCurrentFilesService();
    }

    /**
     * Forwards card button broadcasts to receiveBroadcastMessage, which queues the work on the
     * controller's handler.
     */
    private static final class CapsuleBroadcastReceiver extends BroadcastReceiver {
        private final NotificationController mNotificationController;

        public CapsuleBroadcastReceiver(NotificationController notificationController) {
            mNotificationController = notificationController;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mNotificationController.receiveBroadcastMessage(context, intent);
        }
    }

    /**
     * Forwards the office export result to receiveBroadcastMessage; registered only while an
     * export is pending.
     */
    private class HnOfficeReceiver extends BroadcastReceiver {
        private final NotificationController mNotificationController;

        public HnOfficeReceiver(NotificationController notificationController) {
            mNotificationController = notificationController;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mNotificationController.receiveBroadcastMessage(context, intent);
        }
    }

    /**
     * Routes status callbacks through the public onPrinterStatusUpdate, which posts to mHandler,
     * so the callback thread never touches controller state.
     */
    private class PrinterStatusUpdateCallback implements HnPrintManager.PrinterStatusCallback {
        private final NotificationController mNotificationController;

        public PrinterStatusUpdateCallback(NotificationController notificationController) {
            mNotificationController = notificationController;
        }

        @Override
        public void onPrinterStatusUpdate(HnPrinterStatus printerStatus) {
            mNotificationController.onPrinterStatusUpdate(printerStatus);
        }
    }
}
