/*
 * Tracks one native CoAP keepalive id per peer ip and tears these down when devices go offline.
 * Start, stop and destroy-all requests are posted as messages to a handler on a dedicated
 * HandlerThread, started in the constructor, so they run one at a time in arrival order. Every
 * change to mDeviceMap runs under MLINK_KEEPALIVE_LOCK_INNER. A failed native creation stores
 * ERROR_ID and schedules a retry after WAIT_MS. Cleanup destroys the native keepalive unless the
 * id is ERROR_ID, then reports the ip to the offline callback and to MagiclinkManager.
 * setDeviceOfflineCallback must be called before any cleanup or matching offline event, because
 * the callback field is used without a null check.
 */
package com.hihonor.hwddmp.discover;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

public enum MLinkCoapDeviceKeepalive {
    INSTANCE;

    private static final String TAG = "MLinkCoapDeviceKeepalive";

    private static int HALF_DEVISOR = 2;

    /**
     * Delay in milliseconds before a failed keepalive creation is tried again.
     */
    private static final int WAIT_MS = 2000;

    /**
     * Id the native create returns on failure; it is still stored in the map as a marker, and
     * cleanup skips the native destroy for it.
     */
    private static final int ERROR_ID = 0;

    /**
     * sendMessage and sendMessageDelayed read mMLinkHandler under this lock.
     */
    private final Object MLINK_HANDLER_LOCK = new Object();
    /**
     * The ordinal travels in msg.what and handleMessage maps it back with values(), so only 0 to 2
     * are valid what codes for this handler.
     */
    private enum mHandlerFlag {
        START_KEEPALIVE,
        STOP_KEEPALIVE,
        DESTROY_KEEPALIVE
    }

    /**
     * Makes the check-then-act sequences on mDeviceMap atomic across the handler thread and
     * callers of cleanMLinkCoap and setAllDevicesOffline.
     */
    private final Object MLINK_KEEPALIVE_LOCK_INNER = new Object();

    /**
     * Maps peer ip to its native keepalive id; an ERROR_ID value means creation failed and a retry
     * is pending.
     */
    private ConcurrentHashMap<String, Integer> mDeviceMap = new ConcurrentHashMap<>();

    private MLinkHandler mMLinkHandler = null;

    private HandlerThread mMLinkThread = null;

    private CoapDeviceOfflineCallback mCoapDeviceOfflineCallback = null;

    /**
     * Carries ip and port through msg.obj for START_KEEPALIVE, including the delayed retry.
     */
    private class KeepaliveInfo {
        private final String mIp;
        private final int mPort;

        KeepaliveInfo(String ip, int port) {
            this.mIp = ip;
            this.mPort = port;
        }

        public String getIp() {
            return mIp;
        }

        public int getPort() {
            return mPort;
        }
    }

    public static MLinkCoapDeviceKeepalive getInstance() {
        return INSTANCE;
    }


    public interface CoapDeviceOfflineCallback {
        void coapDeviceOffline(String ip);
    }

    /**
     * Runs once, when INSTANCE is initialised, so the handler thread starts on first use of the
     * enum.
     */
    private MLinkCoapDeviceKeepalive() {
        initHandler();
    }

    /**
     * The lock is held across the whole forEach, so each entry's callback and disconnect run while
     * the lock is taken. This is reached on the handler thread through DESTROY_KEEPALIVE and on
     * the caller's thread through setAllDevicesOffline.
     */
    private void destroyAllKeepaliveConnection() {
        synchronized (MLINK_KEEPALIVE_LOCK_INNER) {
            mDeviceMap.forEach((k, v) -> forwardCleanMLinkCoap(this, k, v));
            mDeviceMap.clear();
        }
        LogUtil.i(TAG, new String[]{"clean all keepalive connections"});
    }

    /**
     * Cleans the keepalive connection of one device on the given instance.
     *
     * @param forward instance to clean on
     * @param ip peer device ip
     * @param keepaliveId keepalive id
     */
    public static void forwardCleanMLinkCoap(MLinkCoapDeviceKeepalive forward, String ip, Integer keepaliveId) {
        forward.cleanMLinkCoap(ip, keepaliveId);
    }

