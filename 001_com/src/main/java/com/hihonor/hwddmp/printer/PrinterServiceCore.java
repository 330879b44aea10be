/*
 * Runs a binder service that starts, queues and cancels print, scan and custom jobs on printers,
 * reports device status and details, and looks up discovered devices. Print jobs get an id from
 * jobCounter, are stored in jobIdMap and appended to printingJobQueue; the handler works on the
 * queue head by handing the client a pipe, copying the piped document into a cache file, and
 * passing it to MopriaPrinterDeviceManager or to a loader picked by product id. A final print
 * status calls cleanCurrentPrintJob, which drops the head, sends new queue places and posts the
 * next start. Scans are limited to one per device through scanningDevices. Device lookups that
 * miss the cache register a callback and start one discovery, which a background thread stops 15
 * seconds later.
 */
package com.hihonor.hwddmp.printer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DiscoveredDeviceStorage;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.PrinterDiscoveryManager;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.printer.callback.CustomJobCallback;
import com.hihonor.hwddmp.printer.callback.CustomStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.DeviceInfoCallback;
import com.hihonor.hwddmp.printer.callback.DeviceStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.PrintStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.ScanStatusChangedCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.dfx.PrinterDfxReporter;
import com.hihonor.hwddmp.printer.impl.MopriaPrinterDeviceManager;
import com.hihonor.hwddmp.printer.impl.PrinterDeviceManagerLoader;
import com.hihonor.hwddmp.printer.job.CustomJob;
import com.hihonor.hwddmp.printer.job.Job;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.hwddmp.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ExecutorThreadFactory;
import unnamed.LoadedPrinterListConsumer;

/**
 * Printer Service Core
 */
public class PrinterServiceCore extends IPrinterService.Stub {
    private static final String TAG = "ProtocolShelf";

    private static final String MODULE = "[][][PrinterServiceCore]";

    /**
     * Subscribe id used to start discovery and again to stop it in stopDiscoveryAfterDelay and
     * onDestroy, so the values must match.
     */
    private static final int SUBSCRIBE_ID = 1001;

    /**
     * Module name passed with SUBSCRIBE_ID to every start and stop discovery call.
     */
    private static final String DIS_MODULE = "link_printer_module";

    /**
     * The only message code the handler acts on; each message starts work on the current queue
     * head.
     */
    private static final int HANDLE_START_PRINT_JOB = 1;

    // 15秒后停止发现
    private static final long TIMEOUT_FOR_STOP_DISCOVER_MS = 15000L;

    private final Context context;

    /**
     * Cache directory for the copied print document; cleanCurrentPrintJob deletes every file in it
     * whenever a head job is cleaned.
     */
    private final File tmpPrintFileDir;

    /**
     * Shared id source for print, scan and custom jobs, starting at 1, so ids are positive and
     * never match the -1 held by cancelledCurrentPrintJob. The scan path through a loader takes
     * two values per scan.
     */
    private final AtomicInteger jobCounter = new AtomicInteger(1);

    /**
     * Maps a job id to its device and its copied job. Print entries leave in cleanCurrentPrintJob
     * or when a waiting job is cancelled; scan and custom entries leave on their final status. The
     * terminate methods check the stored job type before acting.
     */
    private final Map<Integer, Pair<PrinterDevice, Job>> jobIdMap = new ConcurrentHashMap<>();

    /**
     * Devices with a running scan; membership follows PrinterDevice's equals and hashCode. The
     * set's add is atomic, so it both checks and marks a device as busy in one step.
     */
    private final Set<PrinterDevice> scanningDevices = Collections.synchronizedSet(new HashSet<>());

    /**
     * FIFO of job id and callback; the first entry is the job being printed and stays there until
     * cleanCurrentPrintJob removes it. The list is not thread-safe, so every access holds this
     * object's monitor.
     */
    private final LinkedList<Pair<Integer, PrintStatusChangedCallback>> printingJobQueue = new LinkedList<>();

    /**
     * Single thread that hands pipe write ends to clients. This must not run on the handler
     * thread, which is blocked reading the other end of the same pipe.
     */
    private final ExecutorService syncFileExecutor = Executors.newSingleThreadExecutor(
            new ExecutorThreadFactory(4));

    /**
     * Id of the head print job a caller asked to cancel, or -1. The handler checks it after the
     * file copy; each id is taken once from jobCounter, so a leftover value does not match a later
     * job.
     */
    private final AtomicInteger cancelledCurrentPrintJob = new AtomicInteger(-1);

    /**
     * Zero-length array used only as a monitor. It makes the handler's cancel check plus start one
     * step against terminatePrintDocument setting cancelledCurrentPrintJob.
     */
    private final byte[] printJobCancelLock = new byte[0];

    private final Object mGetDiscoveryManagerLock = new Object();

    /**
     * Created lazily by getPrinterDiscoveryManager; volatile so the double-checked creation
     * publishes a fully built object to other threads.
     */
    private volatile PrinterDiscoveryManager mPrinterDiscoveryManager;

    /**
     * True from the start of a discovery in getFoundDeviceInfoByUdId until stopDiscoveryAfterDelay
     * clears it; writes happen under mPrinterDiscoveryLock.
     */
    private volatile boolean isStartPrinterDiscovery;

    /**
     * udId to the callback waiting for that device. A second request for the same udId replaces
     * the first, and the whole map is cleared when discovery stops.
     */
    private final Map<String, DeviceInfoCallback> mInfoCallbackMap = new ConcurrentHashMap<>();

