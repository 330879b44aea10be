/*
 * Receives resource service notifications for one DexResourceLoadManager and re-posts each to that
 * manager's main handler. This way the manager's state and listener list are changed only on the
 * main looper. Nothing is delivered once destroy has cleared the manager's handler.
 */
package com.hihonor.print.service.wrapper;

import android.os.Handler;
import android.os.Message;

import com.hihonor.hwddmp.resourcemanage.DownloadInfo;
import com.hihonor.hwddmp.resourcemanage.IResourceNotify;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.print.util.HnPrintSdkLog;

class ResourceNotifyCallback implements IResourceNotify {
    final DexResourceLoadManager mManager;

    ResourceNotifyCallback(DexResourceLoadManager manager) {
        mManager = manager;
    }

    private void dispatchOnProcess(int downloadId, int bytesDownload, int bytesTotal) {
        mManager.handleResourceNotifyOnProcess(downloadId, bytesDownload, bytesTotal);
    }

    /**
     * Only the state reaches the manager; the integer result code is just logged in onResult.
     */
    private void dispatchOnResult(ResourceState state) {
        mManager.handleResourceNotifyOnResult(state);
    }

    private void dispatchOnState(DownloadInfo info) {
        mManager.handleResourceNotifyOnState(info);
    }

    @Override
    public void onProcess(final int downloadId, final int bytesDownload, final int bytesTotal) {
        HnPrintSdkLog.i("DexResourceLoadManager", "onProcess: downloadId = " + downloadId + ", bytesDownload = " + bytesDownload + ", bytesTotal = " + bytesTotal);
        // Read once per notification. A null handler after destroy drops the notification.
        Handler mainHandler = mManager.mMainHandler;
        if (mainHandler != null) {
          Message message = Message.obtain(mainHandler, () -> dispatchOnProcess(downloadId, bytesDownload, bytesTotal));
            mainHandler.sendMessage(message);
        }
    }

    @Override
    public void onResult(int result, ResourceState resourceState) {
        HnPrintSdkLog.i("DexResourceLoadManager", "onResult, result = " + result + ", resourceState = " + resourceState);
        Handler mainHandler = mManager.mMainHandler;
        if (mainHandler != null) {
          Message message = Message.obtain(mainHandler, new ResultDispatchRunnable(1, this, resourceState));
            mainHandler.sendMessage(message);
        }
    }

    @Override
    public void onState(DownloadInfo info) {
        HnPrintSdkLog.i("DexResourceLoadManager", "onState");
        Handler mainHandler = mManager.mMainHandler;
        if (mainHandler != null) {
          Message message = Message.obtain(mainHandler, new ResourceLoadRunnable(0, this, info));
            mainHandler.sendMessage(message);
        }
    }

    /**
     * Static entry points that take the callback explicitly and forward the value to the manager.
     */
    public static void runOnState(ResourceNotifyCallback handler, DownloadInfo info) {
        handler.dispatchOnState(info);
    }

    public static void runOnResult(ResourceNotifyCallback handler, ResourceState state) {
        handler.dispatchOnResult(state);
    }
}
