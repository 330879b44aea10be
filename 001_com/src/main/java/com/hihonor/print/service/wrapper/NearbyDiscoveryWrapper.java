/*
 * Wraps the nearby discovery service so printer discovery can be started and stopped on a private
 * background thread. bindServiceInner starts a HandlerThread once, then creates and binds a
 * DiscoverManager. Start and stop requests are posted to that thread's handler, where the handle
 * methods call the manager. A start made before the service is bound requests binding and queues a
 * retry that reposts itself to the discovery thread, while a stop made while unbound is dropped.
 * destroyInner posts to the same handler, and handleDestroyInner unbinds the manager, quits the
 * thread and clears the handler, so later requests are ignored.
 */
package com.hihonor.print.service.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.hihonor.hwddmp.client.DiscoverManager;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.IDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.print.util.HnPrintSdkLog;


public class NearbyDiscoveryWrapper extends NearbyWrapper {

    private static final String TAG = "NearbyDiscoveryWrapper";

    private DiscoverManager mDiscoverManager;

    /**
     * The thread and its handler are created together in bindServiceInner and cleared together in
     * handleDestroyInner; the public methods treat a null mDiscoveryHandler as "nothing can be
     * posted".
     */
    private HandlerThread mHandlerThread;
    private Handler mDiscoveryHandler;

    private DiscoverManager.ServiceConnectionCallBack mServiceConnectionCallBack =
            new DiscoverManager.ServiceConnectionCallBack() {
                @Override
                public void onServiceConnected() {
                    HnPrintSdkLog.i(TAG, "onServiceConnected");
                    NearbyDiscoveryWrapper.this.onServiceConnected();
                }

                @Override
                public void onServiceDisconnected() {
                    HnPrintSdkLog.i(TAG, "onServiceDisconnected");
                    NearbyDiscoveryWrapper.this.onServiceDisconnected();
                }
            };

    public NearbyDiscoveryWrapper(Context context) {
        super(context);
    }

    // Entry points used by the runnables posted to the discovery handler
    public static void invokeStartPrinterDiscovery(NearbyDiscoveryWrapper nearbyDiscoveryWrapper,
                                                   String createModule, SubscribeInfo subscribeInfo,
                                                   DiscoveryCallback discoveryCallback) {
        nearbyDiscoveryWrapper.handleStartPrinterDiscovery(createModule, subscribeInfo, discoveryCallback);
    }

    public static void invokeStopPrinterDiscovery(NearbyDiscoveryWrapper nearbyDiscoveryWrapper,
                                                  String createModule, int subscribeId) {
        nearbyDiscoveryWrapper.handleStopPrinterDiscovery(createModule, subscribeId);
    }

