/*
 * Runs as the Application object and, in the UI process, routes printer connection events into the
 * print service SDK lifecycle. Those events come from a ControlCenterCommunicator and from the
 * HnPrintShareManager self-found listener. The SDK parts (HnPrintManager, PrintJobManager,
 * LocalDeviceManager and the cloud config) start lazily in three cases: when the first activity is
 * created with privacy agreed, when a printer connects, or when privacy is agreed. A delayed
 * handler message tears them down 5000 ms after no activity is open, no job is active and no
 * printer is held. An activity counter kept by lifecycle callbacks drives that teardown,
 * entry-type reporting and deletion of cached files.
 */
package com.hihonor.print.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrintShareManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrintServiceReportData;
import com.hihonor.print.config.CloudConfigManager;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.report.EnterType;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.UsageTimeRecord;
import com.hihonor.print.share.ControlCenterCommunicator;
import com.hihonor.print.ui.job.PrintJobManager;
import com.hihonor.print.ui.util.MediaSizes;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.HnPrintLogLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * HonorPrintApplication
 */
public class HonorPrintApplication extends Application
        implements HnPrintManager.PrintJobCallback {
    /**
     * TAG
     */
    public static final String TAG = "HonorPrintApplication";
    /**
     * 需要删除的文件缓存
     */
    public static final List<File> CACHE_FILES_TO_DELETE = new ArrayList<>();

    /**
     * Handler message code for the delayed SDK teardown; the next constant is its delay in
     * milliseconds.
     */
    private static final int EVENT_UN_INIT_SERVICE_SDK = 0;
    private static final int EVENT_UN_INIT_SERVICE_SDK_TIME = 5000;
    /**
     * Intent extra whose string value is compared to pick the ANYDOOR entry type.
     */
    private static final String KEY_CALLING_ACTIVITY = "CallingActivity";

    /**
     * Holds only the part of the last non-blank setMode argument before the first '-'.
     */
    private static volatile String mMode = "";
    private static volatile EnterType mEnterType;

    private HnPrintManager mHnPrintManager;
    private LocalDeviceManager mLocalDeviceManager;
    private PrintJobManager mPrintJobManager;
    /**
     * Created only in the UI process by initPrintShareService; elsewhere it stays null.
     */
    Handler mHandler;

    /**
     * mConnectedPrinterInfo
     */
    private HnPrinterInfo mConnectedPrinterInfo;
    private HnPrintShareManager mPrintShareManager;
    private ControlCenterCommunicator mCtrlCenterCommunication;
    /**
     * Makes init and uninit run once per cycle. Uninit resets it but keeps mHnPrintManager and
     * mLocalDeviceManager for reuse.
     */
    private boolean mHasInitServiceSdk = false;
    /**
     * Created minus destroyed activities, updated from lifecycle callbacks, which Android delivers
     * on the main thread.
     */
    private int activityNum = 0;

    /**
     * 获取入口类型
     *
     * @return EnterType
     */
    public static synchronized EnterType getEnterType() {
        return mEnterType;
    }

    /**
     * 获取 mode
     *
     * @return String
     */
    public static synchronized String getMode() {
        return mMode;
    }

    /**
     * Every connect is reported. A repeat connect for the id already held then stops, while a new
     * id replaces the held printer, starts the SDK if needed and notifies PrintJobManager.
     */
    final void handleOnPrinterConnected(HnPrinterInfo printerInfo) {
        if (printerInfo == null) {
            HnLog.i(TAG, "printer info null");
            return;
        }

        HonorPrintReportData.reportPrinterConnected(printerInfo.getName(), true);

        if (mConnectedPrinterInfo != null && mConnectedPrinterInfo.getId()
                .equals(printerInfo.getId())) {
            return;
        }
        mConnectedPrinterInfo = printerInfo;
        initHnPrintServiceSdK();
        if (mPrintJobManager != null) {
            mPrintJobManager.onPrinterConnected(printerInfo);
        }
    }

    /**
     * Only a disconnect for the held printer id clears it. mHnPrintManager is non-null there
     * because holding a printer means initHnPrintServiceSdK has run, and that field is never
     * cleared.
     */
    final void handleOnPrinterDisconnected(HnPrinterInfo mPrinterInfo) {
        if (mPrinterInfo == null) {
            HnLog.i(TAG, "disconnected printer null");
            return;
        }

        HonorPrintReportData.reportPrinterConnected(mPrinterInfo.getName(), false);

        if (mConnectedPrinterInfo == null) {
            HnLog.i(TAG, "printer not connected");
            return;
        }
        if (!mConnectedPrinterInfo.getId().equals(mPrinterInfo.getId())) {
            HnLog.i(TAG, "printer not the same");
            return;
        }
        mConnectedPrinterInfo = null;
        if (mPrintJobManager != null) {
            mPrintJobManager.onPrinterDisconnected(mPrinterInfo);
        }
        // Teardown is scheduled only when no activity is open and no job is active; the held
        // printer was just cleared above.
        if (activityNum == 0 && !mHnPrintManager.hasActivePrintJobs()) {
            unInitHnPrintServiceSdkDelay();
        }
    }

    private void initHnPrintServiceSdK() {
        HnLog.i(TAG, "initHnPrintServiceSdK");
        // Cancels any pending teardown even when already initialised, so a connect within the 5000
        // ms window keeps the SDK alive.
        mHandler.removeMessages(EVENT_UN_INIT_SERVICE_SDK);
        if (mHasInitServiceSdk) {
            HnLog.i(TAG, "print service sdk had init");
            return;
        }
        mHasInitServiceSdk = true;
        if (mHnPrintManager == null) {
            mHnPrintManager = HnPrintManager.getInstance(getApplicationContext());
            mHnPrintManager.setLogLevel(HnPrintLogLevel.DEBUG);
            mHnPrintManager.setNearbyLinkClientTag();
        }
        if (mPrintJobManager == null) {
            mPrintJobManager = new PrintJobManager(getApplicationContext(), mHnPrintManager, this);
            // The job listener is registered only together with a new PrintJobManager, mirroring
            // uninit, which unregisters it and drops the manager.
            mHnPrintManager.registerPrintJobUpdateListener(this);
        }
        if (mLocalDeviceManager == null) {
            mLocalDeviceManager = new LocalDeviceManager(getApplicationContext());
        }
        CloudConfigManager.getInstance().initConfig(getApplicationContext());
    }

    private void initPrintShareService() {
        // Outside the UI process nothing here is set up, including mHandler and the communicator.
        if (!Util.isUiProgress(getProcessName())) {
            return;
        }
        // Bound to the calling thread's looper; onCreate runs on the main thread, so posted
        // connect and disconnect handling runs there.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == EVENT_UN_INIT_SERVICE_SDK) {
                    unInitHnPrintServiceSdk();
                }
            }
        };

        HnLog.i(TAG, "initPrintShareService");
        if (mPrintShareManager == null) {
            mPrintShareManager = HnPrintShareManager.getInstance(getApplicationContext());
        }
        if (mCtrlCenterCommunication == null) {
            ControlCenterCommunicator.ControlCenterCallback callback = new ControlCenterCommunicator.ControlCenterCallback() {
                @Override
                public void onConnect(String printerUdId, boolean isActiveBusiness) {
                    // Without privacy agreement the share manager only receives status value 2 for
                    // this id. The connect itself is replayed later by
                    // processCtrlControlAfterAgreeNoticeStateChange.
                    if (!Util.isAgreePrivacyNotice(getApplicationContext())) {
                        mPrintShareManager
                                .setPrinterConnectStatus(2,
                                        printerUdId);
                    } else {
                        mPrintShareManager
                                .onReceivePrinterConnectedToCtrlCenter(printerUdId,
                                        isActiveBusiness);
                    }
                }

                @Override
                public void onDisconnect(String printerUdId) {
                    // Ignored until agreement; the replay then forwards the communicator's last id
                    // as a disconnect.
                    if (!Util.isAgreePrivacyNotice(getApplicationContext())) {
                        return;
                    }
                    mPrintShareManager
                            .onReceivePrinterDisconnectedToCtrlCenter(printerUdId);
                }

                @Override
                public void onOperate(int operation) {
                    mPrintShareManager
                            .onReceiveCtrlCenterOperate(operation);
                }
            };
            mCtrlCenterCommunication = new ControlCenterCommunicator(getApplicationContext(),
                    callback);
        }

        // The self-found listener is registered only when isSupportSmartIsland reports support.
        if (com.hihonor.print.util.Util.isSupportSmartIsland()) {
            HnPrintShareManager.getInstance(getApplicationContext())
                    .registerPrinterSelfFoundListener(mPrinterConnectedCallback);
        }
    }

    /**
     * A field initialiser runs in the constructor before onCreate, so it exists when
     * initPrintShareService registers it. Connect, disconnect and offline events are posted to
     * mHandler, and offline is handled exactly like a disconnect.
     */
    private HnPrintShareManager.PrinterSelfFoundCallback mPrinterConnectedCallback =
            new HnPrintShareManager.PrinterSelfFoundCallback() {
                @Override
                public void onSelfFoundPrinterConnected(HnPrinterInfo printerInfo,
                        boolean isActiveBusiness) {
                    mHandler.post(() -> handleOnPrinterConnected(printerInfo));
                }

                @Override
                public void onSelfFoundPrinterDisconnected(HnPrinterInfo printerInfo) {
                    mHandler.post(() -> handleOnPrinterDisconnected(printerInfo));
                }

                @Override
                public void onSelfFoundPrinterOnline(HnPrinterInfo printerInfo) {
                    // Online events only report and change no connection state.
                    if (printerInfo != null) {
                        HonorPrintReportData.reportPrinterOnline(printerInfo.getName(), true);
                    }
                }

                @Override
                public void onSelfFoundPrinterOffline(HnPrinterInfo printerInfo) {
                    mHandler.post(() -> handleOnPrinterDisconnected(printerInfo));
                }
            };

    /**
     * Replays the communicator's stored state. After agreement, a user connect is forwarded as a
     * non-active connect and otherwise the last id is forwarded as a disconnect. On withdrawal, a
     * connected state resets status to 0 with no id.
     */
    private void processCtrlControlAfterAgreeNoticeStateChange(boolean isAgreePrivacy) {
        if (isAgreePrivacy) {
            String printerId;
            if (mCtrlCenterCommunication.isUserSelectConnectPrinter()) {
                printerId = mCtrlCenterCommunication.getConnectingOrConnectedPrinterUdId();
                mPrintShareManager.onReceivePrinterConnectedToCtrlCenter(printerId, false);
            } else {
                printerId = mCtrlCenterCommunication.getLastConnectingOrConnectedPrinterUdId();
                mPrintShareManager.onReceivePrinterDisconnectedToCtrlCenter(printerId);
            }
        } else {
            if (mCtrlCenterCommunication.isUserSelectConnectPrinter()) {
                mPrintShareManager
                        .setPrinterConnectStatus(0, null);
            }
        }
    }

    private void reportEnterMethod(Activity activity) {
        // Class names are matched by substring. For the printer manager screen, present source
        // bounds mean a shortcut launch, and the matching action means settings.
        if (activity.getComponentName().getClassName().contains("LocalPrinterManagerActivity")) {
            HonorPrintReportData.setHonorShareEnterFlag(false);
            Intent intent = activity.getIntent();
            if (intent.getSourceBounds() != null) {
                HonorPrintReportData.reportEnterUsage(EnterType.SHORTCUT);
            } else if ("com.hihonor.print.acton.MAIN".equals(intent.getAction())) {
                HonorPrintReportData.reportEnterUsage(EnterType.SETTING);
            }
        }
        if (activity.getComponentName().getClassName().contains("PrintPreviewActivity")) {
            // For the preview screen the checks run in order, so an NFC extra wins over every
            // other source and the share check runs last.
            Intent newIntent = activity.getIntent();
            String callingActivity = newIntent.getStringExtra(KEY_CALLING_ACTIVITY);
            if (newIntent.hasExtra("nfc_printer_info")) {
                HonorPrintReportData.reportEnterUsage(EnterType.NFC);
            } else if ("com.hihonor.hnmagicportal".equals(callingActivity)) {
                HonorPrintReportData.reportEnterUsage(EnterType.ANYDOOR);
            } else if (Util.isEnterByFileCirculation(newIntent)) {
                // 入口类型-文件流转
                HonorPrintReportData.reportEnterUsage(EnterType.FILECIRCULATION);
            } else if (HonorPrintReportData.checkIfEnterFromHonorShare()) {
                HonorPrintReportData.reportEnterUsage(EnterType.HONORSHARE);
            }
        }
    }

    /**
     * setEnterType
     *
     * @param enterType enterType
     */
    public static synchronized void setEnterType(EnterType enterType) {
        mEnterType = enterType;
    }

    /**
     * setMode
     *
     * @param mode mode
     */
    public static synchronized void setMode(String mode) {
        // Blank input keeps the previous mode. For example "abc-def" stores "abc", "-x" stores ""
        // because split keeps the leading empty part, and "-" yields no parts and also stores "".
        if (mode == null || mode.trim().isEmpty()) {
            return;
        }
        String[] modes = mode.split("-");
        if (modes.length == 0) {
            mMode = "";
        } else {
            mMode = modes[0];
        }
    }

    private void unInitHnPrintServiceSdk() {
        HnLog.i(TAG, "unInitHnPrintServiceSdk");
        // Repeated calls are harmless once the flag is cleared.
        if (!mHasInitServiceSdk) {
            HnLog.i(TAG, "print job sdk not init");
            return;
        }
        mHasInitServiceSdk = false;
        if (mPrintJobManager != null) {
            // Unregistered before destroy so later job updates no longer arrive for a manager that
            // is being dropped.
            mHnPrintManager.unRegisterPrintJobUpdateListener(this);
            mPrintJobManager.destroy();
            mPrintJobManager = null;
        }
        if (mHnPrintManager != null) {
            // mHnPrintManager itself is kept, so the next init reuses it and only re-creates the
            // PrintJobManager and listener.
            mHnPrintManager.destroyAllPrintJob();
        }
    }

    private void unInitHnPrintServiceSdkDelay() {
        // Any pending teardown is removed first, so the teardown fires 5000 ms after the latest
        // request.
        if (mHandler.hasMessages(EVENT_UN_INIT_SERVICE_SDK)) {
            mHandler.removeMessages(EVENT_UN_INIT_SERVICE_SDK);
        }
        mHandler.sendEmptyMessageDelayed(EVENT_UN_INIT_SERVICE_SDK, EVENT_UN_INIT_SERVICE_SDK_TIME);
    }

    private void unInitPrintShareService() {
        // Does nothing when the communicator was never created, as in a non-UI process.
        if (mCtrlCenterCommunication != null) {
            mCtrlCenterCommunication.destroy();
        }
    }

    /**
     * getHnPrintManager
     *
     * @return HnPrintManager
     */
    public HnPrintManager getHnPrintManager() {
        return mHnPrintManager;
    }

    /**
     * getLocalDeviceManager
     *
     * @return LocalDeviceManager
     */
    public LocalDeviceManager getLocalDeviceManager() {
        return mLocalDeviceManager;
    }

    /**
     * getPrintJobManager
     *
     * @return PrintJobManager
     */
    public PrintJobManager getPrintJobManager() {
        return mPrintJobManager;
    }

    /**
     * getPrintShareManager
     *
     * @return HnPrintShareManager
     */
    public HnPrintShareManager getPrintShareManager() {
        return mPrintShareManager;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cached media sizes are dropped so they are rebuilt under the new configuration.
        MediaSizes.clearInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the report contexts are set and before lifecycle callbacks are registered.
        initPrintShareService();
        HonorPrintReportData.setApplicationContext(getApplicationContext());
        PrintServiceReportData.setsApplicationContext(getApplicationContext());
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity,
                    @Nullable Bundle savedInstanceState) {
                activityNum += 1;
                // Entry work runs only when the count goes from 0 to 1, the first activity of a
                // session.
                if (activityNum == 1) {
                    UsageTimeRecord.setEnterStartTime();
                    reportEnterMethod(activity);
                    if (Util.isAgreePrivacyNotice(getApplicationContext())) {
                        initHnPrintServiceSdK();
                    }
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity,
                    @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activityNum -= 1;
                // The last activity is gone: report the stay, delete queued cache files, and
                // schedule teardown only when the SDK exists, no job is active and no printer is
                // held.
                if (activityNum == 0) {
                    HonorPrintReportData.setHonorShareEnterFlag(true);
                    UsageTimeRecord.setOutEndTime();
                    HonorPrintReportData.reportInfoAfterQuit(mLocalDeviceManager == null
                            ? new ArrayList<>() : mLocalDeviceManager.getLocalPrinterList());
                    // Entries stay in the list after deletion; later passes skip them through the
                    // exists check.
                    for (File cacheFile : CACHE_FILES_TO_DELETE) {
                        if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
                            cacheFile.delete();
                        }
                    }

                    if (mHnPrintManager != null && !mHnPrintManager.hasActivePrintJobs()
                            && mConnectedPrinterInfo == null) {
                        unInitHnPrintServiceSdkDelay();
                    }
                }
            }
        });
    }

    @Override
    public void onPrintJobStateChanged(HnPrintJobInfo printJobInfo) {
        // A null update skips the manager updates but still reaches the teardown check below.
        if (printJobInfo != null) {
            mPrintJobManager.setPrintJobInfo(printJobInfo);
            mHnPrintManager.notifyAospJobStateChange(printJobInfo);
        }
        // A job finishing while no activity is open and no printer is held triggers the delayed
        // teardown.
        if (activityNum == 0 && !mHnPrintManager.hasActivePrintJobs()
                && mConnectedPrinterInfo == null) {
            unInitHnPrintServiceSdkDelay();
        }
    }

    /**
     * 用户同意隐私声明状态有变化
     * @param isAgreePrivacy 用户是否同意隐私声明
     */
    protected void onUserAgreeNoticeStateChange(boolean isAgreePrivacy) {
        // Agreement starts the SDK before the state replay; withdrawal does not tear the SDK down
        // here.
        if (isAgreePrivacy) {
            initHnPrintServiceSdK();
        }
        processCtrlControlAfterAgreeNoticeStateChange(isAgreePrivacy);
    }
}
