/*
 * Adapts a PrinterManager service client to the binding lifecycle of NearbyWrapper. Most public
 * requests are posted to the shared main-looper handler. The matching handle method either calls
 * PrinterManager when the service is bound, or queues itself in mPendingCommands and triggers a
 * bind, so it is replayed when onServiceConnected drains the queue. startPrintJob, startScanJob,
 * cancelScanJob, disConnectBleDevice and isNearByCachedPrinter call PrinterManager directly on the
 * caller's thread. statusConsumer holds the consumer of the latest started print job, so a
 * disconnect or a refused cancel can report a final status to it once and then drop it.
 */
package com.hihonor.print.service.wrapper;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.printer.PrinterManager;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.function.Consumer;


public class NearbyPrinterWrapper extends NearbyWrapper {
    private static final int RESULT_DEFAULT = 0;
    private static final String TAG = "NearbyPrinterWrapper";

    private PrinterManager mPrinterManager;

    /**
     * Assigned only in startPrintJob and set back to null right after a locally built FAILED or
     * CANCELED status is delivered, so each print consumer receives at most one such status from
     * this class.
     */
    private Consumer<PrintStatus> statusConsumer;

    /**
     * Passes service lifecycle events to the base class; on disconnect the base first resets its
     * flags and may start a rebind, then any stored print consumer is told STATUS_FAILED.
     */
    private PrinterManager.ServiceConnectionCallback mServiceConnectionCallback = new PrinterManager.ServiceConnectionCallback() {
        @Override
        public void onServiceConnected() {
            HnPrintSdkLog.i(TAG, "onServiceConnected");
            NearbyPrinterWrapper.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected() {
            HnPrintSdkLog.i(TAG, "onServiceDisconnected");
            NearbyPrinterWrapper.this.onServiceDisconnected();
            // Null when no print was started or its final status was already reported.
            if (statusConsumer != null) {
                PrintStatus printStatus = new PrintStatus();
                printStatus.setStatus(PrintStatus.STATUS_FAILED);
                statusConsumer.accept(printStatus);
                statusConsumer = null;
            }
        }
    };

    public NearbyPrinterWrapper(Context context) {
        super(context);
    }

    // Static entry points used by the runnables posted to the main handler.
    public static void invokeRetryGetFoundDeviceInfoByUdId(NearbyPrinterWrapper wrapper, String udId, Consumer consumer) {
        wrapper.retryGetFoundDeviceInfoByUdId(udId, consumer);
    }

    public static void invokeGetDeviceInfoByNodeId(NearbyPrinterWrapper wrapper, String nodeId, Consumer consumer) {
        wrapper.runGetDeviceInfoByNodeId(nodeId, consumer);
    }

    public static void invokeGetFoundDeviceInfoByUdId(NearbyPrinterWrapper wrapper, String udId, Consumer consumer) {
        wrapper.runGetFoundDeviceInfoByUdId(udId, consumer);
    }

    /**
     * Reached from ResultDispatchRunnable's default branch, which runs on the main handler.
     */
    public static void invokeAcceptDeviceInfo(Consumer consumer, DeviceInfo info) {
        acceptDeviceInfo(consumer, info);
    }

    public static void invokeUnregisterStatusCallback(NearbyPrinterWrapper wrapper, String nodeId, Consumer consumer) {
        wrapper.runUnregisterStatusCallback(nodeId, consumer);
    }

    public static void invokeCancelPrintJob(NearbyPrinterWrapper wrapper, int jobId) {
        wrapper.runCancelPrintJob(jobId);
    }

    public static void invokeGetStatus(NearbyPrinterWrapper wrapper, String nodeId, Consumer consumer) {
        wrapper.runGetStatus(nodeId, consumer);
    }

    public static void invokeRegisterStatusCallback(NearbyPrinterWrapper wrapper, String nodeId, Consumer consumer) {
        wrapper.runRegisterStatusCallback(nodeId, consumer);
    }

    @Override
    protected void bindServiceInner(Context context) {
        HnPrintSdkLog.i(TAG, "bindServiceInner");
        // A new PrinterManager is built on every bind attempt and replaces the previous reference;
        // checkService reports true as soon as it exists, which is why isBound also needs
        // mConnected.
        mPrinterManager = new PrinterManager(context, mServiceConnectionCallback);
        mPrinterManager.bindService();
    }

    @Override
    protected boolean checkService() {
        return mPrinterManager != null;
    }

    @Override
    protected void destroyInner(Context context) {
        HnPrintSdkLog.i(TAG, "destroyInner");
        // Guarded because destroyInner can run twice: once from destroy() and again from
        // onServiceConnected when a bind completes after destroy.
        if (mPrinterManager != null) {
            mPrinterManager.unbindService();
            mPrinterManager = null;
        }
    }

    @Override
    protected boolean isStopRetry() {
        // Returning false makes the base class rebind after every disconnect unless the wrapper is
        // destroyed.
        return false;
    }

    public void cancelPrintJob(int jobId) {
        HnPrintSdkLog.i(TAG, "cancelPrintJob");
        // Message.obtain with a Runnable sets it as the message callback, so the handler runs it
        // on the main looper and the handle method touches mPendingCommands on that thread.
        Message message = Message.obtain(getMainHandler(), () -> invokeCancelPrintJob(this, jobId));
        getMainHandler().sendMessage(message);
    }

    private void runCancelPrintJob(int jobId) {
        handleCancelPrintJob(jobId);
    }

    private void handleCancelPrintJob(int jobId) {
        HnPrintSdkLog.i(TAG, "handleCancelPrintJob");
        // When unbound, the same method is queued and re-entered after connection, where it checks
        // isBound again before calling the service.
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleCancelPrintJob(jobId);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "terminatePrintDocument()");
            if (mPrinterManager != null) {
                int ret = mPrinterManager.terminatePrintDocument(jobId);
                // A negative result from terminatePrintDocument makes this class report CANCELED
                // with the job id to the stored print consumer itself, then drop the consumer so
                // no further local status reaches it.
                if (ret < 0 && statusConsumer != null) {
                    PrintStatus printStatus = new PrintStatus();
                    printStatus.setJobId(jobId);
                    printStatus.setStatus(PrintStatus.STATUS_CANCELED);
                    statusConsumer.accept(printStatus);
                    statusConsumer = null;
                }
            }
        }
    }

    public void cancelScanJob(int jobId) {
        HnPrintSdkLog.i(TAG, "cancelScanJob");
        // Runs on the caller's thread with no bind or queueing; when no manager exists nothing
        // happens and nothing is reported.
        if (mPrinterManager != null) {
            mPrinterManager.terminateScanDocument(jobId);
        }
    }

    /**
     * Queue-or-run form of scan cancellation; it reports nothing back to any scan consumer.
     */
    private void handleCancelScanJob(int jobId) {
        HnPrintSdkLog.i(TAG, "handleCancelScanJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleCancelScanJob(jobId);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "terminateScanDocument()");
            if (mPrinterManager != null) {
                mPrinterManager.terminateScanDocument(jobId);
            }
        }
    }

    public void disConnectBleDevice(String nodeId) {
        HnPrintSdkLog.e(TAG, "disConnectBleDevice: nodeId=" + nodeId);
        // Only needs a manager instance, not a completed connection.
        if (mPrinterManager != null) {
            mPrinterManager.disconnectDevice(nodeId);
        }
    }

    public void getDeviceInfoByNodeId(String nodeId, Consumer<PrinterDeviceInfo> callback) {
        HnPrintSdkLog.i(TAG, "getDeviceInfoByNodeId");
        Message message = Message.obtain(getMainHandler(), () -> invokeGetDeviceInfoByNodeId(this, nodeId, callback));
        getMainHandler().sendMessage(message);
    }

    private void runGetDeviceInfoByNodeId(String nodeId, Consumer callback) {
        handleGetDeviceInfoByNodeId(nodeId, callback);
    }

    private void handleGetDeviceInfoByNodeId(String nodeId, Consumer<PrinterDeviceInfo> callback) {
        HnPrintSdkLog.i(TAG, "handleStartPrinterDiscovery");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleGetDeviceInfoByNodeId(nodeId, callback);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "getDeviceInfoByNodeId()");
            if (mPrinterManager != null) {
                PrinterDeviceInfo deviceInfo = mPrinterManager.getDeviceInfoByNodeId(nodeId);
                // Reached only in the bound branch, so the callback is never invoked while a bind
                // is pending; it gets whatever the manager returns for nodeId.
                callback.accept(deviceInfo);
            }
        }
    }

    public void getFoundDeviceInfoByUdId(String udId, Consumer<DeviceInfo> consumer) {
        // Validation runs synchronously on the caller's thread: a null consumer drops the request,
        // and an empty udId answers null at once without posting anything.
        if (consumer == null) {
            HnPrintSdkLog.e(TAG, "getFoundDeviceInfoByUdId callback null");
            return;
        } else if (TextUtils.isEmpty(udId)) {
            HnPrintSdkLog.e(TAG, "getFoundDeviceInfoByUdId udId invalid");
            consumer.accept(null);
            return;
        }
        getMainHandler().post(() -> invokeGetFoundDeviceInfoByUdId(this, udId, consumer));
    }

    private void runGetFoundDeviceInfoByUdId(String udId, Consumer consumer) {
        handleGetFoundDeviceInfoByUdId(udId, consumer);
    }

    private void retryGetFoundDeviceInfoByUdId(String udId, Consumer consumer) {
        handleGetFoundDeviceInfoByUdId(udId, consumer);
    }

    private void handleGetFoundDeviceInfoByUdId(String udId, Consumer<DeviceInfo> consumer) {
        // Here the command is queued before ensureBound, and its replay goes through
        // invokeRetryGetFoundDeviceInfoByUdId, which re-enters this method.
        if (!isBound()) {
            mPendingCommands.add(() -> invokeRetryGetFoundDeviceInfoByUdId(this, udId, consumer));
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleGetFoundDeviceInfoByUdId");
        // isBound implies checkService, so mPrinterManager is non-null here. The manager's answer
        // is re-posted as ResultDispatchRunnable selector 2, whose default branch calls
        // consumer.accept(info), so the consumer runs on the main looper whichever thread
        // delivered info.
        mPrinterManager.getFoundDeviceInfoByUdId(udId, info -> {
            getMainHandler().post(new ResultDispatchRunnable(2, consumer, info));
        });
    }

    public boolean isNearByCachedPrinter(String suid) {
        boolean isNearBy = false;
        // Synchronous check that never starts a bind: an empty suid or an unbound service yields
        // false; otherwise true only if the manager returns a non-null record for suid used as a
        // node id.
        if (TextUtils.isEmpty(suid) || !isBound()) {
            HnPrintSdkLog.e(TAG, "isNearByCachedPrinter false");
            return isNearBy;
        }
        PrinterDeviceInfo info = mPrinterManager.getDeviceInfoByNodeId(suid);
        if (info != null) {
            isNearBy = true;
        }
        return isNearBy;
    }

    public void getStatus(String nodeId, Consumer<DeviceStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "getStatus, nodeId: " + nodeId);
        Message message = Message.obtain(getMainHandler(), () -> invokeGetStatus(this, nodeId, statusCallback));
        getMainHandler().sendMessage(message);
    }

    private void runGetStatus(String nodeId, Consumer statusCallback) {
        handleGetStatus(nodeId, statusCallback);
    }

    private void handleGetStatus(String nodeId, Consumer<DeviceStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "handleGetStatus");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleGetStatus(nodeId, statusCallback);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "getStatus()");
            if (mPrinterManager != null) {
                // statusCallback goes straight to the manager and is not re-posted, so the thread
                // it runs on depends on PrinterManager.
                mPrinterManager.getStatus(nodeId, statusCallback);
            }
        }
    }

    public void registerStatusCallback(String nodeId, Consumer<DeviceStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "registerStatusCallback");
        Message message = Message.obtain(getMainHandler(), () -> invokeRegisterStatusCallback(this, nodeId, statusCallback));
        getMainHandler().sendMessage(message);
    }

    private void runRegisterStatusCallback(String nodeId, Consumer statusCallback) {
        handleRegisterStatusCallback(nodeId, statusCallback);
    }

    private void handleRegisterStatusCallback(String nodeId, Consumer<DeviceStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "handleRegisterStatusCallback");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleRegisterStatusCallback(nodeId, statusCallback);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "registerStatusCallback()");
            if (mPrinterManager != null) {
                // nodeId and statusCallback are passed unchanged; unregisterStatusCallback later
                // hands the manager the same pair.
                mPrinterManager.registerStatusCallback(nodeId, statusCallback);
            }
        }
    }

    /**
     * Synchronous: returns -1 when no manager exists, otherwise the manager's result. The consumer
     * is stored before the call whatever the result, replacing any earlier print consumer, so the
     * disconnect and refused-cancel paths can reach it.
     */
    public int startPrintJob(String nodeId, PrintJob printJob, Consumer<PrintStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "startPrintJob");
        int result = -1;
        if (mPrinterManager != null) {
            statusConsumer = statusCallback;
            result = mPrinterManager.startPrintDocument(nodeId, printJob, statusCallback);
        }
        return result;
    }

    /**
     * Queue-or-run form of starting a print; the manager's result is discarded and statusConsumer
     * is not set, so the disconnect path does not notify this consumer.
     */
    private void handleStartPrintJob(String nodeId, PrintJob printJob, Consumer<PrintStatus> consumer) {
        HnPrintSdkLog.i(TAG, "handleStartPrintJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleStartPrintJob(nodeId, printJob, consumer);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "startPrintDocument()");
            if (mPrinterManager != null) {
                mPrinterManager.startPrintDocument(nodeId, printJob, consumer);
            }
        }
    }

    /**
     * Returns -1 when no manager exists; the scan consumer is not stored, so a service disconnect
     * sends it no status from this class.
     */
    public int startScanJob(String nodeId, ScanJob scanJob, Consumer<ScanStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "startScanJob");
        int result = -1;
        if (mPrinterManager != null) {
            result = mPrinterManager.startScanDocument(nodeId, scanJob, statusCallback);
        }
        return result;
    }

    private void handleStartScanJob(String nodeId, ScanJob scanJob, Consumer<ScanStatus> consumer) {
        HnPrintSdkLog.i(TAG, "handleStartScanJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleStartScanJob(nodeId, scanJob, consumer);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "startScanDocument()");
            if (mPrinterManager != null) {
                mPrinterManager.startScanDocument(nodeId, scanJob, consumer);
            }
        }
    }

    public void unregisterStatusCallback(String nodeId, Consumer<DeviceStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "unregisterStatusCallback");
        Message message = Message.obtain(getMainHandler(), () -> invokeUnregisterStatusCallback(this, nodeId, statusCallback));
        getMainHandler().sendMessage(message);
    }

    private void runUnregisterStatusCallback(String nodeId, Consumer statusCallback) {
        handleUnregisterStatusCallback(nodeId, statusCallback);
    }

    private void handleUnregisterStatusCallback(String nodeId, Consumer<DeviceStatus> statusCallback) {
        HnPrintSdkLog.i(TAG, "handleUnregisterStatusCallback");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleUnregisterStatusCallback(nodeId, statusCallback);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "unregisterStatusCallback()");
            if (mPrinterManager != null) {
                mPrinterManager.unregisterStatusCallback(nodeId, statusCallback);
            }
        }
    }

    /**
     * Raw Consumer, so the DeviceInfo, which may be null, is passed without a type check.
     */
    private static void acceptDeviceInfo(Consumer consumer, DeviceInfo info) {
        consumer.accept(info);
    }
}
