/*
 * Keeps a binding to a print service inside the app's own package and relays printer discovery,
 * monitoring, device setup, print and scan commands to it over the IHnPrintService binder. Most
 * public methods post a handler to the main looper. Each handler calls the service if a binder is
 * held; otherwise it starts a bind and queues a runnable that re-invokes itself, and
 * onServiceConnected replays the queue in order once the client is attached. Calls coming back
 * from the service go through RemotePrintServiceClient to PrintServiceCallbacks or
 * HnPrintJobManager. Binder death, a failed bind, a disconnect or a bind still unconnected after
 * two seconds leads to handleBinderDied unless that death was already handled, and destroy() stops
 * monitoring and discovery before unbinding.
 */
package com.hihonor.print;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.service.ICapabilitiesCallback;
import com.hihonor.print.service.IHnAospCmdsListener;
import com.hihonor.print.service.IHnConfigCallback;
import com.hihonor.print.service.IHnPrintService;
import com.hihonor.print.service.IHnPrintServiceClient;
import com.hihonor.print.service.IHnPrinterInfoCallback;
import com.hihonor.print.util.HnPrintSdkLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * Registered as the death recipient of the bound binder in onServiceConnected, so binderDied is
 * called when the service process dies.
 */
public class RemotePrintService implements IBinder.DeathRecipient {
    private static final String LOG_TAG = "RemotePrintService";

    /**
     * Gates the extra log lines in ensureBound, ensureUnbound and each handler's bound branch.
     */
    private static final boolean DEBUG = true;

    /**
     * Used together with setPackage in ensureBound, so the bind can only match a service declared
     * in this app's own package.
     */
    private static final String ACTION_HONOR_PRINT_SERVICE =
            "com.hihonor.print.service.HnPrintService";

    /**
     * Milliseconds to wait after a successful bindService call before handleCheckServiceBound
     * treats a still-unconnected bind as a dead service.
     */
    private static final long TIME_DELAY_SERVICE_CHECK = 2000;

    /**
     * Shared by every instance and created lazily in getMainHandler; the posted handlers and the
     * bind timeout all go through it.
     */
    private static Handler sMainHandler;

    private final Context mContext;

    private final Object mLock = new Object();

    /**
     * Receives found printers, printer status, scan job states and the service-death notice.
     */
    private final PrintServiceCallbacks mCallbacks;

    /**
     * Binder stub handed to the service through setClient; it holds only a weak reference back to
     * this object.
     */
    private final RemotePrintServiceClient mPrintServiceClient;

    /**
     * Retries queued while no binder is held; each runnable re-invokes its own handler, and
     * onServiceConnected runs them first in, first out. ensureUnbound empties it.
     */
    private final List<Runnable> mPendingCommands = new ArrayList<>();

    private final ServiceConnection mServiceConnection = new RemoteServiceConnection();

    /**
     * Target of the job data, job info, job state and page progress calls that the service makes
     * through the client stub.
     */
    private final HnPrintJobManager mPrintJobManager;

    /**
     * Local record of printers added for monitoring, kept free of duplicates by
     * handleAddMonitoringPrinters so that stopAllMonitoringPrinters can remove them all on stop or
     * destroy.
     */
    private final List<PrinterId> mMonitoringPrinterIdList = new ArrayList<>();

    /**
     * Non-null exactly while connected, which is what isBound tests; handleBinderDied and
     * ensureUnbound set it back to null.
     */
    private IHnPrintService mHnPrintService;

    /**
     * True from a successful bindService call until onServiceConnected, onServiceDisconnected or
     * ensureUnbound clears it; it keeps ensureBound from binding twice and lets onServiceConnected
     * reject a connection nobody is waiting for.
     */
    private boolean mBinding;

    /**
     * Set by handleBinderDied so that a failed bind, the bind timeout and onServiceDisconnected do
     * not report the same death again; reset when a connection completes or on unbind.
     */
    private boolean mServiceDied;

    /**
     * Set only in handleDestroy and never cleared, so any connection that arrives afterwards is
     * unbound at once.
     */
    private boolean mDestroyed;

    /**
     * Keeps handleStartPrinterDiscovery from starting twice and tells stop and destroy whether a
     * stopDiscovery call is needed; reset on death and on unbind.
     */
    private boolean mDiscoveryStarted;

    /**
     * Token stored in the timeout message's obj, so removeCallbacksAndMessages can cancel only
     * that pending check.
     */
    private final Object mServiceCheckObj = new Object();

