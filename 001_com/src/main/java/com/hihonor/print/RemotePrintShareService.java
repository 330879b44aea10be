/*
 * Connects app code to a print-share service bound by intent action within the app's own package,
 * and forwards requests to it over the IHnPrintShareService interface. Public methods check their
 * arguments and post the work to a main-looper handler, so every handle method and every change to
 * the binding flags and pending queue runs on the main thread. If no connection exists yet, or a
 * bind is in flight, a handle method queues a runnable that repeats itself and starts a bind.
 * onServiceConnected then stores the service, links to its death and replays the queue in order.
 * destroy and binderDied go through the same handler and end in ensureUnBound.
 */
package com.hihonor.print;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.service.IHnPrintShareService;
import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.IHnRequestSelfFoundPrintersCallback;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;

/**
 * Adapter for printshare service.
 * <p>
 * 1.提供统一的接口给外部调用 2.封装Binder,并维护Binder的生命周期
 */
public class RemotePrintShareService implements IBinder.DeathRecipient {
    private static final String TAG = "RemotePrintShareService";

    /** 进行本地业务与自发现Binder的绑定 */
    private static final String ACTION_HN_PRINT_SHARE_SERVICE = "com.hihonor.print.service.share.HnPrintShareService";

    /**
     * FIFO queue of handle calls that arrived before the service was connected. It is drained by
     * onServiceConnected and cleared by ensureUnBound, and it is only touched on the main thread,
     * so it needs no lock.
     */
    private final ArrayList<Runnable> mPendingCommands = new ArrayList<>();

    /**
     * One instance serves both bindService and unbindService, because unbinding must pass the same
     * connection object that was bound.
     */
    private final ServiceConnection mServiceConnection;

    private final Context mContext;

    /**
     * Bound to the main looper, so posted work runs in order with the ServiceConnection callbacks,
     * which Android also delivers on the main thread.
     */
    private final Handler mHandler;

    private final PrintShareCallback mCallback;

    /**
     * Non-null only between onServiceConnected and a disconnect or unbind. isBound is simply a
     * null check on this field.
     */
    private IHnPrintShareService mService;

    /**
     * True from the bindService request until onServiceConnected, a failed bind, or ensureUnBound.
     * While it is set, handle methods queue instead of calling the service.
     */
    private boolean mIsBinding;

    /**
     * True from a successful bindService call until unbindService is called.
     */
    private boolean mHasBinding;

    /**
     * Set once by handleDestroy and never cleared. After that, ensureBound refuses to bind and a
     * late onServiceConnected unbinds at once.
     */
    private boolean mDestroyed;

    /**
     * 构造方法
     * @param context Context
     * @param callback PrintShareCallback
     */
    public RemotePrintShareService(@NonNull Context context, @Nullable PrintShareCallback callback) {
        mContext = context;
        mCallback = callback;
        mHandler = new Handler(Looper.getMainLooper());
        mServiceConnection = new RemoteServiceConnection();
        // The first bind starts here on the constructing thread rather than through the handler,
        // so a connection may already be pending before any request is posted.
        ensureBound();
    }

    // Entry points of the shared dispatcher runnables (unnamed package)
    public static void dispatchBinderDied(RemotePrintShareService service) {
        service.handleBinderDied();
    }

    public static void dispatchHandleSetPrinterConnectStatus(int status, RemotePrintShareService service,
            String rawId) {
        service.handleSetPrinterConnectStatus(status, rawId);
    }

    public static void dispatchOnReceivePrinterConnected(RemotePrintShareService service, String rawId,
            boolean hasPrintFunc) {
        service.handleOnReceivePrinterConnectedToCtrlCenter(rawId, hasPrintFunc);
    }

    public static void dispatchHandleGetOnlineSelfFoundPrinters(RemotePrintShareService service,
            IHnRequestSelfFoundPrintersCallback callback) {
        service.handleGetOnlineSelfFoundPrinters(callback);
    }

    public static void dispatchHandleRegisterSelfFoundListener(RemotePrintShareService service,
            IHnPrinterSelfFoundCallback callback) {
        service.handleRegisterPrinterSelfFoundListener(callback);
    }