    private final Object mPrinterDiscoveryLock = new Object();

    /**
     * Bound to the looper of the constructing thread, so the object must be built on a thread that
     * has a Looper. Print jobs then start one at a time on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLE_START_PRINT_JOB) {
                final Pair<Integer, PrintStatusChangedCallback> current;
                // The head is read under the monitor but left in the queue, so startPrintDocument
                // sees a size above 1 and does not post a second start while this job runs.
                synchronized (PrinterServiceCore.this) {
                    Log.i(TAG, MODULE + "current queue=" + printingJobQueue);
                    if (printingJobQueue.isEmpty()) {
                        Log.i(TAG, MODULE + "doesn't have job");
                        return;
                    }

                    // 从队列中取出打印任务
                    current = printingJobQueue.getFirst();
                }
                if (current == null) {
                    Log.e(TAG, MODULE + "job id null");
                    return;
                }
                final int jobId = current.first;
                Log.i(TAG, MODULE + "startPrint id=" + jobId);
                Pair<PrinterDevice, Job> jobPair = jobIdMap.get(jobId);
                // A head with no map entry is cleaned anyway; otherwise it would stay at the head
                // and no later job would ever start.
                if (jobPair == null) {
                    Log.i(TAG, MODULE + "cant find job: " + jobId);
                    PrinterDfxReporter.reportPrintFail(PrinterDfxReporter.getFakeData(null),
                            600502, "on handling print job ", jobId);
                    cleanCurrentPrintJob(jobId, true);
                    return;
                }
                final PrintStatusChangedCallback callback = current.second;
                final PrinterDevice device = jobPair.first;
                final PrintJob job = (PrintJob) jobPair.second;
                ParcelFileDescriptor src;
                ParcelFileDescriptor sink;
                try {
                    // Index 0 is the read end kept here and index 1 is the write end given to the
                    // client.
                    ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createPipe();
                    src = descriptors[0];
                    sink = descriptors[1];
                } catch (IOException e) {
                    Log.e(TAG, MODULE + "create pipe fail");
                    PrinterDfxReporter.reportPrintFail(device, 600102, e.getMessage(), jobId);
                    cleanCurrentPrintJob(jobId, true);
                    return;
                }
                // Submitted before the blocking read below. The task closes this process's copy of
                // the write end after the callback, which the read loop needs to ever see end of
                // stream once the client closes its duplicate.
                syncFileExecutor.submit(new NotifyPrintSyncFileStatus(jobId, sink, callback, device));
                Log.i(TAG, MODULE + "start sync printer file");
                // One file per job id, for example job 7 is written to printjob7.pdf.
                File newFile = new File(tmpPrintFileDir, "printjob" + jobId + ".pdf");
                long sz = 0;
                try (FileInputStream fileInputStream = new FileInputStream(src.getFileDescriptor());
                     FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                    byte[] buffer = new byte[8092];
                    int rsz;
                    // Copies until read returns -1, which happens only after every write end is
                    // closed; sz counts the bytes for the logs.
                    while ((rsz = fileInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, rsz);
                        sz += rsz;
                    }
                    Log.i(TAG, MODULE + "sync printer file size: " + sz);
                } catch (IOException e) {
                    Log.i(TAG, MODULE + "sync printer failed, had sync size: " + sz + " exception: " + e.getMessage());
                    e.printStackTrace();
                    PrinterDfxReporter.reportPrintFail(device, 600105, e.getMessage(), jobId);
                    PrintStatus status = new PrintStatus();
                    status.setReasonStr("sync printer file failed");
                    status.setStatus(PrintStatus.STATUS_FAILED);
                    try {
                        callback.onPrintStatusChanged(status);
                    } catch (RemoteException re) {
                        Log.e(TAG, MODULE + "remote callback fail");
                    }
                    cleanCurrentPrintJob(jobId, true);
                    return;
                }
                Log.i(TAG, MODULE + "finish sync printer file");
                // Sets both a file Uri and a content Uri. The content Uri comes from FileProvider
                // with the package name plus ".protocolshelf.provider" as authority, so that
                // provider must cover this cache directory.
                job.setPrintFileUri(Uri.fromFile(newFile));
                job.setPrintFileContentUri(FileProvider.getUriForFile(context,
                        context.getPackageName() + ".protocolshelf.provider", newFile));
                // Holding the cancel lock across the check and the start means a cancel either
                // lands before the check and is handled here, or waits until the start call
                // returns, so its stop request reaches a job that has been started.
                synchronized (printJobCancelLock) {
                    if (cancelledCurrentPrintJob.get() == jobId) {
                        // 如果在同步的过程中已经被cancel了就直接将任务取消
                        Log.i(TAG, MODULE + "current job cancelled");
                        PrintStatus status = new PrintStatus();
                        status.setJobId(jobId);
                        status.setStatus(PrintStatus.STATUS_CANCELED);
                        try {
                            callback.onPrintStatusChanged(status);
                        } catch (RemoteException re) {
                            re.printStackTrace();
                        }
                        PrinterDfxReporter.reportPrintResult(device, status);
                        cleanCurrentPrintJob(jobId, true);
                        return;
                    }
                    int ret;
                    // Devices of type mopria_device print through MopriaPrinterDeviceManager; any
                    // other type goes through a loader found from its product id.
                    if ("mopria_device".equals(device.getDeviceType())) {
                        MopriaPrinterDeviceManager instance = MopriaPrinterDeviceManager.getInstance(context);
                        Log.i(TAG, MODULE + "start print mopria");
                        // Each status update is stamped with the job id and forwarded. CANCELED,
                        // FAILED and FINISHED are final: they are reported and clean the head,
                        // which also starts the next queued job.
                        ret = instance.startPrintDocument(device, job, status -> {
                            Log.i(TAG, MODULE + "status update: " + status.getStatus());
                            status.setJobId(jobId);
                            try {
                                callback.onPrintStatusChanged(status);
                            } catch (RemoteException re) {
                                re.printStackTrace();
                            }
                            if (status.getStatus() == PrintStatus.STATUS_CANCELED
                                    || status.getStatus() == PrintStatus.STATUS_FAILED
                                    || status.getStatus() == PrintStatus.STATUS_FINISHED) {
                                PrinterDfxReporter.reportPrintResult(device, status);
                                cleanCurrentPrintJob(jobId, true);
                            }
                        });
                    } else {
                        // 获取当前设备的打印能力加载器
                        PrinterDeviceManagerLoader loader =
                            PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(context, device.getPrdId(), null);

                        Log.i(TAG, MODULE + "start print sdk");
                        // No loader for this product id ends the job with FAILED and reason -5,
                        // and cleans the head so the queue moves on.
                        if (loader == null) {
                            // 取不到打印能力加载器
                            PrintStatus status = new PrintStatus();
                            status.setStatus(PrintStatus.STATUS_FAILED);
                            status.setReason(-5);
                            try {
                                callback.onPrintStatusChanged(status);
                            } catch (RemoteException re) {
                                re.printStackTrace();
                            }
                            PrinterDfxReporter.reportPrintFail(device, 600109, null, jobId);
                            cleanCurrentPrintJob(jobId, true);
                            return;
                        }
                        ret = loader.startPrintDocument(device, job, status -> {
                            Log.i(TAG, MODULE + "status update: " + status.getStatus());
                            status.setJobId(jobId);
                            try {
                                callback.onPrintStatusChanged(status);
                            } catch (RemoteException re) {
                                re.printStackTrace();
                            }
                            if (status.getStatus() == PrintStatus.STATUS_CANCELED
                                    || status.getStatus() == PrintStatus.STATUS_FAILED
                                    || status.getStatus() == PrintStatus.STATUS_FINISHED) {
                                // On this path a failed status gets an extra error code before it
                                // is reported.
                                if (status.getStatus() == PrintStatus.STATUS_FAILED) {
                                    status.setDfxErrorCode(600111);
                                }
                                PrinterDfxReporter.reportPrintResult(device, status);
                                cleanCurrentPrintJob(jobId, true);
                            }
                        });
                    }
                    // A negative return means the start was refused at once, so the client gets
                    // FAILED with that return as reason. A zero or positive return leaves the job
                    // at the head until a final status arrives.
                    if (ret < 0) {
                        Log.e(TAG, MODULE + "get error when call start print, jobid=" + jobId + " ret=" + ret);
                        PrintStatus status = new PrintStatus();
                        status.setJobId(jobId);
                        status.setStatus(PrintStatus.STATUS_FAILED);
                        status.setReason(ret);
                        try {
                            callback.onPrintStatusChanged(status);
                        } catch (RemoteException re) {
                            re.printStackTrace();
                        }
                        cleanCurrentPrintJob(jobId, true);
                    }
                }
            }
        }
    };

    /**
     * Creates the cache directory for print files on first use; the handler field is set up before
     * this body runs, so it is bound to the calling thread's looper.
     */
    public PrinterServiceCore(@NonNull Context context) {
        this.context = context;
        this.tmpPrintFileDir = new File(context.getCacheDir(), "protocolshelf/printtmpfile");
        if (!tmpPrintFileDir.exists()) {
            tmpPrintFileDir.mkdirs();
        }
    }