    public RemotePrintService(@NonNull Context context,
            @NonNull HnPrintJobManager printJobManager,
            @NonNull PrintServiceCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        // Created once per instance, so every rebind hands the service the same client object.
        mPrintServiceClient = new RemotePrintServiceClient(this);
        mPrintJobManager = printJobManager;
    }

    /**
     * start to get printer info and set printer info callback.
     */
    public void startPrinterDiscovery() {
        // sendMessage
        Message msg = Message.obtain(getMainHandler(), this::handleStartPrinterDiscovery);
        // Runs handleStartPrinterDiscovery later on the main looper, so the caller returns before
        // any bind or remote call happens; the other posting methods below follow the same
        // pattern.
        getMainHandler().sendMessage(msg);
    }

    /**
     * stop to get printer info.
     */
    public void stopPrinterDiscovery() {
        Message msg = Message.obtain(getMainHandler(), this::handleStopPrinterDiscovery);
        getMainHandler().sendMessage(msg);
    }

    /**
     * start printer monitor.
     */
    public void startPrinterMonitor() {
        Message msg = Message.obtain(getMainHandler(), this::handleStartPrinterMonitor);
        getMainHandler().sendMessage(msg);
    }

    /**
     * stop printer monitor.
     */
    public void stopPrinterMonitor() {
        Message msg = Message.obtain(getMainHandler(), this::handleStopPrinterMonitor);
        getMainHandler().sendMessage(msg);
    }

    /**
     * stop printer discovery and printer monitor.
     */
    public void stopDiscoveryAndStopMonitoring() {
        Message msg = Message.obtain(getMainHandler(), this::handleStopDiscoveryAndStopMonitoring);
        getMainHandler().sendMessage(msg);
    }

    /**
     * cancel printer device config.
     */
    public void cancelPrinterDeviceConfig() {
        Message msg = Message.obtain(getMainHandler(), this::handleCancelPrinterDeviceConfig);
        getMainHandler().sendMessage(msg);
    }

    /**
     * get printer info by node id
     *
     * @param nodeId printer node id.
     * @param consumer get HnPrinterInfo
     */
    public void getPrinterInfoByNodeId(String nodeId, Consumer<HnPrinterInfo> consumer) {
        Message msg = Message.obtain(getMainHandler(),
                () -> handleGetPrinterInfoByNodeId(nodeId, consumer));
        getMainHandler().sendMessage(msg);
    }

    /**
     * config printer device.
     *
     * @param printerId printer id.
     * @param ssId Wi-Fi ssid.
     * @param password Wi-Fi password.
     * @param configCallback return result from printer.
     */
    public void configPrinterDevice(@NonNull PrinterId printerId, String ssId, String password,
            IHnConfigCallback configCallback) {
        // The Wi-Fi credentials stay captured in the posted lambda, and in a queued retry if
        // unbound, until the service is reached.
        Message msg = Message.obtain(getMainHandler(),
                () -> handleConfigPrinterDevice(printerId, ssId, password, configCallback));
        getMainHandler().sendMessage(msg);
    }

    /**
     * start scan job.
     *
     * @param scanJobInfo HnScanJobInfo.
     */
    public void startScanJob(@NonNull HnScanJobInfo scanJobInfo) {
        // sendToTarget delivers to the same main handler that the sendMessage calls use.
        Message.obtain(getMainHandler(), () -> handleStartScanJob(scanJobInfo)).sendToTarget();
    }

    /**
     * cancel scan job.
     *
     * @param scanJobId HnScanJobId.
     */
    public void cancelScanJob(@NonNull HnScanJobId scanJobId) {
        Message.obtain(getMainHandler(), () -> handleCancelScanJob(scanJobId)).sendToTarget();
    }

    /**
     * start print job.
     *
     * @param hnPrintJobInfo HnPrintJobInfo.
     */
    public void startPrintJob(@NonNull HnPrintJobInfo hnPrintJobInfo) {
        Message.obtain(getMainHandler(), () -> handleStartPrintJob(hnPrintJobInfo))
                .sendToTarget();
    }

    /**
     * cancel print job.
     *
     * @param printJobId HnPrintJobId.
     */
    public void cancelPrintJob(HnPrintJobId printJobId) {
        Message.obtain(getMainHandler(), () -> handleCancelPrintJob(printJobId))
                .sendToTarget();
    }

