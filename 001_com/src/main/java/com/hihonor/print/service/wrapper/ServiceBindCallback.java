/*
 * Receives bind and unbind events from the resource service for one DexResourceLoadManager and
 * forwards each through the manager's main handler. The connect event leads the manager to
 * register its notifier and start the download. The disconnect event only changes its state.
 */
package com.hihonor.print.service.wrapper;

import android.os.Handler;
import android.os.Message;

import com.hihonor.hwddmp.resourcemanage.IBindCallback;
import com.hihonor.print.util.HnPrintSdkLog;

class ServiceBindCallback implements IBindCallback {
    final DexResourceLoadManager mManager;

    ServiceBindCallback(DexResourceLoadManager manager) {
        mManager = manager;
    }

    private void handleServiceConnected() {
        mManager.handleOnServiceConnected();
    }

    private void handleServiceDisconnected() {
        mManager.handleOnServiceDisconnected();
    }

    @Override
    public void onServiceConnected() {
        HnPrintSdkLog.i("DexResourceLoadManager", "onServiceConnected");
        // Read once. After destroy the handler is null and the event is dropped.
        Handler mainHandler = mManager.mMainHandler;
        if (mainHandler != null) {
            Message message = Message.obtain(mainHandler, new SingleArgSwitchRunnable(0, this));
            mainHandler.sendMessage(message);
        }
    }

    @Override
    public void onServiceDisconnected() {
        HnPrintSdkLog.i("DexResourceLoadManager", "onServiceDisconnected");
        Handler mainHandler = mManager.mMainHandler;
        if (mainHandler != null) {
            Message message = Message.obtain(mainHandler, new SingleArgRunnable(0, this));
            mainHandler.sendMessage(message);
        }
    }

    /**
     * Static entry points that take the callback explicitly and forward the event to the manager.
     */
    public static void runOnServiceConnected(ServiceBindCallback handler) {
        handler.handleServiceConnected();
    }

    public static void runOnServiceDisconnected(ServiceBindCallback handler) {
        handler.handleServiceDisconnected();
    }
}