    @Override
    protected void bindServiceInner(Context context) {
        HnPrintSdkLog.i(TAG, "bindServiceInner");
        // The thread is started only on the first bind; later binds reuse it and only recreate and
        // rebind the DiscoverManager.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("nearby-discovery-thread");
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            // getLooper returns null if the thread is not alive; then no handler exists and start
            // and stop requests are dropped.
            if (looper != null) {
                mDiscoveryHandler = new Handler(looper);
            }
        }
        mDiscoverManager = new DiscoverManager(context, mServiceConnectionCallBack);
        mDiscoverManager.bindDiscoverService();
    }

    @Override
    protected void destroyInner(Context context) {
        HnPrintSdkLog.i(TAG, "destroyInner");
        // Reads the field once so the null check and the post use the same handler.
        Handler handler = mDiscoveryHandler;
        if (handler != null) {
            // Posting through the handler queues the teardown message behind any start or stop
            // messages already waiting, so it does not cut in ahead of them.
            Message message = Message.obtain(handler,
                    new SingleArgRunnable(2, this));
            handler.sendMessage(message);
        }
    }

    public static void invokeHandleDestroy(NearbyDiscoveryWrapper nearbyDiscoveryWrapper) {
        nearbyDiscoveryWrapper.handleDestroyInner();
    }

    @Override
    protected boolean checkService() {
        return mDiscoverManager != null;
    }

    @Override
    protected boolean isStopRetry() {
        return false;
    }

    /**
     * start printer discovery
     *
     * @param subscribeInfo   subscribe info
     * @param discoveryCallback discovery callback
     */
    public void startPrinterDiscovery(String createModule, SubscribeInfo subscribeInfo,
                                      DiscoveryCallback discoveryCallback) {
        HnPrintSdkLog.i(TAG, "startPrinterDiscovery, isDestroyed() = "
                + isDestroyed()
                + ", subscribeId = " + subscribeInfo.getSubscribeId());
        // Copied to a local so the check and the post use the same handler even if the field is
        // cleared meanwhile.
        Handler handler = mDiscoveryHandler;
        if (isDestroyed() || handler == null) {
            HnPrintSdkLog.i(TAG, "startPrinterDiscovery failed, destroyed or "
                    + "mDiscoveryHandler is null!");
            return;
        }
        Message message = Message.obtain(handler, () -> invokeStartPrinterDiscovery(this, createModule, subscribeInfo, discoveryCallback));
        handler.sendMessage(message);
    }

    private void handleStartPrinterDiscovery(String createModule, SubscribeInfo subscribeInfo,
                                             DiscoveryCallback discoveryCallback) {
        HnPrintSdkLog.i(TAG, "handleStartPrinterDiscovery, isDestroyed() = "
                + isDestroyed() + ", subscribeId = " + subscribeInfo.getSubscribeId());
        // Checked again on the discovery thread, because destroy may have happened after the
        // message was posted.
        if (isDestroyed()) {
            return;
        }
        if (!isBound()) {
            ensureBound();
            // The queued retry reposts the start to the discovery handler instead of calling it
            // directly, so the start runs on that thread; if the handler is gone by then, the
            // retry is dropped.
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    Handler handler = mDiscoveryHandler;
                    if (handler != null) {
                        Message message = Message.obtain(handler,
                                () -> handleStartPrinterDiscovery(createModule, subscribeInfo,
                                    discoveryCallback));
                        handler.sendMessage(message);
                    }
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "startPrinterDiscovery(), subscribeId = "
                    + subscribeInfo.getSubscribeId());
            // Only found devices reach the caller; success and failure of the subscription are
            // only logged, so the caller gets no signal when discovery fails.
            mDiscoverManager.startDiscovery(createModule, subscribeInfo,
                    new IDiscoveryCallback.Stub() {
                        @Override
                        public void onDeviceFound(DeviceInfo deviceInfo) {
                            discoveryCallback.onDeviceFound(deviceInfo);
                        }

                        @Override
                        public void onDiscoverySuccess(int subscribeID) {
                            HnPrintSdkLog.i(TAG, "onDiscoverySuccess, subscribeId = "
                                    + subscribeID);
                        }

                        @Override
                        public void onDiscoverFailed(int subscribeID, String failReason) {
                            HnPrintSdkLog.i(TAG, "onDiscoverFailed, subscribeId = "
                                    + subscribeID + ", failReason: " + failReason);
                        }
                    });
        }
    }

    /**
     * stop printer discovery
     *
     * @param subscribeId subscribe id
     */

    public void stopPrinterDiscovery(String createModule, int subscribeId) {
        Handler handler = mDiscoveryHandler;
        if (handler != null) {
            Message message = Message.obtain(handler, () -> invokeStopPrinterDiscovery(this, createModule, subscribeId));
            handler.sendMessage(message);
        }
    }

    private void handleStopPrinterDiscovery(String createModule, int subscribeId) {
        HnPrintSdkLog.i(TAG, "handleStopPrinterDiscovery");
        // Unlike start, a stop made while unbound neither requests binding nor queues a retry; it
        // does nothing.
        if (isBound()) {
            HnPrintSdkLog.i(TAG, "stopPrinterDiscovery(), subscribeId = " + subscribeId);
            mDiscoverManager.stopDiscovery(createModule, subscribeId);
        }
    }

    /**
     * Unbinds and drops the manager first, then quits the looper; clearing mDiscoveryHandler makes
     * later start and stop calls return without posting, and a later bind creates a fresh thread.
     */
    private void handleDestroyInner() {
        HnPrintSdkLog.i(TAG, "handleDestroyInner");
        if (mDiscoverManager != null) {
            mDiscoverManager.unbindDiscoverService();
            mDiscoverManager = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
            mDiscoveryHandler = null;
        }
    }

    /**
     * Receives each DeviceInfo the discovery service reports for a started subscription; it is
     * called without a null check, so startPrinterDiscovery needs a non-null callback.
     */
    public interface DiscoveryCallback {
        /**
         * on device found
         *
         * @param deviceInfo device info
         */
        void onDeviceFound(DeviceInfo deviceInfo);
    }
}
