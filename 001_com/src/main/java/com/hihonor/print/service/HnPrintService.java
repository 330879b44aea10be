/*
 * Runs the print and scan service that client apps bind to. On creation it builds one shared
 * HnPrintServiceAdapter and attaches the discovery sources, caches, device, status, job-queue,
 * scan, config and communication components to it. The binder returned by onBind handles most
 * calls by posting a message to a handler on the main looper, so discovery, monitoring, jobs and
 * client changes run one at a time there. Capability checks, device config, listener registration
 * and product id calls instead use the adapter directly in the calling method. On destroy the
 * components are torn down and the adapter is set to null 100 ms later; after that the handler
 * drops every message except a client change.
 */
package com.hihonor.print.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnScanJobId;
import com.hihonor.print.HnScanJobInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.device.HnLocalPrinter;
import com.hihonor.print.service.device.HnLocalPrinterCache;
import com.hihonor.print.service.device.HnPrinterDeviceManager;
import com.hihonor.print.service.device.config.HnDeviceConfigManager;
import com.hihonor.print.service.discovery.CanonDiscovery;
import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.service.discovery.HnPrinterDiscoveryManager;
import com.hihonor.print.service.discovery.MagicLinkAllDiscovery;
import com.hihonor.print.service.discovery.MdnsDiscovery;
import com.hihonor.print.service.discovery.MultiDiscovery;
import com.hihonor.print.service.discovery.UnconfiguredDiscovery;
import com.hihonor.print.service.job.HnJobQueue;
import com.hihonor.print.service.job.HnLocalPrintJob;
import com.hihonor.print.service.job.HnPrintJob;
import com.hihonor.print.service.scan.HnLocalScanJob;
import com.hihonor.print.service.scan.HnScanJobManager;
import com.hihonor.print.util.HnPrintSdkLog;
import com.hihonor.print.util.Preconditions;

import java.util.List;

/**
 * 打印服务
 *
 */
public class HnPrintService extends Service {
    /**
     * Used as the log tag and also as the tag of the Wi-Fi lock created in init.
     */
    public static final String TAG = "HnPrintService";

    /**
     * Written only on the main-looper handler by MSG_SET_CLIENT, and may be null until then. It is
     * read when a printer is found, when print and scan jobs are built, and when the status
     * manager's observer is set.
     */
    private IHnPrintServiceClient mClient;
    /**
     * Created once in init and set to null 100 ms after destroy. That is why the handler and most
     * binder methods check it for null before use.
     */
    private HnPrintServiceAdapter mPrintServiceAdapter;

    /**
     * Created in attachBaseContext, which runs before onCreate. It therefore exists before onBind
     * can return a binder whose methods post to it.
     */
    private Handler mHandler;

    /**
     * The same callback object is passed to both startDiscovery and stopDiscovery. Each found
     * printer goes to whichever client is set at that moment, and is dropped if there is none.
     */
    private HnPrinterDiscoveryManager.DiscoveryCallback mDiscoveryCallback =
            new HnPrinterDiscoveryManager.DiscoveryCallback() {
        @Override
        public void onPrinterFound(HnPrinterInfo printerInfo) {
            if (mClient != null) {
                try {
                    mClient.onPrinterFound(printerInfo);
                } catch (RemoteException e) {
                    // A failed remote call is only logged, so one unreachable client does not stop
                    // later printer reports.
                    HnPrintSdkLog.e(TAG, "onPrinterFound error, " + e.getMessage());
                }
            }
        }
    };

    /**
     * 抛出访问异常
     */
    public static void throwIfNotCalledOnMainThread() {
        // Compares the current thread with the main looper's thread and throws an
        // IllegalAccessError, which is an Error rather than an Exception, on any other thread.
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalAccessError("must be called from the main thread");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Bound to the main looper, so every posted message is handled one after another on the
        // main thread in the order it was sent.
        mHandler = new ServiceHandler(getMainLooper());
    }

    /**
     * 生成打印机id
     *
     * @param localId 标识
     * @return 打印机id
     */
    @NonNull
    public final PrinterId generatePrinterId(String localId) {
        // A null localId is rejected by Preconditions.checkNotNull with this message before any
        // PrinterId is built.
        String newLocalId = Preconditions.checkNotNull(localId, "localId cannot be null");
        return new PrinterId(newLocalId);
    }

