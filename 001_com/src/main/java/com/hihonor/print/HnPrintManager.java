/*
 * Fronts a remote print service for printer discovery, printer monitoring, device configuration,
 * print jobs and one scan job at a time. App calls are forwarded to RemotePrintService. Results
 * come back through the PrintServiceCallbacks and PrintJobManagerCallback methods implemented
 * here, which cache printer info and the last status per PrinterId and pass updates on to
 * registered listeners. Print job records live in HnPrintJobManager, which the remote service
 * shares. Starting a print job applies keep-alive and a foreground service. Once no active job
 * remains, a Handler message posted 5 seconds later releases both, unless another job starts
 * first.
 */
package com.hihonor.print;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.config.LinkGlobalConfig;
import com.hihonor.print.service.ICapabilitiesCallback;
import com.hihonor.print.service.IHnAospCmdsListener;
import com.hihonor.print.service.IHnConfigCallback;
import com.hihonor.print.util.HnPrintLogLevel;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * @see RemotePrintService
 */
public class HnPrintManager implements
    RemotePrintService.PrintServiceCallbacks, HnPrintJobManager.PrintJobManagerCallback {
    /**
     * 接收广播权限
     */
    public static final String PERMISSION_RECEIVE_BROADCAST =
        "com.hihonor.printassistant.permission.RECEIVE_BROADCAST";


    public static final String INTENT_ACTION_ENABLE_AOSP_PRINT_SERVICE =
        "hihonor.intent.action.ENABLE_PRINT_SERVICE";
    public static final String INTENT_ACTION_PRIVACY_STATE_CHANGE =
        "hihonor.intent.action.PRIVACY_STATE";
    private static final String TAG = "HnPrintManager";
    private static final String ACTION_FOREGROUND_SERVICE =
            "com.hihonor.print.service.HnPrintForegroundService";
    /**
     * Handler message code for the deferred keep-alive release; handleMessage acts only on this
     * value.
     */
    private static final int EVENT_STOP_APPLY_KEEP_ALIVE = 0;
    /**
     * Created lazily in getInstance and kept afterwards, so the Context of the first caller is the
     * one every later call uses.
     */
    private static HnPrintManager sHnPrinterManager;
    /**
     * Delay in milliseconds (5 * 1000 = 5000) between the last active print job ending and the
     * keep-alive release.
     */
    private static final int STOP_APPLY_KEEP_ALIVE_DELAY_TIME = 5 * 1000;
    /**
     * Filled by onPrintersFound and keyed by PrinterId, so getPrinterInfoByNodeId can answer
     * without a remote call; this class never removes entries.
     */
    private final Map<PrinterId, HnPrinterInfo> mCachedPrinterInfoMap =
            new HashMap<PrinterId, HnPrinterInfo>();
    /**
     * Latest status per printer, stored by onPrinterStatusUpdate and replayed to status callbacks
     * when a printer is added to monitoring.
     */
    private final Map<PrinterId, HnPrinterStatus> mPrinterStatusMap =
            new HashMap<PrinterId, HnPrinterStatus>();
    /**
     * Maps each app listener to the binder stub that wraps it, so unregister can hand the same
     * stub back to the remote service and each listener is wrapped at most once.
     */
    private final ConcurrentHashMap<AospCommandsListener, IHnAospCmdsListener> mAospCmdsListenerMap =
            new ConcurrentHashMap<AospCommandsListener, IHnAospCmdsListener>();
    /**
     * Iterated in onPrintJobStateChanged; duplicates are kept out at registration and the list is
     * emptied by destroyAllPrintJob.
     */
    private final List<PrintJobCallback> mPrintJobCallbacks = new ArrayList<PrintJobCallback>();
    private PrinterDiscoveryCallback mDiscoveryCallback;
    private Context mContext;
    private RemotePrintService mRemotePrintService;
    private HnPrintJobManager mHnPrintJobManager;
    private List<PrinterStatusCallback> mPrinterStatusCallbacks = new ArrayList<>();
    /**
     * At most one scan job is held: createScanJob replaces it, and endScanJob or
     * destroyAllPrintJob clears it together with its callback.
     */
    private HnScanJob mScanJob; // 扫描任务
    private ScanJobCallback mScanJobCallback; // 扫描任务回调
    private String mProductId; // 打印产品类型
    /**
     * True from startApplyKeepAlive until the handler releases keep-alive; it blocks a double
     * start and turns stale release messages into no-ops.
     */
    private boolean mHadApplyKeepAlive = false;
    private final Handler mHandler;

    /**
     * Wires the collaborators: the job manager is shared with the remote service and reports back
     * to this object, which is also the remote service's callback target. PowerKitManager is
     * initialized here, before any keep-alive call can reach it.
     */
    private HnPrintManager(Context context) {
        mContext = context;
        mHnPrintJobManager = new HnPrintJobManager(context);
        mRemotePrintService = new RemotePrintService(context, mHnPrintJobManager, this);
        mHnPrintJobManager.setPrintJobCallback(this);
        PowerKitManager.getInstance().init(context);
        // Bound to the looper of the thread that builds the instance, so the delayed release runs
        // on that thread.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Checking the flag makes a release that arrives after keep-alive was already
                // dropped, or a second queued message, do nothing.
                if (msg.what == EVENT_STOP_APPLY_KEEP_ALIVE && mHadApplyKeepAlive) {
                    mHadApplyKeepAlive = false;
                    PowerKitManager.getInstance().stopKeepAlive();
                    stopForegroundService();
                }
            }
        };
    }

    /**
     * Synchronized so concurrent first calls create only one instance; after the first call the
     * context argument has no effect.
     */
    public static synchronized HnPrintManager getInstance(Context context) {
        if (null == sHnPrinterManager) {
            sHnPrinterManager = new HnPrintManager(context);
        }
        return sHnPrinterManager;
    }

    private HnPrinterInfo getPrinterInfoFromCache(PrinterId id) {
        return mCachedPrinterInfoMap.get(id);
    }

    /**
     * Scans the cached printers linearly, comparing the local id of each PrinterId with nodeId;
     * the first match wins. With no match, printerId stays null and the final get is made with a
     * null key.
     */
    private HnPrinterInfo getPrinterInfoFromCache(String nodeId) {
        // 根据本地ID在缓存中查找打印机
        PrinterId printerId = null;
        for (HnPrinterInfo printerInfo : mCachedPrinterInfoMap.values()) {
            if (printerInfo.getId().getLocalId().equals(nodeId)) {
                printerId = printerInfo.getId();
                break;
            }
        }
        return mCachedPrinterInfoMap.get(printerId);
    }

    /**
     * Starts the service by the package-scoped intent. SecurityException, IllegalStateException
     * and any other Exception are only logged, so the caller's keep-alive flag stays set even when
     * the start throws.
     */
    private void startForegroundService() {
        try {
            mContext.startForegroundService(getForegroundServiceIntent());
        } catch (SecurityException exception) {
            HnPrintSdkLog.i(TAG, "startForegroundService SecurityException");
        } catch (IllegalStateException exception) {
            HnPrintSdkLog.i(TAG, "startForegroundService IllegalStateException");
        } catch (Exception exception) {
            HnPrintSdkLog.i(TAG, "startForegroundService Exception");
        }
    }

    /**
     * Stops the service with the same intent used to start it; failures are only logged.
     */
    private void stopForegroundService() {
        try {
            mContext.stopService(getForegroundServiceIntent());
        } catch (SecurityException exception) {
            HnPrintSdkLog.i(TAG, "stopForegroundService SecurityException");
        } catch (IllegalStateException exception) {
            HnPrintSdkLog.i(TAG, "stopForegroundService IllegalStateException");
        } catch (Exception exception) {
            HnPrintSdkLog.i(TAG, "stopForegroundService Exception");
        }
    }

    /**
     * 开始后台拉取打印服务
     */
    public void startApplyKeepAlive() {
        // 有消息在延迟中直接移除，停止拉起KeepAlive
        if (mHandler.hasMessages(EVENT_STOP_APPLY_KEEP_ALIVE)) {
            // Removing a pending release lets a job that starts within 5 seconds of the last one
            // ending keep the current keep-alive. Example: job A ends at t=0 and posts a release
            // for t=5000; job B starts at t=2000, the message is removed, and because the flag is
            // still true the method returns below.
            mHandler.removeMessages(EVENT_STOP_APPLY_KEEP_ALIVE);
        }
        // 已经拉起保活则直接返回
        if (mHadApplyKeepAlive) {
            HnPrintSdkLog.i(TAG, "had apply keep alive");
            return;
        }
        // The flag is set before the calls so a repeat call takes the early return above.
        mHadApplyKeepAlive = true;
        PowerKitManager.getInstance().startKeepAlive();
        startForegroundService();
    }

    /**
     * 停止后台拉取打印服务
     */
    public void stopApplyKeepAlive() {
        // 已经停止拉起保活直接返回
        if (!mHadApplyKeepAlive) {
            HnPrintSdkLog.i(TAG, "not apply keep alive");
            return;
        }
        // The release is deferred, not immediate: handleMessage later clears the flag, stops
        // keep-alive and stops the foreground service. Repeated calls can queue several messages,
        // but only the first one acts, because it clears the flag.
        mHandler.sendEmptyMessageDelayed(EVENT_STOP_APPLY_KEEP_ALIVE, STOP_APPLY_KEEP_ALIVE_DELAY_TIME);
    }

    /**
     * 开始扫描打印机
     *
     * @param callback 打印机扫描回调对象
     */
    public void startDiscovery(PrinterDiscoveryCallback callback) {
        if (mRemotePrintService == null) {
            return;
        }
        HnPrintSdkLog.i(TAG, "startDiscovery");
        // The callback is stored even when null, but remote discovery starts only for a non-null
        // callback; found printers arrive through onPrintersFound.
        mDiscoveryCallback = callback;
        if (callback != null) {
            mRemotePrintService.startPrinterDiscovery();
        }
    }

    /**
     * 停止扫描打印机
     *
     * @param callback 打印机扫描回调对象
     */
    public void stopDiscovery(PrinterDiscoveryCallback callback) {
        if (mRemotePrintService == null) {
            return;
        }
        HnPrintSdkLog.i(TAG, "stopDiscovery");
        // Remote discovery is stopped only if a callback is stored; the argument is not compared
        // with the stored callback.
        if (mDiscoveryCallback != null) {
            mDiscoveryCallback = null;
            mRemotePrintService.stopPrinterDiscovery();
        }
    }

    /**
     * 获取打印机信息
     *
     * @param nodeId   打印机ID
     * @param callback 打印机对象回调
     */
    public void getPrinterInfoByNodeId(String nodeId, Consumer<HnPrinterInfo> callback) {
        // A cache hit answers synchronously on the calling thread. On a miss, the remote service
        // is asked instead and is handed the same callback.
        HnPrinterInfo printerInfo = getPrinterInfoFromCache(nodeId);
        if (printerInfo == null) {
            mRemotePrintService.getPrinterInfoByNodeId(nodeId, callback);
        }
        if (printerInfo != null && callback != null) {
            callback.accept(printerInfo);
        }
    }

    /**
     * 配置打印机设备
     *
     * @param id PrinterId
     * @param callback ConfigCallback
     */
    public void configPrinterDevice(PrinterId id, String key, String value, ConfigCallback callback) {
        if (mRemotePrintService == null) {
            HnPrintSdkLog.i(TAG, "configPrinterDevice, print service is null!");
            // With no service, the failure is reported synchronously with code -1.
            callback.onFailure(-1, "print service is null!");
            return;
        }
        // Wraps the app callback in a binder stub whose three methods pass their arguments
        // unchanged to the matching ConfigCallback methods.
        mRemotePrintService.configPrinterDevice(id, key, value, new IHnConfigCallback.Stub() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }

            @Override
            public void onProcess(int code) {
                callback.onProcess(code);
            }
        });
    }

    /**
     * 取消打机机相关配置
     */
    public void cancelPrinterDeviceConfig() {
        HnPrintSdkLog.i(TAG, "cancelPrinterDeviceConfig");
        if (mRemotePrintService != null) {
            mRemotePrintService.cancelPrinterDeviceConfig();
        }
    }

    /**
     * 添加打印机到监听列表中
     *
     * @param id 打印机ID
     */
    public void addMonitoringPrinter(PrinterId id) {
        // Builds a one-element list so the single-id form shares the cached-status replay in
        // addMonitoringPrinters.
        ArrayList<PrinterId> printId = new ArrayList<PrinterId>();
        printId.add(id);
        addMonitoringPrinters(printId);
    }

    /**
     * 批量添加打印机到监听列表中
     *
     * @param printIds 打印机ID列表
     */
    public void addMonitoringPrinters(List<PrinterId> printIds) {
        if (mRemotePrintService != null) {
            mRemotePrintService.addMonitoringPrinters(printIds);
        }
        // 添加监听后通知缓存的状态
        for (PrinterId printerId : printIds) {
            HnPrinterStatus printerStatus = mPrinterStatusMap.get(printerId);
            if (printerStatus != null) {
                for (PrinterStatusCallback callback : mPrinterStatusCallbacks) {
                    callback.onPrinterStatusUpdate(printerStatus);
                }
            }
        }
    }

    /**
     * 从监听列表中删除打印机
     *
     * @param id 打印机ID
     */
    public void deleteMonitoringPrinter(PrinterId id) {
        if (mRemotePrintService != null) {
            ArrayList<PrinterId> deviceId = new ArrayList<PrinterId>();
            deviceId.add(id);
            mRemotePrintService.deleteMonitoringPrinters(deviceId);
        }
    }

    /**
     * 批量从监听列表中删除打印机
     *
     * @param printIds 打印机ID列表
     */
    public void deleteMonitoringPrinters(List<PrinterId> printIds) {
        if (mRemotePrintService != null) {
            mRemotePrintService.deleteMonitoringPrinters(printIds);
        }
    }

    /**
     * 清除所有回调和扫描任务，并停止发现和监听打印机
     */
    public void destroyAllPrintJob() {
        // Clears the job listeners, discovery callback, scan job reference and product id, then
        // stops discovery and monitoring remotely. Status callbacks, cached printer info, cached
        // statuses and AOSP listeners are left in place, and the scan job is dropped directly
        // rather than through endScanJob.
        HnPrintSdkLog.i(TAG, "destroyAllPrintJob");
        mDiscoveryCallback = null;
        mPrintJobCallbacks.clear();
        mScanJob = null;
        mScanJobCallback = null;
        mProductId = null;
        if (mRemotePrintService != null) {
            mRemotePrintService.stopDiscoveryAndStopMonitoring();
        }
    }

    /**
     * 开始扫描
     *
     * @param scanJobId 扫描任务ID
     */
    public void startScan(HnScanJobId scanJobId) {
        HnPrintSdkLog.i(TAG, "startScan");
        // Only the current scan job can be started; its state is reset to 0 and reported before
        // its info goes to the remote service. Any other id is ignored.
        if (mScanJob != null && mScanJob.getId().equals(scanJobId)) {
            updateScanJobState(scanJobId, 0);
            mRemotePrintService.startScanJob(mScanJob.getScanJobInfo());
        }
    }

    /**
     * 停止扫描
     *
     * @param scanJobId 扫描任务ID
     */
    public void cancelScan(HnScanJobId scanJobId) {
        HnPrintSdkLog.i(TAG, "cancelScan");
        if (mScanJob != null && mScanJob.getId().equals(scanJobId)) {
            // State 3 is reported locally before the remote service is asked to cancel.
            updateScanJobState(scanJobId, 3);
            mRemotePrintService.cancelScanJob(scanJobId);
        }
    }

    /**
     * 断开蓝牙设备连接
     *
     * @param address 设备ID
     */
    public void disConnectBleDevice(String address) {
        HnPrintSdkLog.i(TAG, "RemotePrintService disConnectBleDevice=" + address);
        // A null or empty address returns before any remote call.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (mRemotePrintService != null) {
            mRemotePrintService.disConnectBleDevice(address);
        }
    }

    /**
     * 校验设备
     *
     * @param id       蓝牙打印机设备ID
     * @param callback 校验回调
     */
    public void bleVerifyDevice(PrinterId id, ICapabilitiesCallback callback) {
        HnPrintSdkLog.i(TAG, "RemotePrintService bleVerifyDevice start.");
        // A null id is logged and dropped, and the callback is never invoked.
        if (id == null) {
            HnPrintSdkLog.e(TAG, "RemotePrintService bleVerifyDevice printerId=" + id);
            return;
        }
        if (mRemotePrintService != null) {
            mRemotePrintService.bleVerifyDevice(id, callback);
        }
    }

    /**
     * 创建扫描任务
     *
     * @param scanJobInfo             扫描任务对象
     * @param scanJobCallback 扫描任务监听对象
     */
    public void createScanJob(HnScanJobInfo scanJobInfo, ScanJobCallback scanJobCallback) {
        HnPrintSdkLog.i(TAG, "createScanJob");
        if (scanJobInfo == null || scanJobCallback == null) {
            HnPrintSdkLog.i(TAG, "createScanJob, scan job or scan job callback is null, return");
            return;
        }
        // Ending the existing job cancels it remotely if its state is 1, reports state 7 and
        // deletes its cache folder before the new job replaces it.
        if (mScanJob != null) {
            HnPrintSdkLog.i(TAG, "createScanJob, scan job already started, end it");
            endScanJob(mScanJob.getId());
        }
        mScanJob = new HnScanJob(mContext, scanJobInfo);
        mScanJobCallback = scanJobCallback;
        // The new callback is sent the initial state 0 at once.
        updateScanJobState(mScanJob.getId(), 0);
    }

    /**
     * 结束扫描任务
     *
     * @param scanJobId 扫描任务ID
     */
    public void endScanJob(HnScanJobId scanJobId) {
        HnPrintSdkLog.i(TAG, "endScanJob");
        if (mScanJob != null && mScanJob.getId().equals(scanJobId)) {
            // The remote cancel is sent only when the job state is 1.
            if (mScanJob.getState() == 1) {
                mRemotePrintService.cancelScanJob(mScanJob.getId());
            }
            updateScanJobState(mScanJob.getId(), 7);
            mScanJob.deleteCacheFolder();
        }
        // The job and its callback are cleared whether or not the id matched, so a call with any
        // id discards the current scan job.
        mScanJob = null;
        mScanJobCallback = null;
    }

    public void registerAospCommandsListener(AospCommandsListener listener) {
        if (null == listener) {
            return;
        }
        // A listener already in the map is ignored, so registering it again does not create a
        // second stub on the remote side.
        if (null == mAospCmdsListenerMap.get(listener)) {
            IHnAospCmdsListener listenerAidl = new IHnAospCmdsListener.Stub() {
                @Override
                public void onUpdatePrintDocumentUri(PrintJobInfo printJobInfo, Uri printDocumentUri) {
                    listener.onUpdatePrintDocumentUri(printJobInfo, printDocumentUri);
                }
            };
            mAospCmdsListenerMap.put(listener, listenerAidl);
            mRemotePrintService.registerAospCommandsListener(listenerAidl);
        }
    }

    public void unregisterAospCommandsListener(AospCommandsListener listener) {
        if (null == listener) {
            return;
        }
        // Removing from the map returns the stub created at registration, which is the object the
        // remote side was given.
        IHnAospCmdsListener listenerAidl = mAospCmdsListenerMap.remove(listener);
        if (null == listenerAidl) {
            HnPrintSdkLog.e(TAG, "unregisterAospCommandsListener but listenerAidl null");
        }
        mRemotePrintService.unregisterAospCommandsListener(listenerAidl);
    }

    public void notifyAospJobStateChange(HnPrintJobInfo jobInfo) {
        mRemotePrintService.notifyAospJobStateChange(jobInfo);
    }

    /**
     * 注册打印状态监听器
     *
     * @param printerStatusCallback 打印状态回调
     */
    public void registerStatusChangeListener(PrinterStatusCallback printerStatusCallback) {
        if (printerStatusCallback == null) {
            return;
        }
        if (!mPrinterStatusCallbacks.contains(printerStatusCallback)) {
            mPrinterStatusCallbacks.add(printerStatusCallback);
        }
    }

    /**
     * 注销打印状态监听器
     *
     * @param printerStatusCallback 打印状态回调
     */
    public void unRegisterStatusChangeListener(PrinterStatusCallback printerStatusCallback) {
        mPrinterStatusCallbacks.remove(printerStatusCallback);
    }

    /**
     * 注册打印任务信息的监听器
     *
     * @param printJobCallback 打印任务回调
     */
    public void registerPrintJobUpdateListener(PrintJobCallback printJobCallback) {
        if (null == printJobCallback) {
            return;
        }
        // On first registration, only the new callback receives every stored job, in the order the
        // job manager returns them, so it starts from the current state; null entries are skipped.
        if (!mPrintJobCallbacks.contains(printJobCallback)) {
            mPrintJobCallbacks.add(printJobCallback);
            // 注册监听时回调所有的打印任务信息
            List<HnPrintJobInfo> printJobList = getAllPrintJobList();
            for (HnPrintJobInfo printJobInfo : printJobList) {
                if (printJobInfo != null) {
                    printJobCallback.onPrintJobStateChanged(printJobInfo);
                }
            }
        }
    }

    /**
     * 注销打印任务信息的监听器
     *
     * @param printJobCallback 打印任务回调
     */
    public void unRegisterPrintJobUpdateListener(PrintJobCallback printJobCallback) {
        mPrintJobCallbacks.remove(printJobCallback);
    }

    /**
     * 开始打印
     *
     * @param jobInfo 打印任务信息
     */
    public void startPrintJob(HnPrintJobInfo jobInfo) {
        if (jobInfo == null) {
            return;
        }
        if (mRemotePrintService != null) {
            // The job is stored in the job manager before the remote start, and keep-alive is
            // applied after it. With no remote service, nothing is stored or started.
            mHnPrintJobManager.setPrintJobInfo(jobInfo);
            mRemotePrintService.startPrintJob(jobInfo);
            startApplyKeepAlive();
        }
    }

    /**
     * 取消打印任务
     *
     * @param printJobId 打印任务ID
     */
    public void cancelPrintJob(HnPrintJobId printJobId) {
        if (printJobId == null) {
            HnPrintSdkLog.i(TAG, "cancelPrintJob, jobId is null");
            return;
        }
        HnPrintJobInfo jobInfo = mHnPrintJobManager.getPrintJobInfo(printJobId);
        if (jobInfo == null) {
            HnPrintSdkLog.i(TAG, "cancelPrintJob, PrintJobInfo is null");
            return;
        }
        // 已结束的任务直接置为取消状态
        if (jobInfo.getState() == PrintJobInfo.STATE_FAILED
                || jobInfo.getState() == PrintJobInfo.STATE_COMPLETED
                || jobInfo.getState() == PrintJobInfo.STATE_CANCELED) {
            mHnPrintJobManager.setPrintJobState(printJobId, PrintJobInfo.STATE_CANCELED, null, 0);
            return;
        }
        // Active jobs are flagged as cancelling in the job manager before the remote service is
        // asked to cancel them.
        mHnPrintJobManager.setPrintJobCancelling(printJobId, true);
        if (mRemotePrintService != null) {
            mRemotePrintService.cancelPrintJob(printJobId);
        }
    }

    /**
     * 重新打印任务
     *
     * @param printJobId 打印任务ID
     */
    public void restartPrintJob(HnPrintJobId printJobId) {
        if (null != mRemotePrintService) {
            mRemotePrintService.restartPrintJob(printJobId);
        }
    }

    /**
     * 删除存储的打印任务信息
     *
     * @param printJobId 打印任务ID
     */
    public void deletePrintJobInfo(HnPrintJobId printJobId) {
        mHnPrintJobManager.deletePrintJobInfo(printJobId);
    }

    /**
     * 获取所有的打印任务
     *
     * @return 返回打印任务列表
     */
    public List<HnPrintJobInfo> getAllPrintJobList() {
        HnPrintSdkLog.i(TAG, "getAllPrintJobs");
        return mHnPrintJobManager.getPrintJobInfoList();
    }

    /**
     * 获取活动的的打印任务
     *
     * @return 返回活动的的打印任务列表
     */
    public List<HnPrintJobInfo> getActivePrintJobList() {
        HnPrintSdkLog.i(TAG, "get active print job list");
        return mHnPrintJobManager.getActivePrintJobList();
    }

    /**
     * 获取打印任务
     *
     * @param printJobId 打印任务ID
     * @return 返回打印任务
     */
    public HnPrintJobInfo getPrintJob(HnPrintJobId printJobId) {
        HnPrintSdkLog.i(TAG, "get print jobs");
        return mHnPrintJobManager.getPrintJobInfo(printJobId);
    }

    /**
     * 判断是否还有活动的打印任务
     *
     * @return 返回是否还有活动的打印任务
     */
    public boolean hasActivePrintJobs() {
        return mHnPrintJobManager.hasActivePrintJob();
    }

    /**
     * 打印任务状态变化回调
     *
     * @param jobInfo PrintJobInfo
     */
    @Override
    public void onPrintJobStateChanged(HnPrintJobInfo jobInfo) {
        if (jobInfo == null) {
            return;
        }
        // Notifies every non-null job callback, then schedules the keep-alive release if the job
        // manager reports no active job. Example: with two jobs running, the first completing
        // leaves hasActivePrintJobs true, so nothing is scheduled; when the second completes, a
        // release is posted for 5 seconds later.
        for (PrintJobCallback callback : mPrintJobCallbacks) {
            if (callback != null) {
                callback.onPrintJobStateChanged(jobInfo);
            }
        }
        if (!hasActivePrintJobs()) {
            stopApplyKeepAlive();
        }
    }

    /**
     * 打印机状态更新回调
     *
     * @param printerStatus HnPrinterStatus
     */
    @Override
    public void onPrinterStatusUpdate(HnPrinterStatus printerStatus) {
        if (printerStatus == null) {
            return;
        }
        // The status is cached before the listeners are notified, so addMonitoringPrinters can
        // replay it later.
        mPrinterStatusMap.put(printerStatus.getId(), printerStatus);
        for (PrinterStatusCallback callback : mPrinterStatusCallbacks) {
            if (callback != null) {
                callback.onPrinterStatusUpdate(printerStatus);
            }
        }
    }

    /**
     * 获取打印机回调
     *
     * @param printerInfo HnPrinterInfo
     */
    @Override
    public void onPrintersFound(HnPrinterInfo printerInfo) {
        // A null printer is not cached but is still passed to the discovery callback.
        if (printerInfo != null) {
            mCachedPrinterInfoMap.put(printerInfo.getId(), printerInfo);
        }
        if (mDiscoveryCallback != null) {
            mDiscoveryCallback.onPrinterFound(printerInfo);
        }
    }

    /**
     * 服务掉线回调
     *
     * @param remoteService RemotePrintService
     */
    @Override
    public void onServiceDied(RemotePrintService remoteService) {
    }

    /**
     * 扫描任务状态更新回调
     *
     * @param jobId         扫描任务ID
     * @param scanJobState  扫描任务状态
     * @param pfd 接收扫描文件的文件描述符
     */
    @Override
    public void onScanJobStateUpdate(HnScanJobId jobId, int scanJobState, ParcelFileDescriptor pfd) {
        if (mScanJob == null) {
            HnPrintSdkLog.i(TAG, "onScanJobStateUpdate scan job null");
            return;
        }
        // For state 2, the record is updated first; then, for the current job, the image is read
        // from pfd, and listeners get 2 only after a successful read, or 6 if the read fails. For
        // another job id, only the record is updated and no listener is notified. Every other
        // state goes straight to updateScanJobState.
        if (scanJobState == 2) {
            mScanJob.updateScanJobState(jobId, scanJobState);
            if (mScanJob.getId().equals(jobId)) {
                // 读取扫描图片后再通知最终状态
                mScanJob.readScanImageFromFd(pfd, (readImageProcesSuccess) -> {
                    if (readImageProcesSuccess) {
                        updateScanJobState(jobId, 2);
                    } else {
                        updateScanJobState(jobId, 6);
                    }
                });
            }
        } else {
            updateScanJobState(jobId, scanJobState);
        }
    }

    /**
     * 获取扫描图片的本地路径
     *
     * @return 图片的本地路径
     */
    public String getScanImagePath(HnScanJobId scanJobId) {
        // Returns an empty string when no current scan job matches the id.
        if (mScanJob != null && mScanJob.getId().equals(scanJobId)) {
            return mScanJob.getScanImagePath();
        }
        return "";
    }

    /**
     * 设置产品ID
     *
     * @param productId 产品ID
     */
    public void setProductId(String productId) {
        mProductId = productId;
    }

    /**
     * 获取产品ID
     *
     * @return 产品ID
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * An explicit intent: setPackage limits it to this app's own package, and the action string
     * selects the service.
     */
    private Intent getForegroundServiceIntent() {
        Intent intent = new Intent(ACTION_FOREGROUND_SERVICE);
        intent.setPackage(mContext.getPackageName());
        return intent;
    }

    private void updateScanJobState(HnScanJobId scanJobId, int scanJobState) {
        // Both the job and its callback must be present; otherwise the update is dropped, so
        // updates after endScanJob have no effect.
        if (mScanJob != null && mScanJobCallback != null) {
            mScanJob.updateScanJobState(scanJobId, scanJobState);
            mScanJobCallback.onScanJobStateUpdate(scanJobId, scanJobState);
        }
    }

    /**
     * 设置日志回调级别
     *
     * @param level 日志等级
     */
    public void setLogLevel(HnPrintLogLevel level) {
        HnPrintSdkLog.setLogLevel(level);
    }

    /**
     * 获取日志回调级别
     *
     * @return 日志等级
     */
    public HnPrintLogLevel getLogLevel() {
        return HnPrintSdkLog.getCurrentLogLevel();
    }

    /**
     * 设置NearbyLink 代理接连，client_flag默认赋值1
     *
     */
    public void setNearbyLinkClientTag() {
        // Uses client flag 1.
        setNearbyLinkClientTag(1);
    }

    /**
     * 设置NearbyLink 代理接连
     *
     * @param clientFlag client_flag字段值，用于标识配网的类型，即Client传给NearbyLink。
     */
    public void setNearbyLinkClientTag(int clientFlag) {
        // Passes the flag to LinkGlobalConfig with the context this manager was built with.
        LinkGlobalConfig.setClientFlag(mContext, clientFlag);
    }

    /**
     * AOSP打印指令状态监听
     */
    public interface AospCommandsListener {
        /**
         * 打印文件URI更新
         *
         * @param printJobInfo 打印任务信息
         * @param printDocumentUri 打印文件文件地址
         */
        void onUpdatePrintDocumentUri(android.print.PrintJobInfo printJobInfo, android.net.Uri printDocumentUri);
    }

    /**
     * 打印状态回调
     */
    public interface PrinterStatusCallback {
        /**
         * 打印状态更新回调
         *
         * @param printerStatus 打印机状态对象
         */
        void onPrinterStatusUpdate(HnPrinterStatus printerStatus);
    }

    /**
     * 打印任务状态回调
     */
    public interface PrintJobCallback {
        /**
         * 打印任务状态更新回调
         *
         * @param printJobInfo 打印任务信息
         */
        void onPrintJobStateChanged(HnPrintJobInfo printJobInfo);
    }

    /**
     * 发现打机机设备
     */
    public interface PrinterDiscoveryCallback {
        /**
         * 发现设备回调
         *
         * @param printerInfo 打印机信息
         */
        void onPrinterFound(HnPrinterInfo printerInfo);
    }

    /**
     * 打印机设置回调
     */
    public interface ConfigCallback {
        /**
         * 打印机设置成功回调
         *
         */
        void onSuccess();

        /**
         * 打印机设置失败回调
         *
         * @param code    错误码
         * @param message 错误信息
         */
        void onFailure(int code, String message);

        /**
         * 打印机设置进度
         *
         * @param percent 百分比
         */
        void onProcess(int percent);
    }

    /**
     * 扫描任务状态监听
     */
    public interface ScanJobCallback {
        /**
         * 扫描任务状态变化回调
         *
         * @param jobId         扫描任务ID
         * @param scanJobState 状态状态
         */
        void onScanJobStateUpdate(HnScanJobId jobId, int scanJobState);
    }
}