    /**
     * An ERROR_ID entry never got a native keepalive, so only the native destroy is skipped; the
     * offline callback and disconnect still run for it.
     */
    private void cleanMLinkCoap(String ip, Integer keepaliveId) {
        if (ip == null || keepaliveId == null) {
            LogUtil.e(TAG, "input is null");
            return;
        }
        if (keepaliveId != ERROR_ID) {
            MLinkCoapNative.nativeDestroyMLinkCoapDeviceKeepalive(keepaliveId);
        }
        mCoapDeviceOfflineCallback.coapDeviceOffline(ip);
        MagiclinkManager.getInstance().connectionDisconected(ip);
    }


    /**
     * Replaces any keepalive already held for the ip: the old native one is destroyed unless it is
     * ERROR_ID, then a new one is created.
     */
    private void deviceKeepalive(String ip, int port) {
        synchronized (MLINK_KEEPALIVE_LOCK_INNER) {
            if (mDeviceMap.containsKey(ip)) {
                if (mDeviceMap.get(ip) == null) {
                    LogUtil.e(TAG, "deviceKeepalive, keepaliveid is null");
                } else if (mDeviceMap.get(ip) != ERROR_ID) {
                    MLinkCoapNative.nativeDestroyMLinkCoapDeviceKeepalive(mDeviceMap.get(ip));
                }
                mDeviceMap.remove(ip);
            }

            int keepaliveId = MLinkCoapNative.nativeMLinkCoapDeviceKeepalive(ip, port);

            // creation failed, retry later
            if (keepaliveId == ERROR_ID) {
                Message msg = Message.obtain();
                msg.what = mHandlerFlag.START_KEEPALIVE.ordinal();
                msg.obj = new KeepaliveInfo(ip, port);
                sendMessageDelayed(msg, WAIT_MS);
            }

            // The id is stored even when it is ERROR_ID, so the retry's containsKey branch drops
            // it without a native destroy. For example, a first create returning 0 leaves ip
            // mapped to 0 with a retry 2000 ms later; if that retry returns 7, the map then holds
            // ip mapped to 7.
            mDeviceMap.put(ip, keepaliveId);

            LogUtil.i(TAG, new String[]{"remote ip:"
                    + DeviceInfoUtils.toBehindHalfStrForPrint(ip)
                    + " create keepalive connection"});
        }
    }

    /**
     * Acts only when the stored id equals the reported one, so a report for an older keepalive
     * that was since replaced is ignored. For example, if the map holds ip mapped to 9, a report
     * for id 5 only logs and keeps the entry.
     */
    private void deviceOffline(String ip, int keepaliveId) {
        synchronized (MLINK_KEEPALIVE_LOCK_INNER) {
            if (mDeviceMap.get(ip) == null) {
                LogUtil.e(TAG, "deviceOffline: keepaliveid is null");
                mDeviceMap.remove(ip);
                return;
            }
            LogUtil.i(TAG, new String[]{"remote ip:"
                    + DeviceInfoUtils.toBehindHalfStrForPrint(ip)
                    + ", keepaliveId: " + mDeviceMap.get(ip)
                    + " offline"});

            if (mDeviceMap.containsKey(ip) && mDeviceMap.get(ip) == keepaliveId) {
                mCoapDeviceOfflineCallback.coapDeviceOffline(ip);
                // The two-argument remove drops the entry only while it still maps to this id.
                mDeviceMap.remove(ip, keepaliveId);
            } else {
                LogUtil.e(TAG, "ip: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(ip)
                        + " device not exist");
            }
        }
    }