    /**
     * 取出打印服务适配器
     *
     * @return 打印服务适配器
     */
    public HnPrintServiceAdapter getPrintServiceAdapter() {
        return mPrintServiceAdapter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object, but all of them act on this service's shared
        // handler, client and adapter.
        return new HnPrintManagerImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HnPrintSdkLog.i(TAG, "onCreate");
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and it uses the adapter created in init.
        destroyPrintService();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Start requests are left to the default Service behaviour; all the work comes through the
        // binder.
        return super.onStartCommand(intent, flag, startId);
    }

    private void init() {
        HnPrintSdkLog.i(TAG, "init print service");
        // A non-null adapter means init has already run, so the components are not built a second
        // time.
        if (mPrintServiceAdapter != null) {
            HnPrintSdkLog.i(TAG, "init, mPrinterService not null");
            return;
        }
        mPrintServiceAdapter = new HnPrintServiceAdapter(getApplicationContext(), this);
        SystemUtils.initRuntimeEnv(this, true);

        // 附近打印机控件初始化
        mPrintServiceAdapter.initNearbyWrapper();

        // mdns发现服务
        MdnsDiscovery mdnsDiscovery = new MdnsDiscovery(mPrintServiceAdapter);
        // The same MdnsDiscovery instance is kept on its own and also placed inside the configured
        // discovery below, so both paths share one mDNS source.
        mPrintServiceAdapter.setMdnsDiscovery(mdnsDiscovery);

        // 以接入打印机发现服务
        MultiDiscovery configuredDiscovery =
                new MultiDiscovery(mdnsDiscovery,
                        new CanonDiscovery(mPrintServiceAdapter),
                        new MagicLinkAllDiscovery(mPrintServiceAdapter));
        // Combines mDNS, Canon and MagicLinkAll sources into one discovery for printers that are
        // already set up.
        mPrintServiceAdapter.setConfiguredDiscovery(configuredDiscovery);

        // 附近打印机发现服务
        UnconfiguredDiscovery unconfiguredDiscovery = new UnconfiguredDiscovery(mPrintServiceAdapter);
        // Finds printers that are not yet set up. It is merged with the configured discovery on
        // the next step.
        mPrintServiceAdapter.setUnconfiguredDiscovery(unconfiguredDiscovery);

        // 合并两类发现服务
        mPrintServiceAdapter.setDiscovery(new MultiDiscovery(configuredDiscovery, unconfiguredDiscovery));

        // 能力缓存
        HnCapabilitiesCache capabilitiesCache = new HnCapabilitiesCache(mPrintServiceAdapter);
        mPrintServiceAdapter.setHnCapabilitiesCache(capabilitiesCache);

        // 缓存的打印机
        HnLocalPrinterCache localPrinterCache = new HnLocalPrinterCache(mPrintServiceAdapter);
        mPrintServiceAdapter.setHnPrinterCache(localPrinterCache);

        // 发现管理
        HnPrinterDiscoveryManager discoveryManager = new HnPrinterDiscoveryManager(mPrintServiceAdapter);
        // The discovery manager is what MSG_START_DISCOVERY and MSG_STOP_DISCOVERY use, together
        // with mDiscoveryCallback.
        mPrintServiceAdapter.setDiscoveryManager(discoveryManager);

        // 打印机管理
        HnPrinterDeviceManager localPrinterDeviceManager = new HnPrinterDeviceManager(mPrintServiceAdapter);
        mPrintServiceAdapter.setHnPrinterDeviceManager(localPrinterDeviceManager);

        // 状态管理
        HnPrinterStatusManager printerStatusManager = new HnPrinterStatusManager(mPrintServiceAdapter);

        // 任务队列
        HnJobQueue jobQueue = new HnJobQueue();
        // The queue receives every print job from MSG_START_PRINT_JOB and also serves cancel and
        // restart by job id.
        mPrintServiceAdapter.setJobQueue(jobQueue);

        // 扫描任务管理
        HnScanJobManager scanJobManager = new HnScanJobManager(mPrintServiceAdapter);
        mPrintServiceAdapter.setHnScanJobManager(scanJobManager);

        // The Wi-Fi service is fetched to create the lock below.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // 初始化WifiLock
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        // A full-mode Wi-Fi lock tagged with TAG is handed to the adapter; destroyPrintService
        // releases it through unlockWifi.
        mPrintServiceAdapter.setWifiLock(wifiLock);

        // The status manager was created earlier in init but is only attached here. Handler cases
        // that use it find it through the adapter.
        mPrintServiceAdapter.setHnPrinterStatusManager(printerStatusManager);

        // 设备配置管理
        HnDeviceConfigManager deviceConfigManager = new HnDeviceConfigManager(mPrintServiceAdapter);
        mPrintServiceAdapter.setHnDeviceConfigManager(deviceConfigManager);

        // 通信
        mPrintServiceAdapter.setAospCommunicationProvider(new AospPrintCommunicationProvider(this));
    }