    /**
     * delete printers for monitoring.
     *
     * @param printerIds printer ids.
     */
    public void deleteMonitoringPrinters(@NonNull List<PrinterId> printerIds) {
        Message msg = Message.obtain(getMainHandler(),
                () -> handleDeleteMonitoringPrinters(printerIds));
        getMainHandler().sendMessage(msg);
    }

    /**
     * add monitoring printers.
     *
     * @param printerIds printer ids.
     */
    public void addMonitoringPrinters(@NonNull List<PrinterId> printerIds) {
        Message msg = Message.obtain(getMainHandler(),
                () -> handleAddMonitoringPrinters(printerIds));
        getMainHandler().sendMessage(msg);
    }

    /**
     * restart print job.
     *
     * @param printJobId HnPrintJobId.
     */
    public void restartPrintJob(@NonNull HnPrintJobId printJobId) {
        Message.obtain(getMainHandler(), () -> handleRestartPrintJob(printJobId)).sendToTarget();
    }

    /**
     * try to connect ble device.
     *
     * @param printerId PrinterId.
     * @param cb callback from ble device.
     */
    public void bleVerifyDevice(PrinterId printerId, ICapabilitiesCallback cb) {
        // Unlike the posted methods, this runs on the caller's thread and does nothing when no
        // binder is held: it neither binds nor queues.
        HnPrintSdkLog.i(LOG_TAG, "RemotePrintService bleVerifyDevice printerId=" + printerId);
        if (printerId == null) {
            return;
        }
        try {
            if (mHnPrintService != null) {
                mHnPrintService.bleVerifyDevice(printerId, cb);
            }
        } catch (RemoteException exception) {
            HnPrintSdkLog.e(LOG_TAG, "bleVerifyDevice RemoteException: " + exception.getMessage());
        }
    }

    /**
     * disconnect ble device.
     *
     * @param nodeId printer nodeId.
     */
    public void disConnectBleDevice(String nodeId) {
        HnPrintSdkLog.i(LOG_TAG, "RemotePrintService disConnectBleDevice nodeId=" + nodeId);
        // Both null and empty node ids return here, through TextUtils.isEmpty.
        if (TextUtils.isEmpty(nodeId)) {
            return;
        }
        try {
            // As in bleVerifyDevice, no bind or queueing happens when unbound.
            if (mHnPrintService != null) {
                mHnPrintService.disConnectBleDevice(nodeId);
            }
        } catch (RemoteException e) {
            HnPrintSdkLog.e(LOG_TAG, "disConnectBleDevice RemoteException");
        }
    }

    /**
     * destroy data.
     */
    public void destroy() {
        Message msg = Message.obtain(getMainHandler(), this::handleDestroy);
        getMainHandler().sendMessage(msg);
    }

