/*
 * Connects a CoAP discovery service to the found and lost listeners inherited from DeviceMonitor.
 * startDiscovery subscribes through the shared MLinkCoapDiscovery instance, using a fixed
 * subscribe ID and an inner callback. That callback turns each found DeviceInfo into a PublishInfo
 * of type 7 and forwards it, but only while the active callback reports active. Offline events
 * from the keepalive singleton are posted to a private HandlerThread, and its handler reports the
 * lost device on that thread. Discovery requests and found events are dropped until
 * setMLinkActiveCallback supplies a callback, and enable or disable requests with a listener are
 * reported as failed.
 */
package com.hihonor.hwddmp.devicemonitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkManager;
import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.ExchangeMedium;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.MLinkCoapDeviceKeepalive;
import com.hihonor.hwddmp.discover.MLinkCoapDiscovery;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;

/**
 * CoAP 南向coap设备发现类
 */
public class MLinkCoapMonitor extends DeviceMonitor {
    private static final String TAG = "MLinkCoapMonitor";

    /**
     * Only a zero result from stopDiscovery counts as success.
     */
    private static final int SUCCESS = 0;

    /**
     * Message sent when a CoAP device goes offline
     */
    private static final int COAP_DEVICE_OFFLINE = 1;

    /**
     * The same ID is passed to both startDiscovery and stopDiscovery, so a stop removes exactly
     * the subscription this monitor started.
     */
    private static final int COAP_SUBSCRIBE_ID = 6;

    /**
     * Held by both send methods, so the liveness check and the post to the handler happen as one
     * step.
     */
    private final Object mMLinkHandlerLock = new Object();

    /**
     * Serializes start and stop calls to the discovery service.
     */
    private final Object mCoapMonitorLock = new Object();

    private CoapHandler mCoapHandler = null;

    private HandlerThread mCoapThread = null;

    private Context mContext;

    /**
     * Identifies this caller to the discovery service. Start and stop must pass the same value for
     * the subscription to match.
     */
    private String mPkgModuleName = null;

    private MLinkCoapDiscovery mMLinkCoapDiscovery = null;

    private MLinkCoapDeviceKeepalive mCoapDeviceKeepalive = null;

    /**
     * Gate for discovery and found events. Null is treated the same as a callback reporting
     * inactive.
     */
    private MLinkActiveCallback mMLinkActiveCallback = null;

    public interface MLinkActiveCallback {
        boolean isMLinkActive();
    }