    /**
     * Tears down in this order: the capability and printer caches, the device manager, the Wi-Fi
     * lock and the communication provider. The nearby wrapper is released last, after a delay.
     * Until the delayed task runs, the adapter is still set, so messages already queued are still
     * handled.
     */
    private void destroyPrintService() {
        HnPrintSdkLog.i(TAG, "destroy print service");
        // Assumes init has built the adapter and its caches; a null adapter here would throw.
        mPrintServiceAdapter.getHnCapabilitiesCache().destroy();
        mPrintServiceAdapter.getHnPrinterCache().destroy();

        mPrintServiceAdapter.getHnPrinterDeviceManager().destroy();
        mPrintServiceAdapter.unlockWifi();
        mPrintServiceAdapter.getAospPrintCommunicationProvider().destroy();

        // 延迟释放附近打印机控件
        mPrintServiceAdapter.getMainHandler().postDelayed(() -> {
            // Runs 100 ms later on the adapter's main handler, which releases the nearby printer
            // wrapper before the adapter reference is dropped.
            mPrintServiceAdapter.unInitNearbyWrapper();
            // From here on, handler messages other than MSG_SET_CLIENT are logged and dropped, and
            // binder methods that check the adapter return early.
            mPrintServiceAdapter = null;
        }, 100);
    }

