/*
 * Forwards print-job state changes and command-listener registration to
 * AospPrintCommunicationService over a service binding. Public calls post onto this Handler's
 * looper, and each handle method then calls the service directly when a stub is held, or else
 * queues a retry of itself and starts a bind if none is pending. onServiceConnected stores the
 * stub and replays the queued retries in the order they were added. onServiceDisconnected drops
 * the stub and clears the binding flag, so the next call binds again. The constructor binds at
 * once, and destroy posts an unbind.
 */
package com.hihonor.print.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;


/**
 * AOSP适配：我方打印服务和系统print服务通信的Provider，封装系统print服务通信Binder流程不可控的动作
 *
 */
public class AospPrintCommunicationProvider extends Handler implements ServiceConnection {
    /**
     * The constructor binds at once and sets mIsBinding, so its bind counts as in flight just
     * like later binds started through ensureBindService.
     */
    private static final String TAG = "AospPrintCommunicationProvider";
    /**
     * True from a bind (constructor or connectToService) until disconnectToService. It keeps ensureBindService from
     * starting a second bind while one is still pending.
     */
    private boolean mIsBinding = false;

    /**
     * Non-null only between onServiceConnected and disconnectToService; isBound and getService
     * both read it.
     */
    private IPrintAssistantAospCommService mServiceStub;
    /**
     * Retries queued while no stub is held; onServiceConnected runs them first-in first-out.
     */
    private final ArrayList<Runnable> mPendingCommands = new ArrayList<>();
    private Context mContext;

    public AospPrintCommunicationProvider(Context context) {
        mContext = context;
        Intent intent = new Intent(mContext, AospPrintCommunicationService.class);
        //在此处绑定服务
        mIsBinding = true;
        mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        HnPrintSdkLog.i(TAG, "bindService");
    }

    public void destroy() {
        // Posted like the other public calls, so the unbind is ordered after commands that are
        // already queued on this handler.
        post(() -> handleDestroy());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        HnPrintSdkLog.i(TAG, "onServiceConnected");
        // Each queued command re-enters its handle method, which now sees isBound true and calls
        // the service instead of queuing again.
        mServiceStub = IPrintAssistantAospCommService.Stub.asInterface(service);
        while (!mPendingCommands.isEmpty()) {
            Runnable command = mPendingCommands.remove(0);
            command.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        HnPrintSdkLog.i(TAG, "onServiceDisconnected");
        // Clears the stub and unbinds, so a later command starts a fresh bind through
        // ensureBindService.
        disconnectToService();
    }

    public void notifyAospJobStateChange(HnPrintJobInfo info) {
        // Posting runs the handle method on the looper of the thread that built this Handler,
        // whatever thread the caller is on.
        post(() -> runNotifyAospJobStateChange(info));
    }

    public void registerAospCommandsListener(IHnAospCmdsListener listener) {
        post(() -> runRegisterAospCommandsListener(listener));
    }

    public void unregisterAospCommandsListener(IHnAospCmdsListener listener) {
        post(() -> runUnregisterAospCommandsListener(listener));
    }

    private void handleNotifyAospJobStateChange(HnPrintJobInfo info) {
        if (isBound()) {
            getService().notifyAospJobStateChange(info);
        } else {
            // The retry holds the same info object, so the service later receives exactly what was
            // passed in.
            mPendingCommands.add(() -> runHandleNotifyAospJobStateChange(info));
            ensureBindService();
        }
    }

    private void handleRegisterAospCommandsListener(IHnAospCmdsListener listener) {
        if (isBound()) {
            getService().registerAospCommandsListener(listener);
        } else {
            mPendingCommands.add(() -> runHandleRegisterAospCommandsListener(listener));
            ensureBindService();
        }
    }

    private void handleUnregisterAospCommandsListener(IHnAospCmdsListener listener) {
        if (isBound()) {
            getService().unregisterAospCommandsListener(listener);
        } else {
            mPendingCommands.add(() -> runHandleUnregisterAospCommandsListener(listener));
            ensureBindService();
        }
    }

    //服务绑定、销毁
    private void connectToService() {
        // Set before bindService so that a command arriving before onServiceConnected does not
        // start a second bind.
        mIsBinding = true;
        Intent intent = new Intent(mContext, AospPrintCommunicationService.class);
        mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        HnPrintSdkLog.i(TAG, "bindService");
    }

    private void disconnectToService() {
        // Cleared even when no stub is held, so the next command may bind again.
        mIsBinding = false;
        if (mServiceStub != null) {
            mContext.unbindService(this);
            mServiceStub = null;
        }
    }

    private void ensureBindService() {
        // Binds only when neither a bind is pending nor a stub is held; several commands queued
        // before connection share one bind.
        if (!mIsBinding && !isBound()) {
            connectToService();
        }
    }

    private boolean isBound() {
        return mServiceStub != null;
    }

    @Nullable
    private AospPrintCommunicationService getService() {
        if (mServiceStub == null) {
            return null;
        }
        // Reaches the service instance by casting the stub to the service's binder class and
        // asking it for its enclosing service; null while not connected.
        return ((AospPrintCommunicationService.AospPrintCommunication) mServiceStub).getService();
    }

    private void handleDestroy() {
        // Nothing to unbind if no bind is outstanding.
        if (!mIsBinding) {
            return;
        }
        mContext.unbindService(this);
        HnPrintSdkLog.i(TAG, "handleDestroy");
    }

    // Entry point of the shared dispatcher runnable (unnamed package)
    public static void callHandleUnregisterAospCommandsListener(AospPrintCommunicationProvider provider,
            IHnAospCmdsListener listener) {
        // Calls the handle method directly on the caller's thread, with no post.
        provider.handleUnregisterAospCommandsListener(listener);
    }

    /**
     * The run and runHandle wrappers all forward to the matching handle method; the run ones are
     * posted by the public calls, the runHandle ones are queued while unbound.
     */
    private void runHandleUnregisterAospCommandsListener(IHnAospCmdsListener listener) {
        handleUnregisterAospCommandsListener(listener);
    }

    private void runUnregisterAospCommandsListener(IHnAospCmdsListener listener) {
        handleUnregisterAospCommandsListener(listener);
    }

    private void runHandleRegisterAospCommandsListener(IHnAospCmdsListener listener) {
        handleRegisterAospCommandsListener(listener);
    }

    private void runRegisterAospCommandsListener(IHnAospCmdsListener listener) {
        handleRegisterAospCommandsListener(listener);
    }

    private void runHandleNotifyAospJobStateChange(HnPrintJobInfo printJobInfo) {
        handleNotifyAospJobStateChange(printJobInfo);
    }

    private void runNotifyAospJobStateChange(HnPrintJobInfo info) {
        handleNotifyAospJobStateChange(info);
    }
}
