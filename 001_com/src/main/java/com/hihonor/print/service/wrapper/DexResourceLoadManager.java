/*
 * Drives the download of one product's dex resource through the resource service as a small state
 * machine kept in mResourceLoadState. loadDexResource posts a request to the main handler.
 * Depending on the state, the request connects, starts a download task, or only queues the
 * listener. Bind and download notifications arrive through ServiceBindCallback and
 * ResourceNotifyCallback, which re-post them to the same handler, so state changes and listener
 * callbacks happen on the main looper. A final success (0) or failure (-1) is reported to every
 * queued listener, and then the queue is emptied.
 */
package com.hihonor.print.service.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.hwddmp.resourcemanage.DownloadInfo;
import com.hihonor.hwddmp.resourcemanage.IResourceNotify;
import com.hihonor.hwddmp.resourcemanage.ResourceInterface;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;


/**
 * Connects to the resource service and downloads the dex resource of a product.
 */
public class DexResourceLoadManager {
    /**
     * Default product id for Canon devices
     */
    public static final String DEFAULT_PRODUCT_ID_CANON = "T002";

    /**
     * DownLoadTask async start max queue
     */
    private static final int THREAD_POOL_QUEUE_LENGTH = 500;

    private static final String TAG = "DexResourceLoadManager";

    /**
     * Load states held in mResourceLoadState. The usual flow is not connected, connecting,
     * connected, downloading, already updated; from disconnected, the next load goes back to
     * connecting.
     */
    private static final int STATE_NOT_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_DISCONNECTED = 4;
    private static final int STATE_DOWNLOADING = 5;
    private static final int STATE_ALREADY_UPDATED = 6;

    /**
     * Failure state. A later loadDexResource call in this state restarts the download task instead
     * of reconnecting.
     */
    private static final int STATE_DOWNLOAD_FAIL = 3;

    private final String mProductId;

    /**
     * Listeners waiting for the current load. Each is added at most once, and the list is cleared
     * after every success or failure report.
     */
    private final List<LoadResultListener> mResultListeners = new ArrayList<>();

    private Context mContext;

    /**
     * Set to null once the resource is updated or on destroy. Connecting and starting a download
     * skip their work while it is null.
     */
    private ResourceInterface mResourceManager;

    private int mResourceLoadState;

    /**
     * A single notifier instance. It is registered each time a download task starts and
     * unregistered once the resource is updated.
     */
    private final IResourceNotify mIResourceNotify = new ResourceNotifyCallback(this);

    /**
     * The handler in main thread
     */
    Handler mMainHandler;

    /**
     * Creates a manager for the given product.
     *
     * @param context context
     * @param productId productId
     */
    public DexResourceLoadManager(Context context, String productId) {
        mContext = context;
        // The resource interface is fetched here, but the service is only bound on the first
        // loadDexResource call made while not connected.
        mResourceManager = ResourceInterface.getInstance(mContext);
        // All notifications are funnelled to the main looper through this handler. destroy clears
        // it, after which loads and notifications are dropped.
        mMainHandler = new Handler(Looper.getMainLooper());
        mResourceLoadState = STATE_NOT_CONNECTED;
        mProductId = productId;
    }

    // Entry points used by the runnables created in this class.
    public static void runStartDownloadTaskReal(DexResourceLoadManager manager) {
        manager.startDownloadTaskReal();
    }

    public static void runNotifyDownloadFailed(DexResourceLoadManager manager) {
        manager.notifyDownloadFailed();
    }

    public static void runLoadDexResource(DexResourceLoadManager manager, LoadResultListener listener) {
        manager.loadDexResourceInternal(listener);
    }

    private void connectResourceService() {
        HnPrintSdkLog.i(TAG, "connectResourceService");
        if (mResourceManager != null) {
            // Marked connecting before binding, so loads that arrive in the meantime only queue
            // their listeners instead of binding again.
            mResourceLoadState = STATE_CONNECTING;
            mResourceManager.connectResourceService(new ServiceBindCallback(this));
        }
    }

