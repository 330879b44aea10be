/*
 * Client side of a bound Android printer service. bindService binds to a service class in the
 * package that NearbyBindUtils reports, and the ServiceConnection stores the IPrinterService proxy
 * that the query and job methods read. Each of those methods copies the proxy to a local, returns
 * -9 if it is null or -10 if the binder call throws RemoteException, and wraps the caller's
 * Consumer in an AIDL callback stub so results can arrive later. Status callbacks registered per
 * device are kept in a concurrent map, and a single-thread executor runs a task that calls
 * getStatus for each of them every five seconds until the map is empty.
 */
package com.hihonor.hwddmp.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.printer.callback.CustomJobCallback;
import com.hihonor.hwddmp.printer.callback.CustomStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.DeviceInfoCallback;
import com.hihonor.hwddmp.printer.callback.DeviceStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.PrintStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.ScanStatusChangedCallback;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.job.CustomJob;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.CustomStatus;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NearbyBindUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import unnamed.CommonHelpers;
import unnamed.ExecutorThreadFactory;

public class PrinterManager {
    private static final String TAG = "PrinterManager";
    private final Context context;
    /**
     * Set and cleared by the ServiceConnection callbacks and cleared by unbindService. Callers
     * copy it to a local before the null check, so a clear on another thread cannot make the value
     * null between the check and the call.
     */
    private IPrinterService printerService;
    private ServiceConnection serviceConnection;
    /**
     * Read and written only under this object's lock. It is true only when context.bindService
     * accepted the request, which says nothing about whether the proxy has arrived yet.
     */
    private boolean isBound = false;
    /**
     * Maps a device ID to its status callbacks. The sets are concurrent key sets so the polling
     * task can iterate them while callers add or remove. A device's entry is removed as soon as
     * its set becomes empty.
     */
    private final Map<String, Set<Consumer<DeviceStatus>>> statusListeners = new ConcurrentHashMap<>();
    /**
     * A single thread means at most one polling task runs at a time, and a task submitted while
     * another runs waits in the queue.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
        new ExecutorThreadFactory(3));
    /**
     * Written under this object's lock in registerStatusCallback and at the end of a polling
     * round. It keeps a second polling task from being submitted while one is queued or running.
     */
    private boolean listenerThreadRunning = false;
    private final ServiceConnectionCallback serviceConnectionCallback;

    public PrinterManager(@NonNull Context context, ServiceConnectionCallback serviceConnectionCallback) {
        // Keeps the application context so that binding and unbinding go through the same
        // long-lived context, whatever context the caller passed.
        this.context = context.getApplicationContext();
        this.serviceConnectionCallback = serviceConnectionCallback;
    }

    private static Thread newStatusListenerThread(Runnable r) {
        return new Thread(r, "PrinterDeviceStatusListenerThread");
    }

    private IPrinterService getPrinterService() {
        return this.printerService;
    }

    /**
     * 服务连接回调
     *
     */
    public interface ServiceConnectionCallback {
        /**
         * Called after the proxy has been stored, so service methods called from here do not get
         * -9.
         */
        void onServiceConnected();

        /**
         * Called after the proxy has been cleared, so calls made from here return -9 until the
         * service connects again.
         */
        void onServiceDisconnected();
    }

    /**
     * 获取状态监听线程
     *
     * @param r 线程执行体
     * @return 状态监听线程
     */
    public static Thread createStatusListenerThread(Runnable r) {
        return newStatusListenerThread(r);
    }

