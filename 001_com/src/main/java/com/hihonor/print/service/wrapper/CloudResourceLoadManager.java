/*
 * Downloads the cloud resource of one product through ResourceInterface and reports state,
 * progress and outcome to a single LoadCloudResultListener on the main thread. loadCloudResource
 * stores the listener and product id and binds the resource service; once connected, the manager
 * marks itself bound, registers its notifier and starts the download on a short-lived worker
 * thread. Service callbacks are reposted to a main-looper Handler, whose handlers map resource
 * states to listener calls and unregister and disconnect when the resource is already updated.
 * Listener and product id are shared fields, so a later loadCloudResource replaces the earlier
 * ones for every pending callback.
 */
package com.hihonor.print.service.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.hwddmp.resourcemanage.DownloadInfo;
import com.hihonor.hwddmp.resourcemanage.IBindCallback;
import com.hihonor.hwddmp.resourcemanage.IResourceNotify;
import com.hihonor.hwddmp.resourcemanage.ResourceInterface;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 云端资源下载管理
 *
 */
public class CloudResourceLoadManager {
    private static final String TAG = "CloudResourceLoadManager";
    /**
     * Set on connect and cleared on disconnect, by the bind callback or the static run helpers;
     * downOrCancelCloudFile does nothing while it is false.
     */
    boolean mIsBound = false;
    /**
     * Main-looper handler created in the constructor; every service callback and the start-failure
     * report go through it, so listener calls arrive on the main thread.
     */
    Handler mMainHandler;
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built object.
     */
    private static volatile CloudResourceLoadManager instance;

    /**
     * Queue bound of the per-call worker pool; each startDownloadTask submits a single task to its
     * own executor.
     */
    private static final int THREAD_POOL_QUEUE_LENGTH = 500;

    private Context mContext;

    private ResourceInterface mResourceManager;

    private LoadCloudResultListener mListener;

    /**
     * Read on the worker thread when the download starts, so it must be set before the service
     * connects.
     */
    private String mProductId;

    // 资源服务的回调都转到主线程处理
    private final IResourceNotify mIResourceNotify = new IResourceNotify() {
        @Override
        public void onProcess(int downloadId, int bytesDownload, int bytesTotal) {
            HnPrintSdkLog.i(TAG, "onProcess: downloadId = " + downloadId + ", bytesDownload = "
                + bytesDownload + ", bytesTotal = " + bytesTotal);
            if (mMainHandler != null) {
                // Message.obtain with a Runnable makes the Runnable the message callback, so the
                // handler runs it directly with the captured arguments.
                Message message = Message.obtain(mMainHandler, () -> {
                    handleResourceNotifyOnProcess(downloadId, bytesDownload, bytesTotal);
                });
                mMainHandler.sendMessage(message);
            }
        }

        @Override
        public void onResult(int result, ResourceState resourceState) {
            // The int result is only logged; the outcome passed on depends solely on
            // resourceState.
            HnPrintSdkLog.i(TAG, "onResult, result = " + result + ", resourceState = " + resourceState);
            if (mMainHandler != null) {
                Message message = Message.obtain(mMainHandler, () -> {
                    handleResourceNotifyOnResult(resourceState);
                });
                mMainHandler.sendMessage(message);
            }
        }

        @Override
        public void onState(DownloadInfo downloadInfo) {
            HnPrintSdkLog.i(TAG, "onState");
            if (mMainHandler != null) {
                Message message = Message.obtain(mMainHandler, () -> {
                    handleResourceNotifyOnState(downloadInfo);
                });
                mMainHandler.sendMessage(message);
            }
        }
    };

    /**
     * 云端资源下载结果回调
     */
    public interface LoadCloudResultListener {
        /**
         * 下载状态返回
         * @param state 资源状态
         * @param bytesTotal 大小
         * @param localId 下载id
         */
        void onDownloadState(int localId, int state, int bytesTotal);

        /**
         * 下载结果返回
         * @param code 结果码
         */
        void onDownloadResult(int code);

        /**
         * 下载进度返回
         * @param localId  下载id
         * @param bytesRecv 已接收大小
         * @param bytesTotal 总大小
         */
        void onDownloadProgress(int localId, int bytesRecv, int bytesTotal);
    }