    /**
     * Chooses the next step from the current state and then queues the listener. For example, a
     * first call while not connected binds the service, a second call while connecting only waits,
     * and both listeners are reported by the same later result.
     */
    private void handleLoadDexResource(LoadResultListener loadResultListener) {
        HnPrintSdkLog.i(TAG, "handleLoadDexResource, mResourceLoadState = " + mResourceLoadState);
        // Already updated: answer at once with 0 and do not queue, because no further result will
        // arrive.
        if (mResourceLoadState == STATE_ALREADY_UPDATED) {
            if (loadResultListener != null) {
                loadResultListener.onResult(0);
            }
            return;
        } else if (mResourceLoadState == STATE_DOWNLOAD_FAIL) {
            startDownloadTask();
        } else if (mResourceLoadState == STATE_NOT_CONNECTED || mResourceLoadState == STATE_DISCONNECTED) {
            connectResourceService();
        } else {
            HnPrintSdkLog.i(TAG, "handleLoadDexResource, do nothing just wait!");
        }

        // contains uses equals, so a listener passed twice is reported only once.
        if (loadResultListener != null && !mResultListeners.contains(loadResultListener)) {
            mResultListeners.add(loadResultListener);
        }
    }

    final void handleOnServiceConnected() {
        HnPrintSdkLog.i(TAG, "handleOnServiceConnected");
        mResourceLoadState = STATE_CONNECTED;
        // Registers the notifier and starts downloading as soon as the bind completes.
        startDownloadTask();
    }

    final void handleOnServiceDisconnected() {
        HnPrintSdkLog.i(TAG, "onServiceDisconnected");
        // Keeps the updated state, so later loads still succeed immediately after the service
        // drops. Any other state makes the next load reconnect.
        if (mResourceLoadState != STATE_ALREADY_UPDATED) {
            mResourceLoadState = STATE_DISCONNECTED;
        }
    }

    final void handleResourceNotifyOnProcess(int downloadId, int bytesDownloaded, int bytesTotal) {
        HnPrintSdkLog.i(TAG, "handleResourceNotifyOnProcess");
        // The byte counts are only logged by the callback; here they just mark the load as still
        // downloading.
        mResourceLoadState = STATE_DOWNLOADING;
    }

    final void handleResourceNotifyOnResult(ResourceState resourceState) {
        HnPrintSdkLog.i(TAG, "handleResourceNotifyOnResult");
        if (resourceState == ResourceState.ALREADY_UPDATED) {
            mResourceLoadState = STATE_ALREADY_UPDATED;
            // Unregister, disconnect and drop the manager once the resource is current. Later
            // loads take the already-updated path and never touch the service.
            if (mResourceManager != null) {
                mResourceManager.unregisterResourceNotifier();

                mResourceManager.disconnectResourceService();
                mResourceManager = null;
            }

            for (LoadResultListener loadResultListener : mResultListeners) {
                if (loadResultListener != null) {
                    loadResultListener.onResult(0);
                }
            }
        } else {
            // Any other final state counts as failure, and a later load restarts the download
            // task.
            mResourceLoadState = STATE_DOWNLOAD_FAIL;
            for (LoadResultListener loadResultListener : mResultListeners) {
                if (loadResultListener != null) {
                    loadResultListener.onResult(-1);
                }
            }
        }

        // Cleared on both paths, so each queued listener gets one result.
        mResultListeners.clear();
    }

    final void handleResourceNotifyOnState(DownloadInfo downloadInfo) {
        // Missing download info is treated as a failed download and reported to all waiting
        // listeners.
        if (downloadInfo == null) {
            HnPrintSdkLog.i(TAG, "handleResourceNotifyOnState, downloadInfo is null!");
            mResourceLoadState = STATE_DOWNLOAD_FAIL;
            for (LoadResultListener loadResultListener : mResultListeners) {
                if (loadResultListener != null) {
                    loadResultListener.onResult(-1);
                }
            }

            mResultListeners.clear();
            return;
        }

        HnPrintSdkLog.i(TAG, "handleResourceNotifyOnState, resourceState: " + downloadInfo.getResourceState());
        // Same handling as an already-updated onResult: release the service, report 0 and clear
        // the queue.
        if (downloadInfo.getResourceState() == ResourceState.ALREADY_UPDATED) {
            // updated
            mResourceLoadState = STATE_ALREADY_UPDATED;
            if (mResourceManager != null) {
                mResourceManager.unregisterResourceNotifier();

                mResourceManager.disconnectResourceService();
                mResourceManager = null;
            }

            for (LoadResultListener loadResultListener : mResultListeners) {
                if (loadResultListener != null) {
                    loadResultListener.onResult(0);
                }
            }

            mResultListeners.clear();
        } else if (downloadInfo.getResourceState() == ResourceState.NEED_DOWNLOAD
            || downloadInfo.getResourceState() == ResourceState.NEED_UPDATE) {
            // The resource needs fetching, so a command is sent for the reported download id.
            // Listeners stay queued until onResult or onState reports the outcome.
            mResourceLoadState = STATE_DOWNLOADING;
            mResourceManager.sendCommand(downloadInfo.getDownloadId(), 1);
        } else {
            // Other states mark failure without reporting. Queued listeners stay until a later
            // load starts another task and its result arrives.
            mResourceLoadState = STATE_DOWNLOAD_FAIL;
        }
    }