    private class MLinkHandler extends Handler {
        MLinkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                LogUtil.e(TAG, "handleMessage, msg is null");
                return;
            }
            // A what value outside 0 to 2 would throw ArrayIndexOutOfBoundsException here.
            switch (mHandlerFlag.values()[msg.what]) {
                case START_KEEPALIVE:
                    KeepaliveInfo keepaliveInfo = (KeepaliveInfo) msg.obj;
                    LogUtil.d(TAG, "start keepalive port: " + keepaliveInfo.getPort());
                    deviceKeepalive(keepaliveInfo.getIp(), keepaliveInfo.getPort());
                    break;
                case STOP_KEEPALIVE:
                    String ip = (String) msg.obj;
                    int id = msg.arg1;
                    deviceOffline(ip, id);
                    break;
                case DESTROY_KEEPALIVE:
                    destroyAllKeepaliveConnection();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A new thread is created only when there is none or the old one has died; getLooper blocks
     * until the new thread's looper is ready, so the handler is never built on a null looper.
     */
    private void initHandler() {
        if (mMLinkThread == null || !mMLinkThread.isAlive()) {
            mMLinkThread = new HandlerThread(TAG);
            mMLinkThread.start();
            mMLinkHandler = new MLinkHandler(mMLinkThread.getLooper());
        }
    }

    /**
     * Once this runs, mMLinkHandler is null, so later send calls log an error and drop their
     * message.
     */
    private void freeHandler() {
        if (mMLinkThread != null) {
            mMLinkThread.quit();
            mMLinkThread = null;
        }
        if (mMLinkHandler != null) {
            mMLinkHandler = null;
        }
    }

    /**
     * Posts STOP_KEEPALIVE with the ip in obj and the id in arg1, so deviceOffline runs on the
     * handler thread in order with the other requests.
     */
    private static void onDeviceOffline(String ip, int keepaliveId) {
        Message msg = Message.obtain();
        msg.what = mHandlerFlag.STOP_KEEPALIVE.ordinal();
        msg.obj = ip;
        msg.arg1 = keepaliveId;
        MLinkCoapDeviceKeepalive.getInstance().sendMessage(msg);
    }

    /**
     * Without a handler the message is dropped with only an error log; it is not queued for later.
     */
    private void sendMessage(Message msg) {
        synchronized (MLINK_HANDLER_LOCK) {
            Handler handler = mMLinkHandler;
            if (handler == null) {
                LogUtil.e(TAG, "sendMessage, mMLinkHandler is null");
                return;
            }
            handler.sendMessage(msg);
        }
    }

    private void sendMessageDelayed(Message msg, long delayTimeMillis) {
        synchronized (MLINK_HANDLER_LOCK) {
            Handler handler = mMLinkHandler;
            if (handler == null) {
                LogUtil.e(TAG, "sendMessage, mMLinkHandler is null");
                return;
            }
            handler.sendMessageDelayed(msg, delayTimeMillis);
        }
    }

    /**
     * create magiclink coap keepalive connection
     *
     * @param ip peer device ip
     * @param port peer device port
     */
    public void createMLinkDeviceKeepalive(String ip, int port) {
        Message msg = Message.obtain();
        msg.what = mHandlerFlag.START_KEEPALIVE.ordinal();
        msg.obj = new KeepaliveInfo(ip, port);
        sendMessage(msg);
        LogUtil.d(TAG,
                "create magiclink coap keepalive connection, peer device ip: " + ip);
    }

    /**
     * destroy all keepalive connections
     */
    public void destroyMLinkDeviceKeepalive() {
        Message msg = Message.obtain();
        msg.what = mHandlerFlag.DESTROY_KEEPALIVE.ordinal();
        sendMessage(msg);
    }

    /**
     * set all devices states are offline
     */
    public void setAllDevicesOffline() {
        // Runs on the caller's thread right away, unlike destroyMLinkDeviceKeepalive, which queues
        // the same work on the handler thread.
        LogUtil.i(TAG, new String[]{"set all devices offline"});
        destroyAllKeepaliveConnection();
    }

    /**
     * set device offline callback
     *
     * @param callback callback for devices going offline
     */
    public void setDeviceOfflineCallback(CoapDeviceOfflineCallback callback) {
        // A null callback is ignored and the previous one is kept.
        if (callback == null) {
            LogUtil.e(TAG, "input is null");
            return;
        }
        mCoapDeviceOfflineCallback = callback;
    }

    /**
     * The entry is removed from mDeviceMap under the lock, but cleanup runs outside it. An unknown
     * ip falls back to ERROR_ID, so the callback and disconnect still run.
     */
    public void cleanMLinkCoap(String ip) {
        if (TextUtils.isEmpty(ip)) {
            LogUtil.e(TAG, "input ip null");
            return;
        }
        Integer keepaliveId = null;
        synchronized (MLINK_KEEPALIVE_LOCK_INNER) {
            // remove returns the previous id, or null when the ip is unknown.
            keepaliveId = mDeviceMap.remove(ip);
        }
        if (keepaliveId == null) {
            LogUtil.e(TAG,
                    "device:" + DeviceInfoUtils.toBehindHalfStrForPrint(ip) + " get keepaliveId null");
            keepaliveId = ERROR_ID;
        }
        cleanMLinkCoap(ip, keepaliveId);
    }
}