    /**
     * register command listener.
     *
     * @param commandsListener commands listener.
     */
    public void registerAospCommandsListener(@NonNull IHnAospCmdsListener commandsListener) {
        // Runs on the caller's thread; when unbound it starts the bind and queues itself, so the
        // registration is replayed from onServiceConnected once the binder is set.
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(() -> registerAospCommandsListener(commandsListener));
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "registerAospCommandsListener");
            }
            try {
                mHnPrintService.registerAospCommandsListener(commandsListener);
            } catch (RemoteException re) {
                HnPrintSdkLog.e(LOG_TAG, "registerAospCommandsListener RemoteException");
            }
        }
    }

    /**
     * unregister command listener.
     *
     * @param commandsListener commands listener.
     */
    public void unregisterAospCommandsListener(@NonNull IHnAospCmdsListener commandsListener) {
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(() -> unregisterAospCommandsListener(commandsListener));
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "unregisterAospCommandsListener");
            }
            try {
                mHnPrintService.unregisterAospCommandsListener(commandsListener);
            } catch (RemoteException re) {
                HnPrintSdkLog.e(LOG_TAG, "unregisterAospCommandsListener RemoteException");
            }
        }
    }

    /**
     * notify aosp job state change.
     *
     * @param jobInfo current job info.
     */
    public void notifyAospJobStateChange(@NonNull HnPrintJobInfo jobInfo) {
        // State changes reported before the service connects are queued in arrival order and sent
        // after the connection completes.
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(() -> notifyAospJobStateChange(jobInfo));
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "notifyAospJobStateChange");
            }
            try {
                mHnPrintService.notifyAospJobStateChange(jobInfo);
            } catch (RemoteException e) {
                HnPrintSdkLog.e(LOG_TAG, "notifyAospJobStateChange RemoteException");
            }
        }
    }

    /**
     * handle binder died.
     */
    @Override
    public void binderDied() {
        // Called on a binder thread when the remote process dies; the cleanup is posted so that it
        // runs on the main looper with the other handlers.
        HnPrintSdkLog.i(LOG_TAG, "binderDied");
        Message msg = Message.obtain(getMainHandler(), this::handleBinderDied);
        getMainHandler().sendMessage(msg);
    }

    /**
     * Starts at most one bind request: it returns at once if a binder is held or a bind is already
     * in flight. If bindService fails it reports the death directly; if it succeeds it arms a
     * two-second check that declares the service dead when no connection has arrived by then.
     */
    private void ensureBound() {
        if (DEBUG) {
            HnPrintSdkLog.i(LOG_TAG, "ensureBound(), isBound =  " + isBound() + ", mBinding = " + mBinding);
        }
        if (isBound() || mBinding) {
            return;
        }

        if (DEBUG) {
            HnPrintSdkLog.i(LOG_TAG, "ensureBound()");
        }

        // Set before calling bindService so that handlers queuing retries in the meantime return
        // early above instead of binding again.
        mBinding = true;

        Intent intent = new Intent(ACTION_HONOR_PRINT_SERVICE);
        intent.setPackage(mContext.getPackageName());
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            HnPrintSdkLog.i(LOG_TAG, "could not bind to " + intent);
            mBinding = false;
            // Skips the report when the death was already handled, so the callbacks get
            // onServiceDied only once for that failure.
            if (!mServiceDied) {
                handleBinderDied();
            }
        } else {
            Message message = Message.obtain(getMainHandler(), this::handleCheckServiceBound);
            // The token lets ensureUnbound and both connection callbacks cancel this check with
            // removeCallbacksAndMessages.
            message.obj = mServiceCheckObj;
            getMainHandler().sendMessageDelayed(message, TIME_DELAY_SERVICE_CHECK);
        }
    }

    /**
     * Releases the binding and resets every per-connection flag; it does nothing when neither
     * bound nor binding.
     */
    private void ensureUnbound() {
        if (DEBUG) {
            HnPrintSdkLog.i(LOG_TAG, "ensureUnbound(), isBound =  " + isBound() + ", mBinding = " +
                    mBinding);
        }
        if (!isBound() && !mBinding) {
            return;
        }
        // Cancels a pending bind check so that it cannot report a death after a deliberate unbind.
        getMainHandler().removeCallbacksAndMessages(mServiceCheckObj);
        if (DEBUG) {
            HnPrintSdkLog.i(LOG_TAG, "ensureUnbound()");
        }
        // With mBinding cleared, onServiceConnected unbinds a connection that arrives later
        // instead of adopting it.
        mBinding = false;
        // Queued retries are dropped here rather than replayed on a future connection.
        mPendingCommands.clear();
        mDiscoveryStarted = false;
        mServiceDied = false;
        if (isBound()) {
            try {
                // Detaches the client first so the service stops calling RemotePrintServiceClient;
                // a RemoteException here is ignored and unbinding goes on.
                mHnPrintService.setClient(null);
            } catch (RemoteException re) {
                /* ignore */
            }
            // Unlinked before unbinding, so this object is not told about the binder's death after
            // it has let go of it.
            mHnPrintService.asBinder().unlinkToDeath(RemotePrintService.this,
                    0);
            mHnPrintService = null;
            mContext.unbindService(mServiceConnection);
        }
    }

    private boolean isBound() {
        return mHnPrintService != null;
    }

    /**
     * Handlers posted through this handler run one at a time on the main thread.
     */
    private Handler getMainHandler() {
        // Create instance when first used.
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    // Entry points of the shared dispatcher runnables (unnamed package)
    public static void runCheckServiceBound(RemotePrintService service) {
        // These static entry points call the handlers directly on whatever thread invokes them,
        // instead of posting to the main handler.
        service.handleCheckServiceBound();
    }

    public static void runStartPrinterDiscovery(RemotePrintService service) {
        service.handleStartPrinterDiscovery();
    }

    public static void runStopPrinterDiscovery(RemotePrintService service) {
        service.handleStopPrinterDiscovery();
    }

    public static void runStopPrinterMonitor(RemotePrintService service) {
        service.handleStopPrinterMonitor();
    }

    public static void runStopDiscoveryAndStopMonitoring(RemotePrintService service) {
        service.handleStopDiscoveryAndStopMonitoring();
    }

    public static void runCancelPrinterDeviceConfig(RemotePrintService service) {
        service.handleCancelPrinterDeviceConfig();
    }

    public static void runCancelScanJob(RemotePrintService service, HnScanJobId jobId) {
        service.handleCancelScanJob(jobId);
    }

    public static void runStartPrintJob(RemotePrintService service, HnPrintJobInfo printJobInfo) {
        service.handleStartPrintJob(printJobInfo);
    }

    public static void runRestartPrintJob(RemotePrintService service, HnPrintJobId printJobId) {
        service.handleRestartPrintJob(printJobId);
    }

    /**
     * Accepts a raw List and passes it on unchecked; handleAddMonitoringPrinters treats every
     * element as a PrinterId.
     */
    @SuppressWarnings("unchecked")
    public static void runAddMonitoringPrinters(RemotePrintService service, List printerIds) {
        service.handleAddMonitoringPrinters(printerIds);
    }

    public static void runRegisterAospCommandsListener(RemotePrintService service, IHnAospCmdsListener listener) {
        // Goes through the public register method, which binds and queues itself when unbound.
        service.registerAospCommandsListener(listener);
    }

    public static void runBinderDied(RemotePrintService service) {
        service.handleBinderDied();
    }

    public static void runDestroy(RemotePrintService service) {
        service.handleDestroy();
    }

    /**
     * Runs two seconds after a successful bindService; when there is still no binder, the bind is
     * still pending and no death has been reported, the silent bind is treated as a dead service.
     */
    private void handleCheckServiceBound() {
        HnPrintSdkLog.i(LOG_TAG, "handleCheckServiceBound");
        if (!isBound()) {
            if (mBinding && !mServiceDied) {
                handleBinderDied();
            }
        }
    }

    private void handleStartPrinterDiscovery() {
        HnPrintSdkLog.i(LOG_TAG, "handleStartPrinterDiscovery");
        // Example: two starts posted before the service connects both queue a retry; on connection
        // the first sets the flag and calls startDiscovery, and the second returns here.
        if (mDiscoveryStarted) {
            HnPrintSdkLog.i(LOG_TAG, "Printer Discovery already started, return");
            return;
        }
        if (!isBound()) {
            ensureBound();
            // The retry re-enters this handler, so the flag is checked again when it runs after
            // the connection completes.
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleStartPrinterDiscovery();
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "startPrinterDiscovery()");
            }
            try {
                mDiscoveryStarted = true;
                mHnPrintService.startDiscovery();
            } catch (RemoteException re) {
                HnPrintSdkLog.e(LOG_TAG, "Error starting printer dicovery.", re);
            }
        }
    }

    private void handleStopPrinterDiscovery() {
        HnPrintSdkLog.i(LOG_TAG, "handleStopPrinterDiscovery");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleStopPrinterDiscovery();
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "stopPrinterDiscovery()");
            }
            try {
                mDiscoveryStarted = false;
                mHnPrintService.stopDiscovery();
            } catch (RemoteException re) {
                HnPrintSdkLog.e(LOG_TAG, "Error stopping printer discovery.", re);
            }
        }
    }

    private void handleStartPrinterMonitor() {
        HnPrintSdkLog.i(LOG_TAG, "handleStartPrinterMonitor");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleStartPrinterMonitor();
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "startPrinterMonitor()");
            }
            try {
                mHnPrintService.startPrinterMonitor();
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error start printer monitor.", exception);
            }
        }
    }

    private void handleStopPrinterMonitor() {
        HnPrintSdkLog.i(LOG_TAG, "handleStopPrinterMonitor");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleStopPrinterMonitor();
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "stopPrinterMonitor()");
            }
            try {
                mHnPrintService.stopPrinterMonitor();
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error stop printer monitor.", exception);
            }
        }
    }

    private void handleStopDiscoveryAndStopMonitoring() {
        // Unlike the other handlers this never binds: with no binder it only logs a warning and
        // returns.
        if (!isBound()) {
            HnPrintSdkLog.w(LOG_TAG, "handleStopDiscoveryAndStopMonitoring service not bind");
            return;
        }
        HnPrintSdkLog.i(LOG_TAG, "handleStopDiscoveryAndStopMonitoring");
        // Monitored printers are removed before discovery is stopped, the same order handleDestroy
        // uses.
        stopAllMonitoringPrinters();
        // Calls stopDiscovery only when this object's flag says discovery was started.
        if (mDiscoveryStarted) {
            handleStopPrinterDiscovery();
        }
    }

    private void handleCancelPrinterDeviceConfig() {
        HnPrintSdkLog.i(LOG_TAG, "handleCancelPrinterDeviceConfig");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleCancelPrinterDeviceConfig();
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "cancelPrinterDeviceConfig()");
            }
            try {
                mHnPrintService.cancelPrinterDeviceConfig();
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error cancel printer device config.", exception);
            }
        }
    }

    private void handleGetPrinterInfoByNodeId(@NonNull String nodeId,
            @NonNull Consumer<HnPrinterInfo> consumer) {
        HnPrintSdkLog.i(LOG_TAG, "handleGetPrinterInfoByNodeId");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleGetPrinterInfoByNodeId(nodeId, consumer);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "getPrinterInfoByNodeId()");
            }
            try {
                // A new callback stub is created for each request, and the service answers through
                // it.
                mHnPrintService.getPrinterInfoByNodeId(nodeId, new IHnPrinterInfoCallback.Stub() {

                    @Override
                    public void onPrinterInfo(HnPrinterInfo printerInfo) {
                        // onPrinterInfo arrives on a binder thread, and the consumer is called
                        // there directly without posting to the main handler.
                        consumer.accept(printerInfo);
                    }
                });
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error get printer info by node id.", exception);
            }
        }
    }

    private void handleConfigPrinterDevice(@NonNull PrinterId printerId, String ssId, String password,
            IHnConfigCallback configCallback) {
        HnPrintSdkLog.i(LOG_TAG, "handleConfigPrinterDevice");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleConfigPrinterDevice(printerId, ssId, password, configCallback);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "configPrinterDevice()");
            }
            try {
                // The result comes back through configCallback, not through PrintServiceCallbacks.
                mHnPrintService.configPrinterDevice(printerId, ssId, password, configCallback);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error config printer device.", exception);
            }
        }
    }

    private void handleStartScanJob(@NonNull HnScanJobInfo scanJobInfo) {
        HnPrintSdkLog.i(LOG_TAG, "handleStartScanJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleStartScanJob(scanJobInfo);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "startScanJob()");
            }
            try {
                mHnPrintService.startScanJob(scanJobInfo);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error start scan job.", exception);
            }
        }
    }

    private void handleCancelScanJob(@NonNull HnScanJobId jobId) {
        HnPrintSdkLog.i(LOG_TAG, "handleCancelScanJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleCancelScanJob(jobId);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "cancelScanJob()");
            }
            try {
                mHnPrintService.cancelScanJob(jobId);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error cancel scan job.", exception);
            }
        }
    }

    private void handleStartPrintJob(@NonNull HnPrintJobInfo hnPrintJobInfo) {
        HnPrintSdkLog.i(LOG_TAG, "handleStartPrintJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleStartPrintJob(hnPrintJobInfo);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "startPrintJob()");
            }
            try {
                mHnPrintService.startPrintJob(hnPrintJobInfo);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error start print job.", exception);
            }
        }
    }

    private void handleCancelPrintJob(@NonNull HnPrintJobId printJobId) {
        HnPrintSdkLog.i(LOG_TAG, "handleCancelPrintJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleCancelPrintJob(printJobId);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "cancelPrintJob()");
            }
            try {
                mHnPrintService.cancelPrintJob(printJobId);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error cancel print job.", exception);
            }
        }
    }

    private void handleDeleteMonitoringPrinters(@NonNull List<PrinterId> printerIds) {
        HnPrintSdkLog.i(LOG_TAG, "handleDeleteMonitoringPrinters");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleDeleteMonitoringPrinters(printerIds);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "deleteMonitoringPrinters()");
            }
            try {
                // List.remove(Object) drops the first equal entry, and ids that are not in the
                // local list are ignored; the local record is updated before the remote call.
                for (PrinterId printer : printerIds) {
                    mMonitoringPrinterIdList.remove(printer);
                }
                // The full list is sent as given, including ids that were not being monitored
                // locally.
                mHnPrintService.deleteMonitoringPrinters(printerIds);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error delete monitoring printers.", exception);
            }
        }
    }

    private void handleAddMonitoringPrinters(@NonNull List<PrinterId> printerIds) {
        HnPrintSdkLog.i(LOG_TAG, "handleAddMonitoringPrinters");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleAddMonitoringPrinters(printerIds);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "addMonitoringPrinters()");
            }
            try {
                for (PrinterId printer : printerIds) {
                    // Example: adding [A, B] while A is already monitored leaves the local list
                    // holding one A and one B, but the service still receives both ids.
                    if (!mMonitoringPrinterIdList.contains(printer)) {
                        mMonitoringPrinterIdList.add(printer);
                    }
                }
                mHnPrintService.addMonitoringPrinters(printerIds);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error add monitoring printers.", exception);
            }
        }
    }

    private void handleRestartPrintJob(@NonNull HnPrintJobId printJobId) {
        HnPrintSdkLog.i(LOG_TAG, "handleRestartPrintJob");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                public void run() {
                    handleRestartPrintJob(printJobId);
                }
            });
        } else {
            if (DEBUG) {
                HnPrintSdkLog.i(LOG_TAG, "restartPrintJob()");
            }
            try {
                mHnPrintService.restartPrintJob(printJobId);
            } catch (RemoteException exception) {
                HnPrintSdkLog.e(LOG_TAG, "Error restart print job.", exception);
            }
        }
    }

    /**
     * Drops the current binder, marks the service dead and tells the owner. It is reached from
     * binderDied, a failed bind, a failed linkToDeath or setClient, the bind timeout and
     * onServiceDisconnected.
     */
    private void handleBinderDied() {
        HnPrintSdkLog.e(LOG_TAG, "handleBinderDied");
        if (mHnPrintService != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when this recipient is not linked,
                // so that case is caught and the cleanup continues.
                mHnPrintService.asBinder().unlinkToDeath(RemotePrintService.this,
                        0);
            } catch (NoSuchElementException nsee) {
                HnPrintSdkLog.e(LOG_TAG, "handleBinderDied Unable to unlinkToDeath!", nsee);
            }
        }
        // The monitoring list and the pending queue are left as they are; only the binder and the
        // flags are reset.
        mHnPrintService = null;
        mServiceDied = true;
        mDiscoveryStarted = false;
        mCallbacks.onServiceDied(RemotePrintService.this);
    }

    /**
     * Stop requests go out while a binder may still be held, and only then does ensureUnbound
     * release it. If unbound, those requests only queue and start a bind, ensureUnbound then
     * empties the queue, and mDestroyed makes onServiceConnected reject the late connection.
     */
    private void handleDestroy() {
        HnPrintSdkLog.i(LOG_TAG, "handleDestroy");
        stopAllMonitoringPrinters();
        if (mDiscoveryStarted) {
            handleStopPrinterDiscovery();
        }
        ensureUnbound();
        mDestroyed = true;
    }

    private void stopAllMonitoringPrinters() {
        HnPrintSdkLog.i(LOG_TAG, "stopAllMonitoringPrinters");
        // When no printers are being monitored, nothing is sent to the service.
        if (!mMonitoringPrinterIdList.isEmpty()) {
            // Pass a copy: the delete handler removes entries from the monitoring list.
            handleDeleteMonitoringPrinters(new ArrayList<>(mMonitoringPrinterIdList));
        }
    }

    /**
     * Static with a weak reference, so the binder stub, which the service process can keep
     * referenced, does not keep this RemotePrintService in memory; once that object is collected,
     * every callback is dropped.
     */
    private static final class RemotePrintServiceClient extends IHnPrintServiceClient.Stub {
        private final WeakReference<RemotePrintService> mWeakService;

        RemotePrintServiceClient(RemotePrintService service) {
            mWeakService = new WeakReference<>(service);
        }

        /**
         * The callbacks in this class arrive on binder threads and are forwarded directly, without
         * posting to the main handler.
         */
        @Override
        public void onPrinterFound(HnPrinterInfo printer) {
            RemotePrintService service = mWeakService.get();
            if (service != null) {
                service.mCallbacks.onPrintersFound(printer);
            }
        }

        @Override
        public void onPrinterStatusUpdate(HnPrinterStatus hnPrinterStatus) {
            RemotePrintService service = mWeakService.get();
            if (service != null) {
                service.mCallbacks.onPrinterStatusUpdate(hnPrinterStatus);
            }
        }

        @Override
        public void writePrintJobData(HnPrintJobId printJobId, ParcelFileDescriptor fd) {
            RemotePrintService service = mWeakService.get();
            if (service != null) {
                // The descriptor from the service is handed to the job manager along with the job
                // id.
                service.mPrintJobManager.writePrintJobData(fd, printJobId);
            }
        }

        @Nullable
        @Override
        public HnPrintJobInfo getPrintJobInfo(HnPrintJobId printJobId) {
            // Returns null when the owning object has been collected, so the service then gets no
            // job info.
            RemotePrintService service = mWeakService.get();
            if (service != null) {
                return service.mPrintJobManager.getPrintJobInfo(printJobId);
            }
            return null;
        }

        @Override
        public void onPrintJobStateChanged(HnPrintJobId printJobId, int state, String errMsg, int errCode) {
            RemotePrintService service = mWeakService.get();
            if (service != null) {
                // The state, error message and error code are passed to the job manager unchanged.
                service.mPrintJobManager.setPrintJobState(printJobId, state, errMsg, errCode);
            }
        }

        @Override
        public void onPrintPageProgressChange(HnPrintJobId hnPrintJobId, int currentPage, int totalPages, int currentCopy,
                int totalCopies, String customInfo) {
            RemotePrintService service = mWeakService.get();
            if (service != null) {
                service.mPrintJobManager.setPrintPageProgress(hnPrintJobId, currentPage, totalPages,
                        currentCopy, totalCopies, customInfo);
            }
        }

        @Override
        public void onScanJobStateChanged(HnScanJobId hnScanJobId, int jobState, ParcelFileDescriptor fd) {
            RemotePrintService service = mWeakService.get();
            if (service != null) {
                // The descriptor is passed to the callback as received; this class neither reads
                // nor closes it.
                service.mCallbacks.onScanJobStateUpdate(hnScanJobId, jobState, fd);
            }
        }
    }

    /**
     * Inner class so that it can reach this object's fields; its callbacks run on the main thread,
     * the same thread as the posted handlers.
     */
    private class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            HnPrintSdkLog.i(LOG_TAG, "onServiceConnected, mDestroyed= " + mDestroyed + ", mBinding = "
                    + mBinding + ", mServiceDied = " + mServiceDied);
            // A connection arriving, whether accepted or rejected, cancels the two-second bind
            // check.
            getMainHandler().removeCallbacksAndMessages(mServiceCheckObj);
            // Rejects connections nobody is waiting for: after destroy, or after ensureUnbound
            // cleared mBinding.
            if (mDestroyed || !mBinding) {
                mContext.unbindService(mServiceConnection);
                mBinding = false;
                return;
            }
            mBinding = false;
            // asInterface wraps the binder in the service interface; from here on isBound is true.
            mHnPrintService = IHnPrintService.Stub.asInterface(service);
            try {
                // Throws RemoteException if the binder has already died, and that is handled as a
                // death.
                service.linkToDeath(RemotePrintService.this, 0);
            } catch (RemoteException re) {
                handleBinderDied();
                return;
            }
            try {
                mHnPrintService.setClient(mPrintServiceClient);
                // The product id from HnPrintManager is sent right after the client and before any
                // queued command runs.
                mHnPrintService.setProductId(HnPrintManager.getInstance(null).getProductId());
            } catch (RemoteException re) {
                HnPrintSdkLog.e(LOG_TAG, "Error setting client for: " + service, re);
                handleBinderDied();
                return;
            }
            synchronized (mLock) {
            }
            // Runs the queued retries in the order they were added; each one now finds a binder
            // and calls the service.
            while (!mPendingCommands.isEmpty()) {
                Runnable pendingCommand = mPendingCommands.remove(0);
                pendingCommand.run();
            }
            // Marks the service alive again once the connection is set up and the queue has run.
            mServiceDied = false;
        }

        /**
         * Called when the service process goes away while the binding stays in place. It reports
         * the death unless that death was already handled, and it does not unbind.
         */
        public void onServiceDisconnected(ComponentName name) {
            HnPrintSdkLog.i(LOG_TAG, "onServiceDisconnected");
            getMainHandler().removeCallbacksAndMessages(mServiceCheckObj);
            mBinding = false;
            if (!mServiceDied) {
                handleBinderDied();
            }
        }
    }

    /**
     * Implemented by the owner of this object: the first three are called from
     * RemotePrintServiceClient as the service reports, and onServiceDied is called from
     * handleBinderDied.
     */
    public interface PrintServiceCallbacks {
        void onPrintersFound(HnPrinterInfo printer);

        void onPrinterStatusUpdate(HnPrinterStatus hnPrinterStatus);

        void onScanJobStateUpdate(HnScanJobId hnScanJobId, int jobState,
                ParcelFileDescriptor fd);

        void onServiceDied(RemotePrintService service);
    }
}