    private void loadDexResourceInternal(LoadResultListener loadResultListener) {
        handleLoadDexResource(loadResultListener);
    }

    /**
     * Runs on the main looper after a failed start. It reports -1 to all queued listeners and
     * clears them.
     */
    private void notifyDownloadFailed() {
        mResourceLoadState = STATE_DOWNLOAD_FAIL;
        for (LoadResultListener loadResultListener : mResultListeners) {
            if (loadResultListener != null) {
                loadResultListener.onResult(-1);
            }
        }

        mResultListeners.clear();
    }

    private void startDownloadTaskReal() {
        // Copied once, because this runs on a worker thread while destroy may clear the field on
        // the main thread.
        ResourceInterface resourceManager = mResourceManager;
        if (resourceManager != null) {
            HnPrintSdkLog.i(TAG, "startDownloadTask real started");
            int result = resourceManager.startDownloadTask(mProductId);
            // A negative return means the task was not started. The failure is posted back to the
            // main handler so listener callbacks stay on the main looper.
            if (result < 0) {
                HnPrintSdkLog.i(TAG, "startDownloadTask failed!");
                Handler mainHandler = mMainHandler;
                if (mainHandler != null) {
                    mainHandler.post(() -> runNotifyDownloadFailed(this));
                }
            }
        }
    }

    private void startDownloadTask() {
        HnPrintSdkLog.i(TAG, "startDownloadTask");
        if (mResourceManager != null) {
            //registered in call thread.
            mResourceManager.registerResourceNotifier(mIResourceNotify);
            // Set before the task starts, so loads arriving meanwhile only wait.
            mResourceLoadState = STATE_DOWNLOADING;

            // the download task itself is started on a worker thread
            final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MICROSECONDS, new ArrayBlockingQueue<Runnable>(THREAD_POOL_QUEUE_LENGTH));
            // A new single-thread pool is created on each call, so the start call runs off the
            // calling thread.
            executor.submit(new SingleArgSwitchRunnable(2, this));
            // shutdown does not cancel the submitted task; it only refuses new ones, so the thread
            // ends after the start call returns.
            executor.shutdown();
        }
    }

    /**
     * Disconnects from the resource service and releases the held references.
     */
    public void destroy() {
        HnPrintSdkLog.i(TAG, "destroy");
        // Disconnects without waiting for a result, and queued listeners are not called. Clearing
        // the handler below makes later loads and late notifications do nothing.
        if (mResourceManager != null) {
            mResourceManager.disconnectResourceService();
            mResourceManager = null;
        }

        mContext = null;
        mMainHandler = null;
    }

    /**
     * Loads the dex resource and reports the result to the listener.
     *
     * @param loadResultListener loadResultListener
     */
    public void loadDexResource(LoadResultListener loadResultListener) {
        HnPrintSdkLog.i(TAG, "loadDexResource");
        // Read once, so the check and the send use the same handler. After destroy the request is
        // dropped and the listener never hears back.
        Handler mainHandler = mMainHandler;
        if (mainHandler != null) {
            // The request is handled on the main looper, so the state and listener list are
            // changed only there.
            Message message = Message.obtain(mainHandler, new ResourceLoadRunnable(1, this, loadResultListener));
            mainHandler.sendMessage(message);
        }
    }

    /**
     * Receives the result of loading the dex resource.
     */
    public interface LoadResultListener {
        /**
         * result: success=0, else failed
         *
         * @param result result
         */
        void onResult(int result);
    }
}