    /**
     * 等待超时后停止发现
     *
     * @param printerServiceCore printerServiceCore
     */
    public static void waitAndStopDiscovery(PrinterServiceCore printerServiceCore) {
        // Blocks the calling thread for the whole timeout; doPrinterDiscovery calls it on a new
        // thread for that reason.
        printerServiceCore.stopDiscoveryAfterDelay();
    }

    public static void notifyDeviceStatus(String mNodeId, DeviceStatusChangedCallback callback, DeviceStatus status) {
        // Static entry point used by the status lambda in getStatus.
        sendDeviceStatus(mNodeId, callback, status);
    }

    public static void notifyCustomJobs(CustomJobCallback callback, String mNodeId) {
        sendCustomJobs(callback, mNodeId);
    }

    @NonNull
    public static Thread newSyncFileThread(@NonNull Runnable runnable) {
        // Builds a plain named thread and does not start it.
        return createSyncFileThread(runnable);
    }

    /**
     * Acts only when id is the queue head, so a second call for the same id only logs. Example:
     * with queue [5, 6, 7], clean(6) does nothing; clean(5) removes 5 from the queue and map,
     * tells 6 it is at place 0 and 7 at place 1, deletes the cache files and posts the start for
     * 6.
     */
    private synchronized void cleanCurrentPrintJob(int id, boolean goOnQueueJob) {
        Log.i(TAG, MODULE + "cleanCurrentPrintJob, id=" + id + " startNextJob=" + goOnQueueJob);
        if (!printingJobQueue.isEmpty() && printingJobQueue.getFirst().first == id) {
            jobIdMap.remove(id);
            printingJobQueue.removeFirst();
            updatePrintJobQueueStatus();

            // Deletes every file in the directory, not just this job's file.
            File[] fs = tmpPrintFileDir.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    // 尝试删除缓存文件
                    f.delete();
                }
            }
            // Every call shown passes true, so ending one job posts a start whenever another job
            // is queued; with an empty queue the next job added posts its own start.
            if (goOnQueueJob && !printingJobQueue.isEmpty()) {
                handler.sendEmptyMessage(HANDLE_START_PRINT_JOB);
            }
        } else {
            Log.w(TAG, "current job already cleaned");
        }
    }

    /**
     * Called with mPrinterDiscoveryLock held from getFoundDeviceInfoByUdId. A device found during
     * the run is delivered to the callback registered under its id hash; the callback stays
     * registered, so it can fire again until the stop clears the map.
     */
    private void doPrinterDiscovery() {
        SubscribeInfo discoverRequest = new SubscribeInfo.Builder().setSubscribeId(SUBSCRIBE_ID).build();
        getPrinterDiscoveryManager().startDiscovery(DIS_MODULE, discoverRequest, new InnerDiscoveryCallback() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                // The discovered device's id hash is matched against the udId keys stored by
                // getFoundDeviceInfoByUdId.
                if (mInfoCallbackMap.containsKey(deviceInfo.getDevIdHash())) {
                    Log.i(TAG, MODULE + "found match device, udId: "
                            + CommonUtils.toSecureStringDeviceID(deviceInfo.getDevIdHash()));
                    DeviceInfoCallback deviceInfoCallback = mInfoCallbackMap.get(deviceInfo.getDevIdHash());
                    if (deviceInfoCallback != null) {
                        try {
                            deviceInfoCallback.onDeviceInfoGot(deviceInfo);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onDiscoverFailed(int subscribeId, String failReason) {
                Log.i(TAG, MODULE + "start discover fail");
            }

            @Override
            public void onDiscoverySuccess(int subscribeId) {
                Log.i(TAG, MODULE + "start discover success");
            }
        });

        // A plain thread sleeps out the timeout and then stops this discovery.
        new Thread(() -> waitAndStopDiscovery(this)).start();
    }

    /**
     * Double-checked creation: the unlocked check skips the lock once the manager exists, and the
     * locked check keeps two threads from each creating one.
     */
    private PrinterDiscoveryManager getPrinterDiscoveryManager() {
        if (mPrinterDiscoveryManager == null) {
            synchronized (mGetDiscoveryManagerLock) {
                if (mPrinterDiscoveryManager == null) {
                    mPrinterDiscoveryManager = new PrinterDiscoveryManager(context);
                }
            }
        }
        return mPrinterDiscoveryManager;
    }

    private void stopDiscoveryAfterDelay() {
        try {
            // An interrupt only ends the wait early; the stop below still runs.
            Thread.sleep(TIMEOUT_FOR_STOP_DISCOVER_MS);
        } catch (InterruptedException e) {
            Log.e(TAG, MODULE + "sleep interrupted exception");
        }
        // Stopping, clearing callbacks and resetting the flag under the same lock as the start
        // lets the next cache miss start a fresh discovery.
        synchronized (mPrinterDiscoveryLock) {
            Log.i(TAG, MODULE + "time to stop discover");
            getPrinterDiscoveryManager().stopDiscovery(DIS_MODULE, SUBSCRIBE_ID);
            mInfoCallbackMap.clear();
            isStartPrinterDiscovery = false;
        }
    }

    /**
     * Passes only the node id to the callback; a remote failure is printed and dropped.
     */
    private static void sendCustomJobs(CustomJobCallback callback, String mNodeId) {
        try {
            callback.customJobGet(mNodeId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static void sendDeviceStatus(String deviceID, DeviceStatusChangedCallback callback, DeviceStatus status) {
        // Stamps the node id on the status before forwarding so the client can tell which device
        // it belongs to.
        status.setNodeId(deviceID);
        try {
            callback.onDeviceStatusChanged(status);
        } catch (RemoteException e) {
            Log.e(TAG, MODULE + "get remote exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static Thread createSyncFileThread(@NonNull Runnable runnable) {
        return new Thread(runnable, "nearbyPrintSyncFile");
    }

    /**
     * Called after the head is removed. Sends WAITING with the queue position to each job that has
     * a callback, so the new head gets place 0. The index also advances for jobs without a
     * callback, so places match real positions.
     */
    private void updatePrintJobQueueStatus() {
        Log.i(TAG, MODULE + "call updatePrintJobQueueStatus");
        int index = 0;
        for (Pair<Integer, PrintStatusChangedCallback> job : printingJobQueue) {
            if (job.second != null) {
                PrintStatus status = new PrintStatus();
                status.setJobId(job.first);
                status.setStatus(PrintStatus.STATUS_WAITING);
                status.setQueuePlace(index);
                try {
                    job.second.onPrintStatusChanged(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
    }

    @Override
    public int disconnectDevice(String deviceId) throws RemoteException {
        Log.i(TAG, MODULE + "call disconnectDevice");
        // Node ids are resolved through DeviceIdInterface, whose ext object must hold the
        // PrinterDevice; every entry point below repeats this check.
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(deviceId);
        if (deviceInfo == null) {
            Log.e(TAG, MODULE + "disconnectDevice: deviceInfo is null");
            return -3;
        }
        Object obj = deviceInfo.getExtObj();
        if (!(obj instanceof PrinterDevice)) {
            Log.e(TAG, MODULE + "disconnectDevice: obj type invalid");
            return -3;
        }
        PrinterDevice device = (PrinterDevice) obj;
        if ("mopria_device".equals(device.getDeviceType())) {
            Log.e(TAG, MODULE + "disconnectDevice: deivce type invalid");
            return -3;
        }
        // This method looks up the loader by the device info's product id, while the other entry
        // points use the PrinterDevice's product id.
        PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(
            context, deviceInfo.getProductId(), null);
        if (loader == null) {
            Log.e(TAG, MODULE + "disconnectDevice: load failed");
            return -1;
        }
        loader.disconnectDevice(device);
        return 0;
    }

    @Override
    public int getCustomJobs(String nodeId, CustomJobCallback callback) {
        Log.i(TAG, MODULE + "call getCustomJobs");
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            Log.e(TAG, MODULE + "getCustomJobs: deviceInfo is null");
            return -3;
        }
        Object obj = deviceInfo.getExtObj();
        if (!(obj instanceof PrinterDevice)) {
            Log.e(TAG, MODULE + "getCustomJobs: obj type invalid");
            return -3;
        }
        PrinterDevice device = (PrinterDevice) obj;
        if ("mopria_device".equals(device.getDeviceType())) {
            return -3;
        }
        PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(
            context, device.getPrdId(), null);
        if (loader == null) {
            return -3;
        }
        return loader.getCustomJobs(device, new LoadedPrinterListConsumer(1, callback));
    }

    @Override
    public PrinterDeviceInfo getDeviceInfoByNodeId(String nodeId) {
        Log.i(TAG, MODULE + "get device info for device " + CommonUtils.toSecureStringDeviceID(nodeId));
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            Log.e(TAG, MODULE + "getDeviceInfoByNodeId: deviceInfo is null");
            return null;
        }
        Object obj = deviceInfo.getExtObj();
        if (!(obj instanceof PrinterDevice)) {
            Log.e(TAG, MODULE + "getDeviceInfoByNodeId: obj type invalid");
            return null;
        }
        PrinterDevice device = (PrinterDevice) obj;
        // 组装PrinterDeviceInfo
        PrinterDeviceInfo deviceInfoRet = new PrinterDeviceInfo();
        Log.i(TAG, MODULE + "get info for device " + CommonUtils.toSecureStringDeviceID(device.getDeviceId()));
        deviceInfoRet.setDeviceName(device.getDeviceName());
        deviceInfoRet.setNodeId(nodeId);
        deviceInfoRet.setProductId(device.getPrdId());
        deviceInfoRet.setUuid(device.getUuid());
        deviceInfoRet.setSn(device.getSn());
        deviceInfoRet.setPrintCapabilitiesInfo(device.getPrintCapabilitiesInfo());
        deviceInfoRet.setScanCapabilitiesInfo(device.getScanCapabilitiesInfo());
        deviceInfoRet.setCustomInfo(device.getCustomInfo());
        Map<String, String> addressInfo = device.getAddress();
        // Ip and mac come from the "ip" and "mac" keys; a missing map or key leaves those fields
        // unset.
        if (addressInfo != null) {
            deviceInfoRet.setIp(addressInfo.get("ip"));
            deviceInfoRet.setMac(addressInfo.get("mac"));
        }
        Log.i(TAG, MODULE + " device info=" + deviceInfoRet);
        return deviceInfoRet;
    }

    @Override
    public int getFoundDeviceInfoByUdId(String udId, DeviceInfoCallback deviceInfoCallbackOrigin) {
        if (TextUtils.isEmpty(udId) || deviceInfoCallbackOrigin == null) {
            Log.i(TAG, MODULE + "getFoundDeviceInfoByUdId: params invalid");
            return -3;
        }
        Log.i(TAG, MODULE + "getFoundDeviceInfoByUdId: udId=" + CommonUtils.toSecureStringDeviceID(udId));
        DeviceInfo foundDeviceInfo = DiscoveredDeviceStorage.getInstance().get(udId);
        if (foundDeviceInfo == null) {
            // Registered before the flag checks, so a discovery already running can still deliver
            // to this callback.
            mInfoCallbackMap.put(udId, deviceInfoCallbackOrigin);
            // Unlocked check is the fast path; the locked check below keeps two callers from both
            // starting discovery.
            if (isStartPrinterDiscovery) {
                return 0;
            }
            synchronized (mPrinterDiscoveryLock) {
                if (isStartPrinterDiscovery) {
                    return 0;
                }
                Log.i(TAG, MODULE + "no cache, start discover");
                doPrinterDiscovery();
                isStartPrinterDiscovery = true;
            }
        } else {
            try {
                deviceInfoCallbackOrigin.onDeviceInfoGot(foundDeviceInfo);
            } catch (RemoteException e) {
                Log.e(TAG, MODULE + "getFoundDeviceInfoByUdId remote exception");
            }
        }
        return 0;
    }

    @Override
    public int getStatus(String nodeId, DeviceStatusChangedCallback callback) throws RemoteException {
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            Log.e(TAG, MODULE + "getStatus: deviceInfo is null");
            return -3;
        }
        Object obj = deviceInfo.getExtObj();
        if (!(obj instanceof PrinterDevice)) {
            Log.e(TAG, MODULE + "getStatus: obj type invalid");
            return -3;
        }
        PrinterDevice device = (PrinterDevice) obj;
        if ("mopria_device".equals(device.getDeviceType())) {
            return MopriaPrinterDeviceManager.getInstance(context).getStatus(device,
                    status -> notifyDeviceStatus(nodeId, callback, status));
        }
        PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(
                context, device.getPrdId(), null);
        if (loader == null) {
            return -5;
        }
        return loader.getStatus(device, deviceStatus -> {
            deviceStatus.setNodeId(nodeId);
            try {
                Log.i(TAG, "getStatus = " + deviceStatus);
                callback.onDeviceStatusChanged(deviceStatus);
            } catch (RemoteException e) {
                Log.e(TAG, MODULE + "get remote exception: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    public void onDestroy() {
        // Stops discovery only if a manager was ever created; queued print jobs are not touched.
        Log.i(TAG, MODULE + "onDestroy");
        if (mPrinterDiscoveryManager != null) {
            mPrinterDiscoveryManager.stopDiscovery(DIS_MODULE, SUBSCRIBE_ID);
            mPrinterDiscoveryManager.onDestroy();
        }
    }

    @Override
    public boolean onTransact(int code, @NonNull Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Forwards every transaction unchanged to the generated stub.
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public int startCustomJob(String mNodeId, CustomJob customJob, CustomStatusChangedCallback customStatusCallback) {
        Log.i(TAG, MODULE + "call startCustomJob");
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(mNodeId);
        if (deviceInfo == null) {
            Log.e(TAG, MODULE + "startCustomJob: deviceInfo is null");
            return -3;
        }
        Object obj = deviceInfo.getExtObj();
        if (!(obj instanceof PrinterDevice)) {
            Log.e(TAG, MODULE + "startCustomJob: obj type invalid");
            return -3;
        }
        PrinterDevice device = (PrinterDevice) obj;
        if ("mopria_device".equals(device.getDeviceType())) {
            return -3;
        }
        PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(
            context, device.getPrdId(), null);

        if (loader == null) {
            return -3;
        }
        final int id = jobCounter.getAndIncrement();
        int ret = loader.startCustomJob(device, customJob, status -> {
            status.setJobId(id);
            // A finished status drops the job from the map, after which terminateCustomJob returns
            // -3 for it.
            if (status.isFinished()) {
                jobIdMap.remove(id);
            }
            try {
                customStatusCallback.onCustomStatusChanged(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
        Log.i(TAG, MODULE + "startCustomJob result=" + ret);
        if (ret != 0) {
            return ret;
        }
        // Registered only after the loader accepted the job, under a copy carrying the new id.
        jobIdMap.put(id, new Pair<>(device, customJob.copy(id)));
        return id;
    }

    @Override
    public int startPrintDocument(String nodeId, PrintJob printJob, PrintStatusChangedCallback callback) {
        Log.i(TAG, MODULE + "call startPrintDocument");
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            Log.e(TAG, MODULE + "startPrintDocument: deviceInfo is null");
            PrinterDfxReporter.reportPrintFail(PrinterDfxReporter.getFakeData(nodeId),
                    600501, null, -1);
            return -3;
        }
        Object obj = deviceInfo.getExtObj();
        if (!(obj instanceof PrinterDevice)) {
            Log.e(TAG, MODULE + "startPrintDocument: obj type invalid");
            return -3;
        }
        PrinterDevice device = (PrinterDevice) obj;
        final int newJobId = jobCounter.getAndIncrement();
        Log.i(TAG, MODULE + "job id=" + printJob.copy(newJobId).getJobId()
                + "; media size=" + printJob.getMediaSize());
        BigDataReporter.ReportMapBuilder mapBuilder = new BigDataReporter.ReportMapBuilder();
        // The report job id joins the process id and job id, for example "1234_7".
        mapBuilder.setStage("print")
                .setHonorPrdId(deviceInfo.getProductId())
                .setAndHideUdid(deviceInfo.getDeviceUdid())
                .setJobId(android.os.Process.myPid() + "_" + newJobId)
                .setModule("p_shelf");
        BigDataReporter.reportEntrance(context, mapBuilder.build());
        // The map entry is written before the queue entry, so the handler always finds the job
        // once it sees its id.
        jobIdMap.put(newJobId, new Pair<>(device, printJob.copy(newJobId)));
        synchronized (this) {
            printingJobQueue.addLast(new Pair<>(newJobId, callback));
            // Only the job that makes the queue non-empty posts a start. Example: empty queue, job
            // 3 is added and posts; job 4 makes the size 2 and does not; when 3 ends,
            // cleanCurrentPrintJob posts the start for 4.
            if (printingJobQueue.size() == 1) {
                Log.i(TAG, MODULE + "send start print msg");
                handler.sendEmptyMessage(HANDLE_START_PRINT_JOB);
            }
        }
        return newJobId;
    }

    @Override
    public int startScanDocument(String nodeId, ScanJob scanJob, ScanStatusChangedCallback callback) {
        Log.i(TAG, MODULE + "call startScanDocument");
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            Log.e(TAG, MODULE + "startScanDocument: deviceInfo is null");
            PrinterDfxReporter.reportScanFail(PrinterDfxReporter.getFakeData(nodeId),
                    600501, null);
            return -3;
        }
        Object obj = deviceInfo.getExtObj();
        if (!(obj instanceof PrinterDevice)) {
            Log.e(TAG, MODULE + "startScanDocument: obj type invalid");
            return -3;
        }
        PrinterDevice device = (PrinterDevice) obj;
        BigDataReporter.ReportMapBuilder mapBuilder = new BigDataReporter.ReportMapBuilder();
        mapBuilder.setStage("scan")
                .setHonorPrdId(deviceInfo.getProductId())
                .setAndHideUdid(deviceInfo.getDeviceUdid())
                .setModule("p_shelf");
        BigDataReporter.reportEntrance(context, mapBuilder.build());
        // Every later exit that does not start a scan removes the device again, so a failed start
        // does not leave it marked as busy.
        if (!scanningDevices.add(device)) {
            Log.e(TAG, MODULE + "startScanDocument: device is busy");
            PrinterDfxReporter.reportScanFail(device, 600301, null);
            return -13;
        }
        final int newJobId = jobCounter.getAndIncrement();
        final ScanJob newJob = scanJob.copy(newJobId);
        int resultJobId = newJobId;
        if ("mopria_device".equals(device.getDeviceType())) {
            MopriaPrinterDeviceManager instance = MopriaPrinterDeviceManager.getInstance(context);
            int ret = instance.startScanDocument(device, newJob, status -> {
                status.setJobId(newJobId);
                // On this path FINISHED, CANCELLED and FAILED are all final: the device is freed,
                // the job is dropped and the result is reported before the client is told.
                if (status.getStatus() == ScanStatus.STATUS_FINISHED
                        || status.getStatus() == ScanStatus.STATUS_CANCELLED
                        || status.getStatus() == ScanStatus.STATUS_FAILED) {
                    scanningDevices.remove(device);
                    jobIdMap.remove(newJobId);
                    PrinterDfxReporter.reportScanResult(device, status);
                }
                try {
                    callback.onScanStatusChanged(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
            if (ret != 0) {
                scanningDevices.remove(device);
                return ret;
            }
        } else {
            PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader
                    .Creator.createLoaderFromPrdID(context, device.getPrdId(), null);
            if (loader == null) {
                scanningDevices.remove(device);
                PrinterDfxReporter.reportScanFail(device, 600308, null);
                return -3;
            }
            // the SDK path reports and registers the scan under a freshly taken id
            final int sdkJobId = jobCounter.getAndIncrement();
            int status = loader.startScanDocument(device, newJob, scanStatus -> {
                scanStatus.setJobId(sdkJobId);
                // On this path FINISHED and CANCELLED are reported as results, FAILED is reported
                // as a failure with its reason string, and both free the device and drop the job.
                if (scanStatus.getStatus() == ScanStatus.STATUS_FINISHED
                        || scanStatus.getStatus() == ScanStatus.STATUS_CANCELLED) {
                    scanningDevices.remove(device);
                    jobIdMap.remove(sdkJobId);
                    PrinterDfxReporter.reportScanResult(device, scanStatus);
                } else if (scanStatus.getStatus() == ScanStatus.STATUS_FAILED) {
                    scanningDevices.remove(device);
                    jobIdMap.remove(sdkJobId);
                    PrinterDfxReporter.reportScanFail(device, 600310, scanStatus.getReasonStr());
                } else {
                    Log.i(TAG, "scan status is: " + scanStatus.getStatus());
                }

                try {
                    callback.onScanStatusChanged(scanStatus);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
            if (status != 0) {
                scanningDevices.remove(device);
                return status;
            }
            resultJobId = sdkJobId;
        }
        // The device was marked busy by the check above and the job is registered only after a
        // start returned 0; an ending status removes both.
        jobIdMap.put(resultJobId, new Pair<>(device, newJob));
        return resultJobId;
    }

    @Override
    public int terminateCustomJob(int jobId) {
        Log.i(TAG, MODULE + "call terminateCustomJob");
        Pair<PrinterDevice, Job> jobPair = jobIdMap.get(jobId);
        if (jobPair == null || jobPair.second.getJobType() != Job.JOB_CUSTOM) {
            Log.e(TAG, MODULE + "terminateCustomJob: job not found or job type wrong");
            return -3;
        }
        if ("mopria_device".equals(jobPair.first.getDeviceType())) {
            return -3;
        }
        PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(
            context, jobPair.first.getPrdId(), null);
        if (loader == null) {
            return -3;
        }
        loader.stopCustomJob((CustomJob) jobPair.second);
        return 0;
    }

    @Override
    public int terminatePrintDocument(int jobId) {
        Log.i(TAG, MODULE + "call terminatePrintDocument, id=" + jobId);
        Pair<PrinterDevice, Job> jobPair = jobIdMap.get(jobId);
        if (jobPair == null || jobPair.second.getJobType() != Job.JOB_PRINT) {
            Log.i(TAG, MODULE + "call terminatePrintDocument jobPair=" + jobPair);
            PrinterDfxReporter.reportCancelPrintFail(PrinterDfxReporter.getFakeData(null),
                    600502, "terminatePrintDocument jobPair=" + jobPair, jobId);
            return -3;
        }
        BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder();
        builder.setStage("cancel_print")
                .setHonorPrdId(jobPair.first.getPrdId())
                .setAndHideUdid(jobPair.first.getDeviceId())
                .setJobId(android.os.Process.myPid() + "_" + jobId)
                .setModule("p_shelf");
        BigDataReporter.reportEntrance(context, builder.build());
        boolean afterCurrentJob = false;
        // The cancel lock is taken before the queue lock, the same order the handler uses.
        synchronized (printJobCancelLock) {
            synchronized (this) {
                ListIterator<Pair<Integer, PrintStatusChangedCallback>> iter = printingJobQueue.listIterator();
                while (iter.hasNext()) {
                    Pair<Integer, PrintStatusChangedCallback> current = iter.next();
                    if (afterCurrentJob) {
                        // 更新任务头以后各任务的排队情况
                        PrintStatus status = new PrintStatus();
                        status.setJobId(current.first);
                        status.setStatus(PrintStatus.STATUS_WAITING);
                        // After next, previousIndex is the current entry's position in the list as
                        // it is now. Example: queue [5, 6, 7] and cancel 6; 6 is removed, then 7
                        // is read with previousIndex 1 and told it waits at place 1.
                        status.setQueuePlace(iter.previousIndex());
                        try {
                            current.second.onPrintStatusChanged(status);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else if (current.first == jobId) {
                        // Index 0 is the job being printed. The flag covers the case where the
                        // handler is still copying its file, and the stop request covers a job
                        // already sent to the device.
                        if (iter.previousIndex() == 0) {
                            synchronized (printJobCancelLock) {
                                Log.i(TAG, MODULE + "stop printing job, id=" + jobId);
                                // cancel this job
                                cancelledCurrentPrintJob.set(jobId);
                                if ("mopria_device".equals(jobPair.first.getDeviceType())) {
                                    return MopriaPrinterDeviceManager.getInstance(context).stopPrintDocument(
                                        jobPair.first, (PrintJob) jobPair.second);
                                }
                                PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader
                                        .Creator.createLoaderFromPrdID(context, jobPair.first.getPrdId(), null);
                                if (loader == null) {
                                    PrinterDfxReporter.reportCancelPrintFail(jobPair.first,
                                            600202, null, jobId);
                                    return -5;
                                }
                                return loader.stopPrintDocument(jobPair.first, (PrintJob) jobPair.second);
                            }
                        } else {
                            Log.i(TAG, MODULE + "stop waiting job");
                            PrintStatus status = new PrintStatus();
                            status.setJobId(current.first);
                            status.setStatus(PrintStatus.STATUS_CANCELED);
                            // remove this job
                            iter.remove();
                            jobIdMap.remove(jobId);
                            try {
                                current.second.onPrintStatusChanged(status);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            PrinterDfxReporter.reportPrintResult(jobPair.first, status);

                            afterCurrentJob = true;
                        }
                    }
                }
                Log.i(TAG, "print queue after cac" + printingJobQueue);
            }
        }
        return 0;
    }

    @Override
    public int terminateScanDocument(int jobId) {
        Log.i(TAG, MODULE + "call terminateScanDocument");
        Pair<PrinterDevice, Job> jobPair = jobIdMap.get(jobId);
        if (jobPair == null || jobPair.second.getJobType() != Job.JOB_SCAN) {
            Log.e(TAG, MODULE + "terminateScanDocument: job cant find or job type wrong");
            PrinterDfxReporter.reportCancelScanFail(PrinterDfxReporter.getFakeData(null),
                    600502, "terminateScanDocument: jobPair=" + jobPair);
            return -3;
        }
        BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder();
        builder.setStage("cancel_scan")
                .setHonorPrdId(jobPair.first.getPrdId())
                .setAndHideUdid(jobPair.first.getDeviceId())
                .setModule("p_shelf");
        BigDataReporter.reportEntrance(context, builder.build());
        if ("mopria_device".equals(jobPair.first.getDeviceType())) {
            // The result of the stop call is not used; this path always returns 0.
            MopriaPrinterDeviceManager.getInstance(context).stopScanDocument(jobPair.first, (ScanJob) jobPair.second);
        } else {
            PrinterDeviceManagerLoader loader = PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(
                context, jobPair.first.getPrdId(), null);
            if (loader == null) {
                return -3;
            }
            loader.stopScanDocument(jobPair.first, (ScanJob) jobPair.second);
        }
        return 0;
    }

    /**
     * hands the write end of the print file pipe to the client
     *
     */
    private class NotifyPrintSyncFileStatus implements Runnable {
        private final int jobId;

        private final ParcelFileDescriptor sink;

        private final PrintStatusChangedCallback callback;

        private final PrinterDevice mDevice;

        public NotifyPrintSyncFileStatus(int jobId, ParcelFileDescriptor sink,
                                         PrintStatusChangedCallback callback, PrinterDevice device) {
            this.jobId = jobId;
            this.sink = sink;
            this.callback = callback;
            this.mDevice = device;
        }

        @Override
        public void run() {
            Log.i(TAG, MODULE + "transmit write pipe");
            PrintStatus status = new PrintStatus();
            status.setStatus(PrintStatus.STATUS_SYNC_PRINT_CONTENT);
            status.setJobId(jobId);
            // The client gets its own duplicate of the descriptor through the binder call; this
            // copy is closed below in every case.
            status.setFileDescriptor(sink);
            try {
                callback.onPrintStatusChanged(status);
            } catch (RemoteException e) {
                e.printStackTrace();
                // When the callback fails, the client never gets the pipe; closing the only write
                // end here lets the handler's copy loop end instead of blocking.
                PrinterDfxReporter.reportPrintFail(mDevice, 600104, e.getMessage(), jobId);
                try {
                    sink.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                return;
            }
            try {
                // Closing this copy leaves the client's duplicate as the only writer, so the
                // handler's copy ends when the client closes it.
                sink.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