    /**
     * 绑定PrinterService
     *
     * @return true: 绑定成功; false: 已绑定或绑定失败
     */
    public boolean bindService() {
        // The lock makes the isBound check and the bind a single step, so two concurrent callers
        // cannot both bind.
        synchronized (this) {
            if (!isBound) {
                Intent intent = new Intent();
                intent.setPackage(NearbyBindUtils.getPackageName(context));
                // An explicit intent that names the service class inside the resolved package.
                intent.setClassName(NearbyBindUtils.getPackageName(context), "com.hihonor.hwddmp.printer.PrinterService");
                ServiceConnection serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        // asInterface turns the raw binder into an IPrinterService that every
                        // later call goes through.
                        PrinterManager.this.printerService = IPrinterService.Stub.asInterface(iBinder);
                        LogUtil.i(TAG, "onServiceConnected");

                        if (null != serviceConnectionCallback) {
                            serviceConnectionCallback.onServiceConnected();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        PrinterManager.this.printerService = null;
                        LogUtil.i(TAG, "onServiceDisconnected");

                        if (null != serviceConnectionCallback) {
                            serviceConnectionCallback.onServiceDisconnected();
                        }
                    }
                };
                this.serviceConnection = serviceConnection;
                // BIND_AUTO_CREATE starts the service if it is not running. The proxy arrives
                // later in onServiceConnected, so calls made right after this returns true can
                // still get -9.
                this.isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return this.isBound;
            } else {
                LogUtil.i(TAG, "service is bound");
                // A false return covers both this case and a bind request that was refused.
                return false;
            }
        }
    }

    /**
     * 断开控制端和受控打印设备连接
     *
     * @param deviceId 设备ID
     * @return 结果码
     */
    public int disconnectDevice(String deviceId) {
        IPrinterService printerService = this.printerService;
        if (printerService == null) {
            LogUtil.e(TAG, "disconnectDevice: service is null");
            return -9;
        }
        try {
            // 调用PrinterService的disconnectDevice
            return printerService.disconnectDevice(deviceId);
        } catch (RemoteException e) {
            LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("remote exception: ")));
            return -10;
        }
    }

    /**
     * 获取设备是否支持自定义服务
     *
     * @param deviceId 设备ID
     * @param jobsCallback 能力回调
     * @return 结果码
     */
    public int getCustomJobs(String deviceId, Consumer<String> jobsCallback) {
        IPrinterService printerService = this.printerService;
        if (printerService == null) {
            LogUtil.e(TAG, "getCustomJobs: service unbind");
            return -9;
        }
        try {
            // The stub's method runs when the service calls back, which may happen after this
            // method has returned its result code.
            return printerService.getCustomJobs(deviceId, new CustomJobCallback.Stub() {
                @Override
                public void customJobGet(String jobs) {
                    jobsCallback.accept(jobs);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 根据deviceId获取设备信息
     *
     * @param deviceId 设备ID
     * @return 设备信息(定义见@see PrinterDeviceInfo)
     */
    public PrinterDeviceInfo getDeviceInfoByNodeId(String deviceId) {
        IPrinterService printerService = this.printerService;
        PrinterDeviceInfo printerInfo = null;
        if (printerService == null) {
            LogUtil.e(TAG, "getDeviceInfoByNodeId: service unbind");
            // Null is returned both here and when the remote call throws, so a null result does
            // not say which of the two happened.
            return null;
        }

        try {
            printerInfo = printerService.getDeviceInfoByNodeId(deviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return printerInfo;
    }

    /**
     * 根据udid查找设备
     *
     * @param udid 设备UDID
     * @param deviceInfoCallback 设备信息回调
     * @return 结果码
     */
    public int getFoundDeviceInfoByUdId(String udid, Consumer<DeviceInfo> deviceInfoCallback) {
        IPrinterService printerService = this.printerService;
        if (printerService == null) {
            LogUtil.e(TAG, "getFoundDeviceInfoByUdId: service is null");
            return -9;
        }

        try {
            return printerService.getFoundDeviceInfoByUdId(udid, new DeviceInfoCallback.Stub() {
                @Override
                public void onDeviceInfoGot(DeviceInfo deviceInfo) throws RemoteException {
                    LogUtil.i(TAG, "onDeviceInfoGot");
                    deviceInfoCallback.accept(deviceInfo);
                }
            });
        } catch (RemoteException e) {
            LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("remote exception: ")));
            return -10;
        }
    }

    /**
     * 获取受控打印设备状态
     *
     * @param deviceId       设备ID
     * @param statusCallback 设备状态回调
     * @return 结果码
     */
    public int getStatus(String deviceId, Consumer<DeviceStatus> statusCallback) {
        IPrinterService printerService = getPrinterService();
        if (printerService == null) {
            LogUtil.e(TAG, "getStatus: service unbind");
            return -9;
        }

        try {
            // The polling task calls this once per registered callback in every round, and each
            // call creates a new stub.
            return printerService.getStatus(deviceId, new DeviceStatusChangedCallback.Stub() {
                @Override
                public void onDeviceStatusChanged(DeviceStatus deviceStatus) {
                    statusCallback.accept(deviceStatus);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 注册受控打印设备状态回调，系统会轮询回调
     *
     * @param deviceId       设备ID
     * @param statusCallback 设备状态回调
     * @return 结果码
     */
    public int registerStatusCallback(String deviceId, Consumer<DeviceStatus> statusCallback) {
        // compute runs atomically for a key, so two first registrations for the same device share
        // one set instead of one overwriting the other. Registering the same Consumer twice leaves
        // one entry, because the callbacks are held in a set.
        statusListeners.compute(deviceId, (key, statusCallbacks) -> {
            Set<Consumer<DeviceStatus>> callbacks =
                null == statusCallbacks ? ConcurrentHashMap.newKeySet() : statusCallbacks;
            callbacks.add(statusCallback);
            return callbacks;
        });
        LogUtil.i(TAG,
            "registerStatusCallback: nodeId = " + CommonUtils.toSecureStringDeviceID(deviceId)
                + ", listenerThreadRunning = " + listenerThreadRunning
                + ", statusListeners size = " + statusListeners.size());

        // The first registration sets the flag and submits a polling task. A registration that
        // comes while the task is queued or running sees the flag and submits nothing.
        synchronized (this) {
            if (!listenerThreadRunning) {
                listenerThreadRunning = true;
                executor.execute(new StatusListenerThread());
            }
        }

        // Returns 0 even when no service is connected. The polling task ignores getStatus's
        // result, so callbacks get nothing until the service connects.
        return 0;
    }

    /**
     * 创建自定义打印任务
     *
     * @param deviceId       设备ID
     * @param job            自定义打印任务信息 @see CustomJob
     * @param statusConsumer 自定义状态回调接口 @see CustomStatusChangedCallback.Stub
     * @return 结果码
     */
    public int startCustomJob(String deviceId, CustomJob job, Consumer<CustomStatus> statusConsumer) {
        // 判断是否绑定PrinterService
        IPrinterService printerService = this.printerService;
        if (printerService == null) {
            LogUtil.e(TAG, "startCustomJob: service unbind");
            return -9;
        }
        try {
            // 调用PrinterService的startCustomJob
            return printerService.startCustomJob(deviceId, job, new CustomStatusChangedCallback.Stub() {
                /**
                 * @param customStatus 自定义指令信息
                 */
                @Override
                public void onCustomStatusChanged(CustomStatus customStatus) {
                    statusConsumer.accept(customStatus);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 创建打印任务
     *
     * @param deviceId       设备ID
     * @param printInfo      打印信息 @see PrintJob
     * @param statusConsumer 状态回调接口 @see PrintStatusChangedCallback.Stub
     * @return 结果码
     */
    public int startPrintDocument(String deviceId, PrintJob printInfo, Consumer<PrintStatus> statusConsumer) {
        // 判断是否绑定PrinterService
        IPrinterService printerService = getPrinterService();
        if (printerService == null) {
            LogUtil.e(TAG, "startPrintDocument: service unbind");
            return -9;
        }
        try {
            // 调用PrinterService的startPrintDocument
            return printerService.startPrintDocument(deviceId, printInfo, new PrintStatusChangedCallback.Stub() {
                @Override
                public void onPrintStatusChanged(PrintStatus printStatus) throws RemoteException {
                    // The print file's write end (status 9): the service closes the one it sent once
                    // this returns, so the client keeps a copy of its own until it has written, as a
                    // binder call between processes hands it one.
                    try (ParcelFileDescriptor sent = printStatus.getFileDescriptor()) {
                        // The received descriptor is closed when the try block ends, so the
                        // duplicate stored on printStatus belongs to the consumer, which must
                        // close it.
                        if (sent != null) {
                            printStatus.setFileDescriptor(sent.dup());
                        }
                    } catch (IOException e) {
                        // If dup or close fails, the consumer is not called for this status.
                        throw new RemoteException(e.getMessage());
                    }
                    statusConsumer.accept(printStatus);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 向受控打印设备发起扫描任务
     *
     * @param deviceId       设备ID
     * @param scanJob        扫描任务信息 @see ScanJob
     * @param statusConsumer 扫描任务状态回调 @see ScanStatusChangedCallback.Stub
     * @return 结果码
     */
    public int startScanDocument(String deviceId, ScanJob scanJob, Consumer<ScanStatus> statusConsumer) {
        // 判断是否绑定PrinterService
        IPrinterService printerService = getPrinterService();
        if (printerService == null) {
            LogUtil.e(TAG, "startScanDocument: service unbind");
            return -9;
        }
        try {
            // 调用PrinterService的startScanDocument
            return printerService.startScanDocument(deviceId, scanJob, new ScanStatusChangedCallback.Stub() {
                @Override
                public void onScanStatusChanged(ScanStatus scanStatus) {
                    statusConsumer.accept(scanStatus);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 终止自定义任务
     *
     * @param jobId 自定义任务ID
     * @return 结果码
     */
    public int terminateCustomJob(int jobId) {
        // Terminate calls take only a job ID, which the matching start call's result or status
        // reports supply.
        IPrinterService printerService = this.printerService;
        if (printerService == null) {
            LogUtil.e(TAG, "terminateCustomJob: service unbind");
            return -9;
        }
        try {
            return printerService.terminateCustomJob(jobId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 取消打印任务
     *
     * @param jobId 打印任务ID
     * @return 结果码
     */
    public int terminatePrintDocument(int jobId) {
        // 判断是否绑定PrinterService
        IPrinterService printerService = getPrinterService();
        if (printerService == null) {
            LogUtil.e(TAG, "terminatePrintDocument: service unbind");
            return -9;
        }
        try {
            // 调用PrinterService的terminatePrintDocument
            return printerService.terminatePrintDocument(jobId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 终止扫描任务
     *
     * @param scanJobId 扫描任务ID
     * @return 结果码
     */
    public int terminateScanDocument(int scanJobId) {
        IPrinterService printerService = getPrinterService();
        if (printerService == null) {
            LogUtil.e(TAG, "terminateScanDocument: service unbind");
            return -9;
        }

        try {
            return printerService.terminateScanDocument(scanJobId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10;
        }
    }

    /**
     * 解绑PrinterService
     *
     */
    public synchronized boolean unbindService() {
        if (isBound) {
            LogUtil.i(TAG, "unbindService");
            // Unbinds with the same connection object stored by bindService. Android does not call
            // onServiceDisconnected for an explicit unbind, so the proxy is cleared here instead.
            context.unbindService(serviceConnection);
            this.printerService = null;
            this.isBound = false;
        }
        return false;
    }

    /**
     * 反注册受控打印设备状态回调
     *
     * @param deviceId 设备ID
     * @return 结果码
     */
    public int unregisterStatusCallback(String deviceId, Consumer<DeviceStatus> statusCallback) {
        Set<Consumer<DeviceStatus>> callbackList = statusListeners.get(deviceId);
        if (null == callbackList) {
            LogUtil.i(TAG, "unregisterStatusCallback: callbackList is null");
            // -3 is returned only when the device has no callbacks registered at all. Removing a
            // Consumer that is not registered for a known device still returns 0.
            return -3;
        }

        // Returning null from computeIfPresent removes the key, so an empty set never stays in the
        // map. For example, removing a device's only callback deletes the entry, and if it was the
        // last device the polling loop ends after its current sleep.
        statusListeners.computeIfPresent(deviceId, (key, callbacks) -> {
            callbacks.remove(statusCallback);
            return callbacks.isEmpty() ? null : callbacks;
        });
        LogUtil.i(TAG,
            "unregisterStatusCallback: nodeId = " + CommonUtils.toSecureStringDeviceID(deviceId)
                + ", statusListeners size = " + statusListeners.size());
        return 0;
    }

    private class StatusListenerThread implements Runnable {
        @Override
        public void run() {
            // The flag is set when this task is submitted and when it starts running, and it is
            // cleared when the loop ends with no device left.
            listenerThreadRunning = true;
            LogUtil.i(TAG, "start status listening");
            // The map is checked once per round, so polling stops at most one five-second sleep
            // after the last callback is removed.
            while (!statusListeners.isEmpty()) {
                // Iterating a ConcurrentHashMap key set does not throw when entries are added or
                // removed during the loop, and it may or may not see those changes.
                for (String deviceId : statusListeners.keySet()) {
                    Set<Consumer<DeviceStatus>> statusCallbacks = statusListeners.get(deviceId);
                    // The entry can vanish between the key set iteration and this get when the
                    // last callback is unregistered at the same time. Removing a key that is
                    // already gone does nothing.
                    if (null == statusCallbacks) {
                        LogUtil.e(TAG, "statusCallbacks is null");
                        statusListeners.remove(deviceId);
                        continue;
                    }
                    for (Consumer<DeviceStatus> callback : statusCallbacks) {
                        // Each callback gets its own request. Two devices with three callbacks in
                        // total cause three binder calls every round.
                        getStatus(deviceId, callback);
                    }
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short, and the loop goes on to the next
                    // round.
                    e.printStackTrace();
                }
            }
            // This takes the same lock registerStatusCallback uses. A registration that lands
            // after the loop saw an empty map, but while the flag was still true, would otherwise
            // get no polling, so a new task is queued instead of clearing the flag.
            synchronized (PrinterManager.this) {
                if (statusListeners.isEmpty()) {
                    listenerThreadRunning = false;
                } else {
                    executor.execute(new StatusListenerThread());
                }
            }
            LogUtil.i(TAG, "end status listening");
        }
    }
}