    public static void dispatchHandleUnregisterSelfFoundListener(RemotePrintShareService service,
            IHnPrinterSelfFoundCallback callback) {
        service.handleUnregisterPrinterSelfFoundListener(callback);
    }

    /**
     * Forwards to the same handler as dispatchHandleUnregisterSelfFoundListener; the two entry
     * points behave identically.
     */
    public static void dispatchUnregisterSelfFoundListener(RemotePrintShareService service,
            IHnPrinterSelfFoundCallback callback) {
        service.handleUnregisterPrinterSelfFoundListener(callback);
    }

    private void handleBinderDied() {
        // A death already seen by onServiceDisconnected leaves no reference, and a bind started
        // since then must be kept.
        if (!isBound()) {
            return;
        }
        // Clears the in-flight flag, unlinks and drops the service reference and empties the
        // queue, and releases the binding if one is held.
        ensureUnBound();
    }

    /**
     * Every handle method below follows this shape: if not connected, or if a bind is in flight,
     * it queues a copy of itself, asks ensureBound for a single bind, and returns; otherwise it
     * calls the service directly.
     */
    private void handleSetPrinterConnectStatus(int status, @Nullable String rawId) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    // When this replays from onServiceConnected, mService is already set and
                    // mIsBinding is false, so the call reaches the service instead of being queued
                    // again.
                    handleSetPrinterConnectStatus(status, rawId);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleSetPrinterConnectStatus status=" + status);
        try {
            mService.setPrinterConnectStatus(status, rawId);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleSetPrinterConnectStatus RemoteException");
        }
    }

    private void handleOnReceivePrinterConnectedToCtrlCenter(@NonNull String rawId,
            boolean hasPrintFunc) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleOnReceivePrinterConnectedToCtrlCenter(rawId, hasPrintFunc);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleOnReceivePrinterConnectedToCtrlCenter");
        try {
            mService.onReceivePrinterConnectedToCtrlCenter(rawId, hasPrintFunc);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleOnReceivePrinterConnectedToCtrlCenter RemoteException");
        }
    }

    /**
     * Reached only through the public onReceivePrinterDisconnectedToCtrlCenter; no dispatcher
     * calls it.
     */
    private void handleOnReceivePrinterDisconnectedToCtrlCenter(@NonNull String rawId) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleOnReceivePrinterDisconnectedToCtrlCenter(rawId);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleOnReceivePrinterDisconnectedToCtrlCenter");
        try {
            mService.onReceivePrinterDisconnectedToCtrlCenter(rawId);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleOnReceivePrinterDisconnectedToCtrlCenter RemoteException");
        }
    }

    /**
     * Unlike most handlers, this one and handleDeletePrinterFromTrustCircle log only on failure.
     */
    private void handleAddPrinterToTrustCircle(@NonNull PrinterId printerId) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleAddPrinterToTrustCircle(printerId);
                }
            });
            ensureBound();
            return;
        }
        try {
            mService.addPrinterToTrustCircle(printerId);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleAddPrinterToTrustCircle RemoteException");
        }
    }

    private void handleDeletePrinterFromTrustCircle(@NonNull PrinterId printerId) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleDeletePrinterFromTrustCircle(printerId);
                }
            });
            ensureBound();
            return;
        }
        try {
            mService.deletePrinterFromTrustCircle(printerId);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleDeletePrinterFromTrustCircle RemoteException");
        }
    }

    /**
     * The callback is handed to the remote service, which replies through it; this method returns
     * nothing itself.
     */
    private void handleGetConnectedCtrlCenterPrinters(
            @NonNull IHnRequestSelfFoundPrintersCallback callback) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleGetConnectedCtrlCenterPrinters(callback);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleGetConnectedCtrlCenterPrinters");
        try {
            mService.getConnectedToCtrlCenterPrinter(callback);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleGetConnectedCtrlCenterPrinters RemoteException");
        }
    }

    private void handleGetOnlineSelfFoundPrinters(
            @NonNull IHnRequestSelfFoundPrintersCallback callback) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleGetOnlineSelfFoundPrinters(callback);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleGetOnlineSelfFoundPrinters");
        try {
            mService.getOnlineSelfFoundPrinters(callback);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleGetOnlineSelfFoundPrinters RemoteException");
        }
    }

    /**
     * The id reaches the service unchanged; no range is checked on this side.
     */
    private void handleOnReceiveCtrlCenterOperate(int id) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleOnReceiveCtrlCenterOperate(id);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleOnReceiveCtrlCenterOperate id=" + id);
        try {
            mService.onReceiveCtrlCenterOperate(id);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleOnReceiveCtrlCenterOperate RemoteException");
        }
    }

    private void handleRegisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleRegisterPrinterSelfFoundListener(callback);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleRegisterPrinterSelfFoundListener");
        try {
            mService.registerPrinterSelfFoundListener(callback);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleRegisterPrinterSelfFoundListener RemoteException");
        }
    }

    private void handleUnregisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
        if (!isBound() || mIsBinding) {
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleUnregisterPrinterSelfFoundListener(callback);
                }
            });
            ensureBound();
            return;
        }
        HnPrintSdkLog.i(TAG, "handleUnregisterPrinterSelfFoundListener");
        try {
            mService.unregisterPrinterSelfFoundListener(callback);
        }
        catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleUnregisterPrinterSelfFoundListener RemoteException");
        }
    }

    /**
     * The flag is set before unbinding, so a connection that completes later is refused in
     * onServiceConnected.
     */
    private void handleDestroy() {
        mDestroyed = true;
        ensureUnBound();
    }

    private boolean isBound() {
        return mService != null;
    }

    /**
     * 绑定自发现Service
     */
    private void ensureBound() {
        HnPrintSdkLog.i(TAG, "ensureBound, isBound = " + isBound() + ", mBinding = " + mIsBinding);
        // Repeated calls while a bind is in flight return here, so bindService is issued once and
        // all queued commands wait for that one connection. After destroy nothing is bound again.
        if (mDestroyed || isBound() || mIsBinding) {
            return;
        }
        mIsBinding = true;
        final Intent intent = new Intent(ACTION_HN_PRINT_SHARE_SERVICE);
        // Restricting the intent to this app's package lets bindService resolve it; bindService
        // rejects purely implicit intents on current Android.
        intent.setPackage(mContext.getPackageName());
        final boolean success = mContext.bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        if (success) {
            mHasBinding = true;
        }
        if (!success) {
            HnPrintSdkLog.e(TAG, "bindService fail");
            mIsBinding = false;
            // Nothing is bound at this point, so handleBinderDied returns immediately. Queued
            // commands stay in the queue, and the next handle call tries to bind again.
            handleBinderDied();
        }
    }

    /**
     * 清除与自发现service的连接状态及待执行请求
     */
    private void ensureUnBound() {
        HnPrintSdkLog.i(TAG, "ensureUnBound, isBound = " + isBound() + ", mBinding = " + mIsBinding);
        // A held service binding is always released.
        if (mHasBinding) {
            mHasBinding = false;
            mContext.unbindService(mServiceConnection);
        }
        // Nothing more to clear when there is neither a connection nor a bind in progress.
        if (!isBound() && !mIsBinding) {
            return;
        }
        // Pending commands are dropped here, not replayed: after an unbind, no queued request
        // reaches the service.
        mIsBinding = false;
        if (mService != null) {
            // Unlinking stops binderDied from firing for a binder this object has already let go
            // of.
            mService.asBinder().unlinkToDeath(this, 0);
            mService = null;
        }
        mPendingCommands.clear();
    }

    /**
     * client -> service
     *
     * @param rawId String
     */
    public void onReceivePrinterConnectedToCtrlCenter(
            @NonNull final String rawId, final boolean hasPrintFunc) {
        // TextUtils.isEmpty is true for both null and an empty string, so either one is dropped
        // without posting.
        if (TextUtils.isEmpty(rawId)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleOnReceivePrinterConnectedToCtrlCenter(rawId, hasPrintFunc);
            }
        });
    }

    /**
     * client -> service
     *
     * @param rawId String
     */
    public void onReceivePrinterDisconnectedToCtrlCenter(@NonNull final String rawId) {
        if (TextUtils.isEmpty(rawId)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleOnReceivePrinterDisconnectedToCtrlCenter(rawId);
            }
        });
    }

    /**
     * client -> service
     * 添加打印机到信任圈
     *
     * @param printerId PrinterId
     */
    public void addPrinterToTrustCircle(@NonNull final PrinterId printerId) {
        // @NonNull is only an annotation hint, so this runtime check is what actually keeps a null
        // id from being queued.
        if (printerId == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleAddPrinterToTrustCircle(printerId);
            }
        });
    }

    /**
     * client -> service
     * 从信任圈中删除打印机
     *
     * @param printerId PrinterId
     */
    public void deletePrinterFromTrustCircle(@NonNull final PrinterId printerId) {
        if (printerId == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleDeletePrinterFromTrustCircle(printerId);
            }
        });
    }

    /**
     * API 接口
     *
     * @param callback IHnRequestSelfFoundPrintersCallback
     */
    public void getConnectedCtrlCenterPrinters(
            @NonNull final IHnRequestSelfFoundPrintersCallback callback) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleGetConnectedCtrlCenterPrinters(callback);
            }
        });
    }

    /**
     * API 接口
     *
     * @param callback IHnRequestSelfFoundPrintersCallback
     */
    public void getOnlineSelfFoundPrinters(
            @NonNull final IHnRequestSelfFoundPrintersCallback callback) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleGetOnlineSelfFoundPrinters(callback);
            }
        });
    }

    /**
     * API 接口
     *
     * @param operateId int
     */
    public void onReceiveCtrlCenterOperate(final int operateId) {
        // No argument check here; every id is posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleOnReceiveCtrlCenterOperate(operateId);
            }
        });
    }

    /**
     * API 接口
     *
     * @param callback IHnPrinterSelfFoundCallback
     */
    public void registerPrinterSelfFoundListener(@NonNull final IHnPrinterSelfFoundCallback callback) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRegisterPrinterSelfFoundListener(callback);
            }
        });
    }

    /**
     * API 接口
     *
     * @param status int,连接状态
     * @param rawId  String
     */
    public void setPrinterConnectStatus(int status, @Nullable String rawId) {
        // rawId may be null and is passed to the service as is; only status is logged.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleSetPrinterConnectStatus(status, rawId);
            }
        });
    }

    /**
     * API 接口
     *
     * @param callback IHnPrinterSelfFoundCallback
     */
    public void unregisterPrinterSelfFoundListener(@NonNull final IHnPrinterSelfFoundCallback callback) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleUnregisterPrinterSelfFoundListener(callback);
            }
        });
    }

    /**
     * 销毁自发现Binder
     */
    public void destroy() {
        // Posted like every other request, so commands posted earlier still run, or are queued,
        // before the unbind clears them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleDestroy();
            }
        });
    }

    /**
     * The system calls this on a binder thread; posting moves the cleanup onto the main thread
     * with the rest of the state changes.
     */
    @Override
    public void binderDied() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleBinderDied();
            }
        });
    }

    /**
     * 本地Binder连接
     */
    private final class RemoteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            HnPrintSdkLog.i(TAG, "onServiceConnected");
            // A connection that arrives after destroy is released at once, and the queue is
            // neither touched nor run.
            if (mDestroyed) {
                mContext.unbindService(mServiceConnection);
                return;
            }
            mIsBinding = false;
            // mIsBinding is cleared and mService set before replay, so each replayed handle method
            // takes its direct-call branch.
            mService = IHnPrintShareService.Stub.asInterface(iBinder);
            try {
                iBinder.linkToDeath(RemotePrintShareService.this, 0);
            }
            catch (RemoteException e) {
                HnPrintSdkLog.e(TAG, "linkToDeath RemoteException");
                mService = null;
                // ensureUnBound returns early when neither bound nor binding, and both are already
                // false here, so the queue must be cleared explicitly.
                mPendingCommands.clear();
                ensureUnBound();
                return;
            }
            // 执行未完成的功能请求
            while (!mPendingCommands.isEmpty()) {
                final Runnable pendingCommand = mPendingCommands.remove(0);
                pendingCommand.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            HnPrintSdkLog.i(TAG, "onServiceDisconnected");
            // Only the reference is dropped: the binding flag, the death link and the queue stay
            // as they are, so the next request queues and goes through ensureBound again.
            mService = null;
        }
    }

    /**
     * 调用方回调接口
     */
    public interface PrintShareCallback {
    }
}