    /**
     * 服务处理器
     */
    private class ServiceHandler extends Handler {
        /**
         * Each code from 0 to 12 has a case in handleMessage; any other value makes it throw
         * IllegalArgumentException.
         */
        public static final int MSG_START_DISCOVERY = 0;
        public static final int MSG_STOP_DISCOVERY = 1;
        public static final int MSG_ADD_MONITORING_PRINTERS = 2;
        public static final int MSG_DELETE_MONITORING_PRINTERS = 3;
        public static final int MSG_START_MONITOR = 4;
        public static final int MSG_STOP_MONITOR = 5;
        public static final int MSG_START_PRINT_JOB = 6;
        public static final int MSG_RESTART_PRINT_JOB = 7;
        public static final int MSG_CANCEL_PRINT_JOB = 8;
        public static final int MSG_START_SCAN_JOB = 9;
        public static final int MSG_CANCEL_SCAN_JOB = 10;
        public static final int MSG_SET_CLIENT = 11;
        public static final int MSG_GET_PRINTER_INFO = 12;


        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Without an adapter, every message except a client change is dropped. For example,
            // MSG_START_PRINT_JOB (6) is logged with "what = 6" and ignored.
            if (mPrintServiceAdapter == null && message.what != MSG_SET_CLIENT) {
                HnPrintSdkLog.e(TAG, "handleMessage, adapter is null, what = " + message.what);
                return;
            }
            switch (message.what) {
                case MSG_START_DISCOVERY: {
                    // The discovery manager may be missing, in which case the request is silently
                    // skipped.
                    HnPrinterDiscoveryManager manager = mPrintServiceAdapter.getDiscoveryManager();
                    if (manager != null) {
                        manager.startDiscovery(mDiscoveryCallback);
                    }
                    break;
                }
                case MSG_STOP_DISCOVERY: {
                    HnPrinterDiscoveryManager manager = mPrintServiceAdapter.getDiscoveryManager();
                    if (manager != null) {
                        // Passes the same callback instance used to start, so the manager can
                        // match the listener it is stopping.
                        manager.stopDiscovery(mDiscoveryCallback);
                    }
                    break;
                }
                case MSG_ADD_MONITORING_PRINTERS: {
                    HnPrinterStatusManager manager = mPrintServiceAdapter.getHnPrinterStatusManager();
                    if (manager != null) {
                        // The observer is set to the current client before the list is added, so
                        // status reports for these printers go to that client even if monitoring
                        // was not started first.
                        manager.setObserver(mClient);
                        // The list object arrives as-is from the binder call, so it is cast back
                        // without a type check.
                        @SuppressWarnings("unchecked") List<PrinterId> list = (List<PrinterId>) message.obj;
                        manager.addMonitoringPrinters(list);
                    }
                    break;
                }
                case MSG_DELETE_MONITORING_PRINTERS: {
                    HnPrinterStatusManager manager = mPrintServiceAdapter.getHnPrinterStatusManager();
                    if (manager != null) {
                        manager.setObserver(mClient);
                        @SuppressWarnings("unchecked") List<PrinterId> list = (List<PrinterId>) message.obj;
                        manager.deleteMonitoringPrinters(list);
                    }
                    break;
                }
                case MSG_START_PRINT_JOB: {
                    // A null job info ends the case without queueing anything and without telling
                    // the client.
                    HnPrintJobInfo jobInfo = (HnPrintJobInfo) message.obj;
                    if (jobInfo == null) {
                        break;
                    }
                    // The job gets the client that is current when this message is handled, not
                    // the one current when the binder call was made.
                    HnPrintJob printJob = new HnPrintJob(
                            getApplicationContext(), jobInfo, mClient);
                    HnJobQueue jobQueue = mPrintServiceAdapter.getJobQueue();
                    // The job is wrapped together with the adapter and handed to the shared queue,
                    // which decides when it runs.
                    jobQueue.print(new HnLocalPrintJob(mPrintServiceAdapter, printJob));
                    break;
                }
                case MSG_CANCEL_PRINT_JOB: {
                    // The id is passed to the queue unchecked, so a null id reaches cancel as
                    // null.
                    HnPrintJobId id = (HnPrintJobId) message.obj;
                    HnJobQueue jobQueue = mPrintServiceAdapter.getJobQueue();
                    jobQueue.cancel(id);
                    break;
                }
                case MSG_RESTART_PRINT_JOB: {
                    HnPrintJobId id = (HnPrintJobId) message.obj;
                    // Restart is handed to the queue with the id unchanged, just like cancel.
                    mPrintServiceAdapter.getJobQueue().restart(id);
                    break;
                }
                case MSG_START_MONITOR:
                case MSG_STOP_MONITOR: {
                    // Status updates of the monitored printers go to the client while monitoring.
                    HnPrinterStatusManager manager = mPrintServiceAdapter.getHnPrinterStatusManager();
                    if (manager != null) {
                        // Start sets the current client as observer and stop clears it to null.
                        // For example, after stop, status updates have no observer until a start,
                        // add, delete or client change sets one again.
                        manager.setObserver(message.what == MSG_START_MONITOR ? mClient : null);
                    }
                    break;
                }
                case MSG_START_SCAN_JOB: {
                    HnScanJobInfo scanJobInfo = (HnScanJobInfo) message.obj;
                    HnScanJobManager hnScanJobManager = mPrintServiceAdapter.getHnScanJobManager();
                    // The scan job gets the adapter, the requested info and the current client.
                    HnLocalScanJob scanJob = new HnLocalScanJob(mPrintServiceAdapter, scanJobInfo, mClient);
                    boolean result = hnScanJobManager.startScanJob(scanJob);
                    if (!result && mClient != null) {
                        try {
                            // When the manager refuses the job, the client is told directly, with
                            // state -1 and no extra data, for the job's id.
                            mClient.onScanJobStateChanged(scanJobInfo.getId(), -1, null);
                        } catch (RemoteException e) {
                            HnPrintSdkLog.e(TAG, "onScanJobStateChanged error, " + e.getMessage());
                        }
                    }
                    break;
                }
                case MSG_CANCEL_SCAN_JOB: {
                    HnScanJobId jobId = (HnScanJobId) message.obj;
                    HnScanJobManager hnScanJobManager = mPrintServiceAdapter.getHnScanJobManager();
                    // The cancel request goes to the scan job manager by id, with no local lookup.
                    hnScanJobManager.cancelScanJob(jobId);
                    break;
                }
                case MSG_SET_CLIENT: {
                    // A null client is accepted and passed on to the status manager as its
                    // observer. Unlike the other cases, this one still runs when the adapter is missing.
                    mClient = (IHnPrintServiceClient) message.obj;
                    HnPrinterStatusManager manager = null;
                    if (mPrintServiceAdapter != null) {
                        manager = mPrintServiceAdapter.getHnPrinterStatusManager();
                    }
                    if (manager != null) {
                        manager.setObserver(mClient);
                    }
                    break;
                }
                case MSG_GET_PRINTER_INFO: {
                    // The pair is built in getPrinterInfoByNodeId: first is the node id and second
                    // is the callback to answer.
                    @SuppressWarnings("unchecked") Pair<String, IHnPrinterInfoCallback> request =
                            (Pair<String, IHnPrinterInfoCallback>) message.obj;
                    String nodeId = request.first;
                    final IHnPrinterInfoCallback infoCallback = request.second;
                    HnPrinterDeviceManager printerDeviceManager =
                            mPrintServiceAdapter.getHnPrinterDeviceManager();
                    if (printerDeviceManager != null) {
                        // The result arrives asynchronously and goes to the callback posted with
                        // this request.
                        printerDeviceManager.getHnPrinterByNodeId(nodeId, (HnPrinterInfo printerInfo) -> {
                            try {
                                // Runs whenever the device manager delivers a result. A failed
                                // remote delivery is only logged.
                                infoCallback.onPrinterInfo(printerInfo);
                            } catch (RemoteException e) {
                                HnPrintSdkLog.e(TAG, "onPrinterInfo error: " + e.getMessage());
                            }
                        });
                    }
                    break;
                }
                default:
                    // An unknown code throws on the main thread rather than being ignored.
                    throw new IllegalArgumentException("Unknown message: " + message.what);
            }
        }

    }

    /**
     * 打印服务独立通道的manager
     */
    public class HnPrintManagerImpl extends IHnPrintService.Stub {

        @Override
        public void startDiscovery() {
            // Each of these methods only posts a message and returns, so the work happens later on
            // the main thread, in call order.
            mHandler.obtainMessage(ServiceHandler.MSG_START_DISCOVERY).sendToTarget();
        }

        @Override
        public void stopDiscovery() {
            mHandler.obtainMessage(ServiceHandler.MSG_STOP_DISCOVERY).sendToTarget();
        }

        @Override
        public void startPrintJob(HnPrintJobInfo hnPrintJobInfo) {
            // The job info travels as message.obj; a null value is dropped by the handler.
            mHandler.obtainMessage(ServiceHandler.MSG_START_PRINT_JOB, hnPrintJobInfo).sendToTarget();
        }

        @Override
        public void cancelPrintJob(HnPrintJobId hnPrintJobId) {
            mHandler.obtainMessage(ServiceHandler.MSG_CANCEL_PRINT_JOB, hnPrintJobId).sendToTarget();
        }

        @Override
        public void restartPrintJob(HnPrintJobId hnPrintJobId) {
            mHandler.obtainMessage(ServiceHandler.MSG_RESTART_PRINT_JOB, hnPrintJobId).sendToTarget();
        }

        @Override
        public void startScanJob(HnScanJobInfo jobInfo) {
            mHandler.obtainMessage(ServiceHandler.MSG_START_SCAN_JOB, jobInfo).sendToTarget();
        }

        @Override
        public void cancelScanJob(HnScanJobId jobId) {
            mHandler.obtainMessage(ServiceHandler.MSG_CANCEL_SCAN_JOB, jobId).sendToTarget();
        }

        @Override
        public void setClient(IHnPrintServiceClient client) {
            // The client change is queued like the other calls, so messages posted before it still
            // use the previous client.
            mHandler.obtainMessage(ServiceHandler.MSG_SET_CLIENT, client).sendToTarget();
        }

        @Override
        public void startPrinterMonitor() {
            mHandler.obtainMessage(ServiceHandler.MSG_START_MONITOR).sendToTarget();
        }

        @Override
        public void stopPrinterMonitor() {
            // Clears the status observer once the handler reaches this message.
            mHandler.obtainMessage(ServiceHandler.MSG_STOP_MONITOR).sendToTarget();
        }

        @Override
        public void addMonitoringPrinters(List<PrinterId> list) {
            // Adding printers also makes the current client the observer, as the handler case
            // shows.
            mHandler.obtainMessage(ServiceHandler.MSG_ADD_MONITORING_PRINTERS, list).sendToTarget();
        }

        @Override
        public void deleteMonitoringPrinters(List<PrinterId> list) {
            mHandler.obtainMessage(ServiceHandler.MSG_DELETE_MONITORING_PRINTERS, list).sendToTarget();
        }

        @Override
        public void bleVerifyDevice(final PrinterId id, final ICapabilitiesCallback configCallback) {
            // A null id, an unknown printer or a printer with no discovered record is reported
            // through onCapabilitieFail.
            if (id == null) {
                HnPrintSdkLog.e(TAG, "HnPrinteService bleVerifyDevice do, printerId is null");
                notifyVerifyFail(configCallback, "printerId is null");
                return;
            }
            if (mPrintServiceAdapter != null) {
                HnCapabilitiesCache hnCapabilitiesCache = mPrintServiceAdapter.getHnCapabilitiesCache();
                HnLocalPrinterCache printerCache = mPrintServiceAdapter.getHnPrinterCache();
                // The printer is looked up in the local cache by PrinterId. Only a printer with a
                // discovered record can have its capabilities requested.
                HnLocalPrinter localPrinter = printerCache.getPrinterByPrinterId(id);
                if (localPrinter == null) {
                    HnPrintSdkLog.e(TAG, "HnPrinteService bleVerifyDevice printer == null");
                    notifyVerifyFail(configCallback, "printer not found");
                    return;
                }
                DiscoveredPrinter discoveredPrinter = localPrinter.getDiscoveredPrinter();
                if (discoveredPrinter == null) {
                    HnPrintSdkLog.e(TAG, "HnPrinteService bleVerifyDevice do mDiscoveredPrinter null");
                    notifyVerifyFail(configCallback, "discovered printer not found");
                    return;
                } else {
                    // The request completes later through this listener. On success the printer
                    // cache is updated and converted to HnPrinterInfo; on failure the error text
                    // is passed on unchanged.
                    hnCapabilitiesCache.requestCapabilities(discoveredPrinter, new HnCapabilitiesCache.OnCapabilitiesCallback() {
                        @Override
                        public void onCapabilities(PrinterDeviceInfo deviceInfo) {
                            try {
                                if (configCallback != null) {
                                    HnPrinterInfo printerInfo = handleOnCapabilities(deviceInfo);
                                    // The info may be null when the adapter, cache or printer is
                                    // gone, and it is passed to the callback as null.
                                    configCallback.onCapabilitieSuc(printerInfo);
                                }
                            } catch (RemoteException e) {
                                HnPrintSdkLog.e(TAG, "bleVerifyDevice onCapabilitiesSuc RemoteException");
                            }
                        }

                        @Override
                        public void onCapabilitiesFail(String errorMessage) {
                            try {
                                if (configCallback != null) {
                                    configCallback.onCapabilitieFail(errorMessage);
                                }
                            } catch (RemoteException e) {
                                HnPrintSdkLog.e(TAG, "bleVerifyDevice onCapabilitieFail RemoteException");
                            }
                        }
                    });
                }
            }
        }

        /**
         * Shared failure path for the early checks. A null callback means there is nobody to
         * notify, so it returns quietly.
         */
        private void notifyVerifyFail(ICapabilitiesCallback configCallback, String errorMessage) {
            if (configCallback == null) {
                return;
            }
            try {
                configCallback.onCapabilitieFail(errorMessage);
            } catch (RemoteException e) {
                HnPrintSdkLog.e(TAG, "bleVerifyDevice onCapabilitieFail RemoteException");
            }
        }

        @Nullable
        private HnPrinterInfo handleOnCapabilities(PrinterDeviceInfo deviceInfo) {
            // Logs the device name and scan capabilities of every answer before any lookup.
            HnPrintSdkLog.i(TAG, "handleOnCapabilities, deviceName = " + deviceInfo.getDeviceName()
                    + ", scanCapabilitiesInfo: " + deviceInfo.getScanCapabilitiesInfo());
            // The field is read once into a local, so every later step uses the same adapter even
            // if destroy clears the field meanwhile.
            HnPrintServiceAdapter resourceAdapter = mPrintServiceAdapter;
            if (resourceAdapter == null) {
                return null;
            }
            HnLocalPrinterCache printerCache = resourceAdapter.getHnPrinterCache();

            if (printerCache == null) {
                return null;
            }
            // Looks the printer up by the node id in the answer, not by the PrinterId used for the
            // request.
            HnLocalPrinter localPrinter = printerCache.getPrinterByNodeId(deviceInfo.getNodeId());

            if (localPrinter == null) {
                return null;
            }
            // Stores the new device info on the cached printer first, so the info created next
            // reflects those capabilities.
            localPrinter.updatePrinterDeviceInfo(deviceInfo);
            HnPrinterInfo printerInfo = localPrinter.createPrinterInfo();

            if (printerInfo == null) {
                return null;
            }
            return printerInfo;
        }

        @Override
        public void configPrinterDevice(final PrinterId printerId, String ssid,
                                        String pwd, final IHnConfigCallback callback) {
            if (mPrintServiceAdapter == null) {
                return;
            }
            // Config runs directly through the device config manager. With no adapter it returns
            // without calling the callback.
            mPrintServiceAdapter.getHnDeviceConfigManager().configDevice(printerId, ssid, pwd, callback);
        }

        @Override
        public void cancelPrinterDeviceConfig() {
            if (mPrintServiceAdapter == null) {
                return;
            }
            // With no adapter, the cancel is ignored.
            mPrintServiceAdapter.getHnDeviceConfigManager().cancelConfigDevice();
        }

        @Override
        public void getPrinterInfoByNodeId(String nodeId, IHnPrinterInfoCallback hwPrinterInfoCallback) {
            // The callback is posted together with the node id, so the handler's result path
            // can find it.
            mHandler.obtainMessage(ServiceHandler.MSG_GET_PRINTER_INFO,
                    new Pair<>(nodeId, hwPrinterInfoCallback)).sendToTarget();
        }

        /**
         * Returns the outer service instance; this only helps callers in the same process that
         * hold this class directly.
         */
        public HnPrintService getService() {
            return HnPrintService.this;
        }

        @Override
        public void disConnectBleDevice(String mac) {
            // Logs the requested address at error level before anything else.
            HnPrintSdkLog.e(TAG, "HnPrintService HnPrintManagerImpl disConnectBleDevice=" + mac);
            // Both the adapter and its nearby wrapper must exist; otherwise the request is
            // ignored.
            if (null != mPrintServiceAdapter && mPrintServiceAdapter.getNearbyPrinterWrapper() != null) {
                mPrintServiceAdapter.getNearbyPrinterWrapper().disConnectBleDevice(mac);
            }
        }

        @Override
        public void registerAospCommandsListener(IHnAospCmdsListener listener) {
            if (mPrintServiceAdapter == null) {
                return;
            }
            // Listeners are kept by the communication provider, which destroyPrintService also
            // destroys.
            mPrintServiceAdapter.getAospPrintCommunicationProvider().registerAospCommandsListener(listener);
        }

        @Override
        public void unregisterAospCommandsListener(IHnAospCmdsListener listener) {
            if (mPrintServiceAdapter == null) {
                return;
            }
            mPrintServiceAdapter.getAospPrintCommunicationProvider().unregisterAospCommandsListener(listener);
        }

        @Override
        public void notifyAospJobStateChange(HnPrintJobInfo printJob) {
            if (mPrintServiceAdapter == null) {
                return;
            }
            // Job state changes are forwarded to the communication provider unchanged.
            mPrintServiceAdapter.getAospPrintCommunicationProvider().notifyAospJobStateChange(printJob);
        }

        @Override
        public void setProductId(String productId) {
            if (mPrintServiceAdapter != null) {
                // The product id is stored on the adapter first, then the dex resource load is
                // started in the same call.
                mPrintServiceAdapter.setProductId(productId);
                mPrintServiceAdapter.getDexResourceLoadManager().loadDexResource(null);
            }
        }
    }
}