    /**
     * Receives results from the discovery service. Only onDeviceFound forwards anything to a
     * listener; the other two callbacks just log.
     */
    private InnerDiscoveryCallback mDiscoveryCallback = new InnerDiscoveryCallback() {
        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) {
            LogUtil.i(TAG, new String[]{"onDeviceFound invoked"});

            OnDeviceFoundListener listener = getOnDeviceFoundListener();
            if (listener == null) {
                LogUtil.e(TAG, "onDeviceFoundListener is null");
                return;
            }

            // The active state is checked again for each found device, not only when discovery
            // starts, so results arriving after the link goes inactive are dropped.
            if (mMLinkActiveCallback == null || !mMLinkActiveCallback.isMLinkActive()) {
                LogUtil.e(TAG, "onDeviceFound: magic link is not activity");
                return;
            }

            PublishInfo publishInfo = new PublishInfo();
            List<ConnectAddr> addrs = deviceInfo.getConnectAddrs();
            // A device with no connect address is never reported. When several addresses exist,
            // only the first supplies the IP and port.
            if (addrs != null && !addrs.isEmpty()) {
                String ip = addrs.get(0).getAddress();
                int port = addrs.get(0).getPort();
                String deviceIdHash = deviceInfo.getDevIdHash();
                String productId = deviceInfo.getProductId();
                String existRootKeyIndex = deviceInfo.getExistRootKeyIdx();
                String   authCodeId        = deviceInfo.getAuthCodeId();
                int  rootKeyIndex;
                publishInfo.setIp(ip);
                publishInfo.setPort(port);
                // The value 7 matches PublishInfo.AUTH_TYPE_MAGICLINK_COAP.
                publishInfo.setType(7);
                publishInfo.setDeviceIdHash(deviceIdHash);

                if (productId != null && !(productId.isEmpty())) {
                    publishInfo.setProductId(productId);
                } else {
                    LogUtil.e(TAG, "productId null");
                }

                // A null index leaves the default of -1, but a non-numeric one drops the whole
                // device. For example, "3" sets 3, while "x" returns without notifying the
                // listener.
                if (existRootKeyIndex != null) {
                    try {
                        rootKeyIndex = Integer.parseInt(existRootKeyIndex);
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "existRootKeyIndex 2 int err");
                        return;
                    }
                    publishInfo.setRootKeyIndex(rootKeyIndex);
                } else {
                    LogUtil.e(TAG, "root key index null");
                }

                if (authCodeId != null) {
                    publishInfo.setAuthCodeId(authCodeId);
                } else {
                    LogUtil.e(TAG, "auth code ID null");
                }

                listener.onDeviceFound(publishInfo);
            }
        }

        @Override
        public void onDiscoverFailed(int subscribeId, String reason) {
            // The failure is only logged and never passed to a listener.
            LogUtil.i(TAG, new String[]{"onDiscoverySuccess invoked"});

            String subscribeString = "subscribeId: " + subscribeId + " discovery failed";
            LogUtil.i(TAG, new String[]{subscribeString});
        }

        @Override
        public void onDiscoverySuccess(int subscribeId) {
            LogUtil.i(TAG, new String[]{"onDiscoverySuccess invoked"});

            String subscribeString = "subscribeId: " + subscribeId + " discovery success";
            LogUtil.i(TAG, new String[]{subscribeString});
        }
    };

    public MLinkCoapMonitor(
        Context context, PublishInfo publishInfo, OnDeviceFoundListener listener) {
        super(TAG, context, publishInfo, listener);
        mContext = context;
        // For example, package "a.b" gives "a.b+MLinkCoapMonitor".
        mPkgModuleName = mContext.getPackageName() + "+" + TAG;
        mMLinkCoapDiscovery = MLinkCoapDiscovery.getInstance(mContext);
        // The handler thread is created before the offline callback is registered, so offline
        // notifications that arrive early find a live handler instead of being dropped by isAlive.
        initHandler();
        initMLinkCoapDeviceKeepalive();
    }

    /**
     * Quits the looper and clears both references. After this, isAlive returns false and every
     * send is dropped until initHandler runs again.
     */
    private void freeHandler() {
        if (mCoapThread != null) {
            mCoapThread.quit();
            mCoapThread = null;
        }

        if (mCoapHandler != null) {
            mCoapHandler = null;
        }
    }

    private void initHandler() {
        // A new thread and handler are built only when none exists or the old thread has died. The
        // handler is bound to the new thread's looper, so handleMessage runs there.
        if (mCoapThread == null || !mCoapThread.isAlive()) {
            mCoapThread = new HandlerThread(getName());
            mCoapThread.start();
            mCoapHandler = new CoapHandler(mCoapThread.getLooper());
        }
    }

    private void initMLinkCoapDeviceKeepalive() {
        mCoapDeviceKeepalive = MLinkCoapDeviceKeepalive.getInstance();
        if (mCoapDeviceKeepalive == null) {
            LogUtil.e(TAG, "mCoapDeviceKeepalive is null");
            return;
        }

        // Registers on the keepalive singleton. The client IP is moved onto the handler thread,
        // and the lost report happens there rather than on the keepalive caller's thread.
        mCoapDeviceKeepalive.setDeviceOfflineCallback(new MLinkCoapDeviceKeepalive.CoapDeviceOfflineCallback() {
            @Override
            public void coapDeviceOffline(String clientIp) {
                sendMessage(COAP_DEVICE_OFFLINE, clientIp);
            }
        });
    }

    /**
     * Returns true only when the handler and the thread both exist and the thread is still
     * running.
     */
    private boolean isAlive() {
        if (mCoapHandler == null) {
            LogUtil.e(TAG, "mCoapHandler is null");
            return false;
        }

        if (mCoapThread == null) {
            LogUtil.e(TAG, "mCoapThread is null");
            return false;
        }

        if (!mCoapThread.isAlive()) {
            LogUtil.e(TAG, "mCoapThread is expired");
            return false;
        }

        return true;
    }

    private void onDeviceLost(String address) {
        LogUtil.i(TAG, new String[]{"onDeviceLost invoked"});

        OnDeviceFoundListener listener = getOnDeviceFoundListener();
        if (listener == null) {
            LogUtil.e(TAG, "onDeviceFoundListener is null");
            return;
        }
        // The connection manager is told of the disconnect before the listener hears of the loss.
        MagiclinkManager.getInstance().connectionDisconected(address);
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.setIp(address);
        publishInfo.setType(7);
        // Only the IP and type 7 are set, so the listener can match the lost device by address
        // only. The second argument is null.
        listener.onDeviceLost(publishInfo, null);
    }

    /**
     * When the handler thread is not alive, the message is dropped after a log, and the caller is
     * not told.
     */
    private void sendMessage(int what, Object object) {
        synchronized (mMLinkHandlerLock) {
            if (!isAlive()) {
                LogUtil.e(TAG, "sendMessage fail");
                return;
            }

            Message msg     = Message.obtain();
            msg.what = what;
            msg.obj  = object;
            mCoapHandler.sendMessage(msg);
        }
    }

    /**
     * The caller builds the message. Like sendMessage, it is dropped when the thread is not alive.
     */
    private void sendMessageDelayed(Message msg, long delayTime) {
        synchronized (mMLinkHandlerLock) {
            if (!isAlive()) {
                LogUtil.e(TAG, "sendMessageDelayed fail");
                return;
            }

            mCoapHandler.sendMessageDelayed(msg, delayTime);
        }
    }

    private class CoapHandler extends Handler {
        CoapHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Any other message code is ignored.
            if (msg.what == COAP_DEVICE_OFFLINE) {
                String address = (String) msg.obj;
                onDeviceLost(address);
            }
        }
    }

    @Override
    public void deviceMonitorEnable(DeviceMonitorListener listener, boolean enable) {
        LogUtil.i(TAG, new String[]{"deviceMonitorEnable invoked"});
        if (listener == null) {
            LogUtil.e(TAG, "deviceMonitorEnable: listener is null");
            return;
        }

        // Enabling and disabling are not supported, so the listener always receives the failure
        // matching the request, with code -1.
        LogUtil.e(TAG, "not support");
        if (enable) {
            listener.onEnableFailed(this, -1);
        } else {
            listener.onDisableFailed(this, -1);
        }
    }

    public void setMLinkActiveCallback(MLinkActiveCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "callback is null");
            return;
        }

        mMLinkActiveCallback = callback;
    }

    @Override
    public void setRequestFlag(boolean flag) {
        super.setRequestFlag(flag);
    }

    @Override
    public void startDiscovery(StartDiscoveryListener listener) {
        LogUtil.i(TAG, new String[]{"startDiscovery invoked"});
        if (listener == null) {
            LogUtil.e(TAG, "listener is null");
            return;
        }

        // When inactive, this returns without calling the listener at all, neither success nor
        // failure.
        if (mMLinkActiveCallback == null || !mMLinkActiveCallback.isMLinkActive()) {
            LogUtil.e(TAG, "startDiscovery: magic link is not activity");
            return;
        }

        if (mMLinkCoapDiscovery == null) {
            LogUtil.e(TAG, "mMLinkCoapDiscovery is null");
            listener.onStartDiscoveryFailed(this, -1);
            return;
        }

        synchronized (mCoapMonitorLock) {
            SubscribeInfo subscribeInfo = new SubscribeInfo.Builder().setSubscribeId(COAP_SUBSCRIBE_ID)
                    .setExchangeMedium(ExchangeMedium.MAGICLINK_COAP)
                    .setCapability(Capability.MLINK_NET)
                    .build();

            // The result is only logged. The listener below is told discovery started whatever
            // this returns.
            int result = mMLinkCoapDiscovery.startDiscovery(mPkgModuleName, subscribeInfo, mDiscoveryCallback);
            LogUtil.i(TAG, new String[]{"startDiscovery " + subscribeInfo + ", result =" + result});
        }

        listener.onStartDiscovery(this);
    }

    @Override
    public void stopDiscovery(StopDiscoveryListener listener) {
        LogUtil.i(TAG, new String[]{"stopDiscovery invoked"});
        if (listener == null) {
            LogUtil.e(TAG, "listener is null");
            return;
        }

        if (mMLinkCoapDiscovery == null) {
            LogUtil.e(TAG, "mMLinkCoapDiscovery is null");
            return;
        }

        synchronized (mCoapMonitorLock) {
            int result = mMLinkCoapDiscovery.stopDiscovery(mPkgModuleName, COAP_SUBSCRIBE_ID);
            // Any non-zero result is reported to the listener as a failure with code -1.
            if (result == SUCCESS) {
                LogUtil.i(TAG, new String[]{"stopDiscovery success."});
                listener.onStopDiscovery(this);
            } else {
                LogUtil.i(TAG, new String[]{"stopDiscovery error."});
                listener.onStopDiscoveryFailed(this, -1);
            }
        }
    }
}