    /**
     * ctor
     * @param context
     */
    public CloudResourceLoadManager(Context context) {
        mContext = context;
        mResourceManager = ResourceInterface.getInstance(mContext);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 绑定好连接后，开始下载任务
     */
    private void connectResourceService() {
        HnPrintSdkLog.i(TAG, "connectResourceService");
        if (mResourceManager != null) {
            // A new callback is registered on each call, and every successful connect starts
            // another download task.
            mResourceManager.connectResourceService(new IBindCallback() {
                @Override
                public void onServiceConnected() {
                    HnPrintSdkLog.i(TAG, "onServiceConnected");
                    // mIsBound gates downOrCancelCloudFile, so commands issued while unbound are
                    // dropped without notice.
                    mIsBound = true;
                    startDownloadTask();
                }

                @Override
                public void onServiceDisconnected() {
                    HnPrintSdkLog.i(TAG, "onServiceDisconnected");
                    mIsBound = false;
                }
            });
        }
    }

    // Entry points of the shared dispatcher runnables of this package
    public static void runPostedTask(CloudResourceLoadManager manager) {
        // Has the same effect as onServiceDisconnected.
        manager.mIsBound = false;
    }

    public static void runPostedCallback(CloudResourceLoadManager manager) {
        // Has the same effect as onServiceConnected: marks the manager bound, then starts the
        // download.
        manager.mIsBound = true;
        manager.startDownloadTask();
    }

    public static void runOnState(CloudResourceLoadManager manager, DownloadInfo downloadInfo) {
        manager.handleResourceNotifyOnState(downloadInfo);
    }

    public static void runOnResult(CloudResourceLoadManager manager, ResourceState resourceState) {
        manager.handleResourceNotifyOnResult(resourceState);
    }

    public static CloudResourceLoadManager getInstance(Context context) {
        // Double-checked locking: initRuntimeEnv runs and the Context is captured only for the
        // first caller; later Contexts are ignored.
        if (instance == null) {
            synchronized (CloudResourceLoadManager.class) {
                if (instance == null) {
                    SystemUtils.initRuntimeEnv(context, true);
                    instance = new CloudResourceLoadManager(context);
                }
            }
        }
        return instance;
    }

    final void handleResourceNotifyOnProcess(int downloadId, int bytesDownload, int bytesTotal) {
        HnPrintSdkLog.i(TAG, "handleResourceNotifyOnProcess");
        if (mListener != null) {
            mListener.onDownloadProgress(downloadId, bytesDownload, bytesTotal);
        }
    }

    final void handleResourceNotifyOnResult(final ResourceState resourceState) {
        HnPrintSdkLog.i(TAG, "handleResourceNotifyOnResult");
        // Only ALREADY_UPDATED counts as success: the notifier is removed, the service is dropped,
        // and that state's value is reported; any other state, null included, is reported as
        // DOWNLOAD_FAIL's value.
        if (resourceState == ResourceState.ALREADY_UPDATED) {
            if (mResourceManager != null) {
                mResourceManager.unregisterResourceNotifier();
                mResourceManager.disconnectResourceService();
            }
            if (mListener != null) {
                mListener.onDownloadResult(resourceState.getValue());
            }
        } else {
            if (mListener != null) {
                mListener.onDownloadResult(ResourceState.DOWNLOAD_FAIL.getValue());
            }
        }
    }

    final void handleResourceNotifyOnState(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            HnPrintSdkLog.i(TAG, "handleResourceNotifyOnState, downloadInfo is null!");
            if (mListener != null) {
                // A null info is reported as id -1, state -1 and total 0.
                mListener.onDownloadState(-1, -1, 0);
            }
            return;
        }
        HnPrintSdkLog.i(TAG, "handleResourceNotifyOnState, resourceState: " + downloadInfo.getResourceState());
        if (downloadInfo.getResourceState() == ResourceState.ALREADY_UPDATED) {
            if (mResourceManager != null) {
                mResourceManager.unregisterResourceNotifier();
                mResourceManager.disconnectResourceService();
            }
            if (mListener != null) {
                mListener.onDownloadState(downloadInfo.getDownloadId(),
                    ResourceState.ALREADY_UPDATED.getValue(),
                    0);
            }
        } else if (downloadInfo.getResourceState() == ResourceState.NEED_DOWNLOAD || downloadInfo
            .getResourceState() == ResourceState.NEED_UPDATE) {
            if (mListener != null) {
                // NEED_UPDATE is reported with NEED_DOWNLOAD's value, so the listener sees both
                // cases alike, along with the byte total still to fetch.
                mListener.onDownloadState(downloadInfo.getDownloadId(),
                    ResourceState.NEED_DOWNLOAD.getValue(),
                    downloadInfo.getBytesTotal());
            }
        } else if (downloadInfo.getResourceState() == ResourceState.ABORT_DOWNLOAD) {
            if (mResourceManager != null) {
                mResourceManager.unregisterResourceNotifier();
                mResourceManager.disconnectResourceService();
            }
        }
    }

    /**
     * 开始下载
     */
    private void startDownloadTask() {
        HnPrintSdkLog.i(TAG, "startDownloadTask");
        if (mResourceManager != null) {
            mResourceManager.registerResourceNotifier(mIResourceNotify);
            // One thread with no keep-alive; calling shutdown right after submit lets the queued
            // task finish, after which the thread exits.
            ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor(1,
                1,
                0L,
                TimeUnit.MICROSECONDS,
                new ArrayBlockingQueue<Runnable>(THREAD_POOL_QUEUE_LENGTH));
            taskExecutor.submit(() -> {
                if (mResourceManager != null) {
                    HnPrintSdkLog.i(TAG, "startDownloadTask real started==" + mProductId);
                    long taskId = mResourceManager.startDownloadTask(mProductId);
                    // A negative task id means the start failed; the -1 result is posted to the
                    // main thread to match the thread of every other listener call.
                    if (taskId < 0) {
                        HnPrintSdkLog.i(TAG, "startDownloadTask failed!");
                        if (mMainHandler != null) {
                            mMainHandler.post(() -> {
                                if (mListener != null) {
                                    mListener.onDownloadResult(-1);
                                }
                            });
                        }
                    }
                }
            });
            taskExecutor.shutdown();
        }
    }

    /**
     * 取消或下载文件
     * @param downloadId 唯一编号
     */
    public void downOrCancelCloudFile(int downloadId, boolean isCancel) {
        HnPrintSdkLog.i(TAG, "downOrCancelCloudFile, downloadId:" + downloadId + ", isCancel=" + isCancel);
        if (mIsBound) {
            if (mResourceManager != null) {
                // isCancel selects command 2, otherwise command 1, for the given download id.
                mResourceManager.sendCommand(downloadId, isCancel ? 2 : 1);
            }
        }
    }

    public void loadCloudResource(LoadCloudResultListener listener, String productId) {
        HnPrintSdkLog.i(TAG, "loadCloudResource");
        // Both fields are set before binding because onServiceConnected starts the task that reads
        // mProductId and the callbacks that call mListener.
        mListener = listener;
        mProductId = productId;
        connectResourceService();
    }
}
