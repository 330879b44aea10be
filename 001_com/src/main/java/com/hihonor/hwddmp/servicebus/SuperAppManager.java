/*
 * Runs a two-sided bind protocol for registered super apps over an inner proxy channel. A caller
 * posts a BIND_SERVICE message to the handler from getHandler(). On the handler thread,
 * bindRemoteService opens a channel to the target device, records it in channelInfoMap and arms a
 * 20 second timeout. When the channel opens, a one-byte message carrying the app id is sent and
 * the channel is closed. The receiving device maps that id to a package and service through
 * superAppMap and binds it locally with startBindService, and connection, disconnection and
 * binder-death callbacks keep serviceBoundList in step with each binding.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.servicebus.proxychannel.IInnerChannelListener;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import unnamed.CommonHelpers;

/**
 * Binds services of registered super apps, locally or on request of a remote device.
 */
public class SuperAppManager {
    /**
     * Message type asking the handler to bind a service on a remote device.
     */
    public static final int BIND_SERVICE = 0;

    /**
     * Channel name used both to open the outgoing inner channel and to register
     * bindServiceListener, so both sides of the protocol must agree on it.
     */
    private static final String CHANNEL_NAME = "com.hihonor.hwddmp.servicebus.bindService";

    private static final String TAG = "SuperAppManager";

    /**
     * Sentinel from getAppIdByPkgName for a package with no registered entry; bindRemoteService
     * stops when it sees it.
     */
    private static final int INVALID_RET = -1;

    /**
     * The whole wire message is one byte: the app id. processMsg rejects anything shorter and
     * ignores any bytes after the first.
     */
    private static final int MSG_LEN = 1;

    /**
     * Monitor for the second check in getInstance; instance is volatile so a thread that skips the
     * lock still sees a fully built object.
     */
    private static final Object lock = new Object();

    private static volatile SuperAppManager instance;

    /**
     * Static, so the thread and handler outlive any one manager; initHandler reuses them while the
     * thread is alive.
     */
    private static HandlerThread sServiceThread;

    private static ServiceHandler sServiceHandler;

    /**
     * Delay after which a channel that never reported onChannelOpened is closed and its pending
     * entry dropped.
     */
    private final int TIMEOUT_MS = 20 * 1000;

    /**
     * Local bindings, one ServiceBound per bindService call; every read and write in this file
     * holds this list's monitor.
     */
    private List<ServiceBound> serviceBoundList;

    /**
     * Pending outgoing channels keyed by device id, so each device has at most one open request at
     * a time; guarded by its own monitor because the timeout and the channel callbacks touch it.
     */
    private final HashMap<String, ChannelInfo> channelInfoMap;

    /**
     * Registered super apps.
     */
    public final DoubleHashMap superAppMap;

    /**
     * Field initializers run before this body, so bindServiceListener already exists when
     * registerInnerChannelListener hands it to ProxyChannelManager.
     */
    private SuperAppManager() {
        superAppMap = new DoubleHashMap();
        serviceBoundList = new ArrayList<>();
        channelInfoMap = new HashMap<>();
        initHandler();
        registerInnerChannelListener();
    }

    /**
     * Runs on the handler thread for a BIND_SERVICE message. It only opens the channel and stores
     * the app id; the actual send happens later in onChannelOpened, which looks the id up again
     * through channelInfoMap.
     */
    private void bindRemoteService(String deviceId, String pkgName) {
        int appId = getAppIdByPkgName(pkgName);
        if (appId == INVALID_RET) {
            LogUtil.e(TAG, "bindRemoteService faild,can not find id:" + pkgName);
            return;
        }
        String deviceIdbrief = DeviceInfoUtils.toFrontHalfStrForPrint(deviceId);
        // Check-and-insert under one lock so two requests for the same device cannot both open a
        // channel.
        synchronized (channelInfoMap) {
            ChannelInfo channelInfo = channelInfoMap.get(deviceId);
            // If a request for this device is already pending, nothing new is opened and the
            // existing channel will carry the earlier request's app id.
            if (null == channelInfo) {
                // openInnerChannel returns the channel id, or -1 on failure, in which case no
                // entry or timeout is created.
                long ret = ProxyChannelManager.getInstance().openInnerChannel(CHANNEL_NAME, deviceId);
                if (ret == -1) {
                    LogUtil.e(TAG, "openInnerChannel fail, device id: " + deviceIdbrief);
                    return;
                }
                LogUtil.i(TAG, "sendDeviceInfo to open channel, device id: " + deviceIdbrief + ", type: "
                        + ", channelId: " + ret);
                // Fires only if onChannelOpened or onChannelClosed has not removed it first; it
                // closes the channel and frees the device slot so a later request can open a fresh
                // one.
                Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int closeRet = ProxyChannelManager.getInstance().closeChannel(ret);
                        LogUtil.e(TAG, "openInnerChannel timeout, device id: " + deviceIdbrief + ", channelId: "
                                + ret + ", ret: " + closeRet);
                        synchronized (channelInfoMap) {
                            channelInfoMap.remove(deviceId);
                        }
                    }
                };
                channelInfo = new ChannelInfo();
                channelInfo.setChannelId(ret);
                channelInfo.setAppId(appId);
                channelInfo.setTimeoutRunnable(timeoutRunnable);
                channelInfoMap.put(deviceId, channelInfo);
                // Posted to the same handler thread that runs the channel callbacks, so
                // removeCallbacks there can cancel it.
                sServiceHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
            }
            LogUtil.i(TAG,
                    "sendDeviceInfo add msg, device id: " + deviceIdbrief + ", channelId: " + channelInfo
                            .getChannelId());
        }
    }

    /**
     * Get Instance.
     *
     * @return Instance
     */
    public static SuperAppManager getInstance() {
        // Double-checked locking: the unlocked read skips the monitor once the instance exists,
        // and the locked read stops two threads from both building one.
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new SuperAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a new HandlerThread only when none exists or the old one has died; otherwise the
     * existing handler is pointed at this manager.
     */
    private void initHandler() {
        if (sServiceThread == null || !sServiceThread.isAlive()) {
            sServiceThread = new HandlerThread(TAG);
            sServiceThread.start();
            sServiceHandler = new ServiceHandler(sServiceThread.getLooper());
        }
        sServiceHandler.setSuperAppManager(this);
    }

    /**
     * Runs on the handler thread on the device that received the message. Byte 0 is the sender's
     * app id, read as a signed byte: an id of 200 arrives as -56 and, because put never indexes
     * negative ids, finds no entry, so only ids 0 to 127 round-trip.
     */
    private void processMsg(byte[] array) {
        LogUtil.i(TAG, "onMessageReceived,  msglen: " + array.length);
        if (array.length < MSG_LEN) {
            LogUtil.e(TAG, "onMessageReceived message too short, msglen: " + array.length);
            return;
        }
        byte appId = array[0];
        String pkgName = getPkgNameByAppId(appId);
        String serviceName = getServiceNameByAppId(appId);
        // An id with no package or no service name ends here without binding anything.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(serviceName)) {
            LogUtil.i(TAG, "no service, appId is :" + appId);
            return;
        }
        startBindService(pkgName, serviceName);
    }

    /**
     * Packs the app id into a one-byte StubMessage (offset 0, length MSG_LEN) and sends it on the
     * given channel; a -1 result is only logged, and the caller closes the channel either way.
     */
    private void sendBindServiceMsg(long channelId, String deviceId, int appId) {
        byte[] array = new byte[MSG_LEN];
        array[0] = (byte) appId;
        StubMessage msg = new StubMessage();
        msg.setBuf(array);
        msg.setOffset(0);
        msg.setLength(MSG_LEN);
        if (ProxyChannelManager.getInstance().sendMessage(channelId, msg, MSG_LEN) == -1) {
            LogUtil.e(TAG, "sendMessage fail device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)
                            + ", channelId: " + channelId);
        } else {
            LogUtil.i(TAG, "sendMessage succ, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)
                            + ", channelId: " + channelId);
        }
    }

    void freeHandler() {
        if (sServiceThread != null) {
            // Looper.quit stops the thread without running pending messages, so queued bind
            // requests and timeout runnables are dropped.
            sServiceThread.quit();
            sServiceThread = null;
            LogUtil.i(TAG, "quit thread, thread: " + sServiceThread + ", handler: " + sServiceHandler);
        } else {
            LogUtil.e(TAG, "free thread null, thread: " + sServiceThread + ", handler: " + sServiceHandler);
        }
    }

    /**
     * Get the app id of a package.
     *
     * @param pkgName pkgName
     * @return app id, or -1 if unknown
     */
    public int getAppIdByPkgName(String pkgName) {
        // All lookups on superAppMap hold its monitor, since DoubleHashMap's three HashMaps have
        // no locking of their own.
        synchronized (superAppMap) {
            // get(String) falls back to the service-name index, so a service name passed here also
            // resolves to its entry's app id.
            SuperAppEntry superAppEntry = superAppMap.get(pkgName).orElse(null);
            if (superAppEntry == null) {
                return INVALID_RET;
            }
            return superAppEntry.getAppId();
        }
    }

    /**
     * @return the service handler.
     */
    public Handler getHandler() {
        return sServiceHandler;
    }

    /**
     * Get the package name of an app id.
     *
     * @param appId appId
     * @return package name, or empty if unknown
     */
    public String getPkgNameByAppId(int appId) {
        synchronized (superAppMap) {
            // Looks in the app-id index only; an unknown or negative id yields the empty string,
            // which processMsg treats as no service.
            SuperAppEntry superAppEntry = superAppMap.get(appId).orElse(null);
            if (superAppEntry == null) {
                return "";
            }
            return superAppEntry.getPkgName();
        }
    }

    /**
     * Get the service name of an app id.
     *
     * @param appId appId
     * @return service name, or empty if unknown
     */
    public String getServiceNameByAppId(int appId) {
        synchronized (superAppMap) {
            SuperAppEntry superAppEntry = superAppMap.get(appId).orElse(null);
            if (superAppEntry == null) {
                return "";
            }
            return superAppEntry.getServiceName();
        }
    }

    /**
     * Get the service name of a package.
     *
     * @param pkgName package name
     * @return String service name
     */
    public String getServiceNameByPkgName(String pkgName) {
        // Unlike the app-id lookups, a null argument or unknown key yields null here rather than
        // an empty string.
        synchronized (superAppMap) {
            if (pkgName == null) {
                return null;
            }
            SuperAppEntry superAppEntry = superAppMap.get(pkgName).orElse(null);
            if (superAppEntry == null) {
                LogUtil.e(TAG, "get pkgName:" + pkgName + " entry null");
                return null;
            }
            LogUtil.e(TAG, "get entry:" + superAppEntry.toString());
            return superAppEntry.getServiceName();
        }
    }

    /**
     * Look up the entry of a package.
     *
     * @param pkgName package name
     * @return String service name
     */
    public String getVersionNameByPkgName(String pkgName) {
        // Follows the same lookup steps as getServiceNameByPkgName and returns the entry's
        // getServiceName() value.
        synchronized (superAppMap) {
            if (pkgName == null) {
                return null;
            }
            SuperAppEntry superAppEntry = superAppMap.get(pkgName).orElse(null);
            if (superAppEntry == null) {
                LogUtil.e(TAG, "get pkgName:" + pkgName + " entry null");
                return null;
            }
            LogUtil.e(TAG, "get entry:" + superAppEntry.toString());
            return superAppEntry.getServiceName();
        }
    }

    /**
     * Check Service exsits by service name.
     *
     * @param name service name
     * @return true for exists
     */
    public boolean isServiceExist(String name) {
        if (name == null) {
            return false;
        }
        // An entry that matches but is not yet connected is unbound and removed during the scan.
        // The method returns at the first connected match, so entries after it are not examined.
        synchronized (serviceBoundList) {
            Iterator<ServiceBound> ite = serviceBoundList.iterator();
            while (ite.hasNext()) {
                ServiceBound sb = ite.next();
                if (sb.serviceName.equals(name)) {
                    if (sb.isConnected) {
                        LogUtil.i(TAG, "isServiceExist: is exist :" + name);
                        return true;
                    } else {
                        DataBusService.getContext().unbindService(sb.clientConnection);
                        ite.remove();
                    }
                }
            }
            LogUtil.i(TAG, "isServiceExist: is not exist: " + name);
        }

        return false;
    }

    /**
     * Check Service exsits by package name.
     *
     * @param name package name
     * @return true for exists
     */
    public boolean isServiceExistByPackageName(String name) {
        if (name == null) {
            LogUtil.e(TAG, "isServiceExistByPackageName: pkgName is null");
            return false;
        }
        // Same scan as isServiceExist but matched on package name; startBindService relies on it,
        // so an unconnected entry for the package is unbound and dropped before a new bind starts.
        synchronized (serviceBoundList) {
            Iterator<ServiceBound> ite = serviceBoundList.iterator();
            while (ite.hasNext()) {
                ServiceBound sb = ite.next();
                if (sb.packageName.equals(name)) {
                    if (sb.isConnected) {
                        LogUtil.i(TAG, "isServiceExistByPackageName: is exist :" + name);
                        return true;
                    } else {
                        DataBusService.getContext().unbindService(sb.clientConnection);
                        ite.remove();
                    }
                }
            }
            LogUtil.i(TAG, "isServiceExistByPackageName: is not exist: " + name);
        }
        return false;
    }

    /**
     * Register the inner channel listener.
     */
    public void registerInnerChannelListener() {
        LogUtil.i(TAG, "registerInfoChangeListener: " + ProxyChannelManager.getInstance().registerInnerChannelListener(CHANNEL_NAME, bindServiceListener));
    }

    /**
     * Bind remote service.
     *
     * @param pkgName pkgName
     * @param serviceClsName serviceClsName
     * @return : if success.
     */
    public synchronized boolean startBindService(String pkgName, String serviceClsName) {
        // Both names must be non-empty: the service name becomes the Intent action and the package
        // name restricts which app may answer it.
        if (pkgName == null || pkgName.isEmpty() || serviceClsName == null || serviceClsName.isEmpty()) {
            LogUtil.e(TAG, "args error");
            return false;
        }

        // A connected binding for the package already counts as success, so repeated requests do
        // not bind twice.
        if (isServiceExistByPackageName(pkgName)) {
            LogUtil.w(TAG, "service is exist!");
            return true;
        }

        Context mContext = DataBusService.getContext();

        if (mContext == null) {
            LogUtil.e(TAG, "mContext is null");
            return false;
        }
        boolean bindRet = false;
        // Holding the list lock across add and bindService means onServiceConnected, which also
        // takes this lock, cannot look for the entry before it has been added.
        synchronized (serviceBoundList) {
            ClientServiceConnection clientServiceConnection = new ClientServiceConnection();
            ServiceBound sc = new ServiceBound();
            sc.packageName = pkgName;
            sc.serviceName = serviceClsName;
            sc.clientConnection = clientServiceConnection;
            sc.isConnected = false;
            // The entry goes in before bindService so the connection callback can find it by its
            // ClientServiceConnection and set isConnected.
            serviceBoundList.add(sc);

            LogUtil.i(TAG, "start bind service :" + serviceClsName);
            // An implicit Intent with the service class name as its action, made explicit to one
            // app by setPackage.
            Intent mIntent = new Intent(serviceClsName);
            mIntent.setPackage(pkgName);

            try {
                // BIND_AUTO_CREATE creates the service if it is not running; a SecurityException
                // leaves bindRet false and is handled like a refused bind.
                bindRet = mContext.bindService(mIntent, clientServiceConnection, Context.BIND_AUTO_CREATE);
                LogUtil.i(TAG, "bindRemoteService, ret:" + bindRet);
            } catch (SecurityException e) {
                LogUtil.e(TAG, "bindRemoteService, SecurityException");
            }

            // On failure the entry is removed again so the list holds only bindings the system
            // accepted.
            if (!bindRet) {
                serviceBoundList.remove(sc);
                LogUtil.e(TAG, "bindRemoteService, service not found or has no permission");
            }

            return bindRet;
        }
    }

    /**
     * Unbind remote service.
     *
     * @param serviceClsName service name
     */
    public void startUnbindService(String serviceClsName) {
        // Unbinds and removes every entry with this service name, not just the first, since the
        // loop has no break.
        if (serviceClsName == null || serviceClsName.isEmpty()) {
            LogUtil.e(TAG, "args error");
            return;
        }
        synchronized (serviceBoundList) {
            Iterator<ServiceBound> ite = serviceBoundList.iterator();
            while (ite.hasNext()) {
                ServiceBound sb = ite.next();
                if (sb.serviceName.equals(serviceClsName)) {
                    Context mContext = DataBusService.getContext();
                    LogUtil.i(TAG, "UnbindRemoteService: " + sb.serviceName);
                    mContext.unbindService(sb.clientConnection);
                    ite.remove();
                }
            }
        }
    }

    /**
     * Unbind remote service.
     *
     * @param pkgName package name
     */
    public void startUnbindServiceByPackageName(String pkgName) {
        // Unbinds and removes every entry whose package name matches, with the same steps as
        // startUnbindService.
        if (pkgName == null || pkgName.isEmpty()) {
            LogUtil.e(TAG, "args error");
            return;
        }
        synchronized (serviceBoundList) {
            Iterator<ServiceBound> ite = serviceBoundList.iterator();
            while (ite.hasNext()) {
                ServiceBound sb = ite.next();
                if (sb.packageName.equals(pkgName)) {
                    Context mContext = DataBusService.getContext();
                    LogUtil.i(TAG, "UnbindRemoteService: " + sb.serviceName);
                    mContext.unbindService(sb.clientConnection);
                    ite.remove();
                }
            }
        }
    }

    /**
     * Indexes super app entries by app id, package name and service name.
     */
    public class DoubleHashMap {
        private HashMap<Integer, SuperAppEntry> appIdMap = new HashMap<>();

        private HashMap<String, SuperAppEntry> pkgNameMap = new HashMap<>();

        private HashMap<String, SuperAppEntry> serviceNameMap = new HashMap<>();

        void clear() {
            appIdMap.clear();
            serviceNameMap.clear();
            pkgNameMap.clear();
        }

        /**
         * Iterates only the package-name index, so an entry without a package name is not visited.
         */
        Set<Map.Entry<String, SuperAppEntry>> entrySet() {
            return pkgNameMap.entrySet();
        }

        Optional<SuperAppEntry> get(int appId) {
            LogUtil.w(TAG, "get SuperAppEntry by appId:" + appId);
            return Optional.ofNullable(appIdMap.getOrDefault(appId, null));
        }

        /**
         * Package names are tried first; a key missing there is looked up as a service name.
         */
        Optional<SuperAppEntry> get(String key) {
            if (pkgNameMap.containsKey(key)) {
                return Optional.ofNullable(pkgNameMap.get(key));
            } else {
                return Optional.ofNullable(serviceNameMap.getOrDefault(key, null));
            }
        }

        /**
         * Replacing by package name first clears the old entry's app id and service name. Example:
         * an entry for package "a" with id 3 and service "s" is re-put with id 4; remove("a")
         * drops 3 and "s", then id 4 is indexed.
         */
        void put(SuperAppEntry superAppEntry) {
            remove(superAppEntry.getPkgName());

            if (superAppEntry.getPkgName() != null && !superAppEntry.getPkgName().isEmpty()) {
                pkgNameMap.put(superAppEntry.getPkgName(), superAppEntry);
                LogUtil.w(TAG, "put pkgName: " + superAppEntry.getPkgName());
            }

            if (superAppEntry.getAppId() >= 0) {
                appIdMap.put(superAppEntry.getAppId(), superAppEntry);
                LogUtil.w(TAG, "put appId: " + superAppEntry.getAppId());
            }

            if (superAppEntry.getServiceName() != null && !superAppEntry.getServiceName().isEmpty()) {
                serviceNameMap.put(superAppEntry.getServiceName(), superAppEntry);
                LogUtil.w(TAG, "put serviceName: " + superAppEntry.getServiceName());
            }
        }

        /**
         * Finds the entry by package name only, then removes its app id and service name from the
         * other two indexes before dropping the package key.
         */
        void remove(String key) {
            if (TextUtils.isEmpty(key)) {
                LogUtil.e(TAG, "remove pkgName null");
                return;
            }
            SuperAppEntry superAppEntry = pkgNameMap.get(key);
            if (superAppEntry == null) {
                LogUtil.w(TAG, "remove but null " + key);
                return;
            }

            if (!TextUtils.isEmpty(superAppEntry.getServiceName())) {
                serviceNameMap.remove(superAppEntry.getServiceName());
                LogUtil.w(TAG, "remove serviceName: " + superAppEntry.getServiceName());
            }

            if (superAppEntry.getAppId() >= 0) {
                appIdMap.remove(superAppEntry.getAppId());
                LogUtil.w(TAG, "remove appId: " + superAppEntry.getAppId());
            }

            pkgNameMap.remove(key);
            LogUtil.w(TAG, "remove pkgName: " + key);
        }
    }

    /**
     * State of one pending outgoing channel: its id, the app id to send once it opens, and the
     * timeout to cancel when it opens or closes.
     */
    private class ChannelInfo {
        private long channelId = 0;

        private int appId = -1;

        private Runnable timeoutRunnable;

        int getAppId() {
            return appId;
        }

        long getChannelId() {
            return channelId;
        }

        Runnable getTimeoutRunnable() {
            return timeoutRunnable;
        }

        void setAppId(int appId) {
            this.appId = appId;
        }

        void setChannelId(long channelId) {
            this.channelId = channelId;
        }

        void setTimeoutRunnable(Runnable timeoutRunnable) {
            this.timeoutRunnable = timeoutRunnable;
        }
    }

    /**
     * Receives all inner-channel events for CHANNEL_NAME and moves their work onto the handler
     * thread, so channel state and the timeout are handled on one thread.
     */
    private IInnerChannelListener bindServiceListener = new IInnerChannelListener() {
        @Override
        public void onMessageReceived(long channelId, String deviceId, byte[] array) {
            // A null payload is dropped on the calling thread before anything is posted.
            if (array == null) {
                LogUtil.e(TAG, "onMessageReceived message null");
                return;
            }
            sServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, "onMessageReceived, channelId id: " + channelId + ", msglen: " + array.length
                            + ", id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId));
                    // Messages without a device id are not processed; the id itself is used only
                    // for logging.
                    if (TextUtils.isEmpty(deviceId)) {
                        LogUtil.e(TAG, "onMessageReceived can not find device, channelId id: " + channelId
                                + ", msglen: " + array.length);
                        return;
                    }
                    processMsg(array);
                }
            });
        }

        @Override
        public void onChannelOpened(long channelId, String deviceId, boolean isServer) {
            LogUtil.i(TAG,
                    "onChannelOpened, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: "
                            + channelId + ", isServer: " + isServer);
            // Acts only on the channel this device opened: a missing entry or a different channel
            // id (for example one the peer opened toward this device) is ignored.
            sServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (channelInfoMap) {
                        ChannelInfo channelInfo = channelInfoMap.get(deviceId);
                        if (channelInfo == null) {
                            LogUtil.i(TAG, "onChannelOpened channel info null, device id: "
                                    + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId
                                    + ", isServer: " + isServer);
                            return;
                        }
                        if (channelInfo.getChannelId() != channelId) {
                            LogUtil.i(TAG, "onChannelOpened other channel, channelId: " + channelId);
                            return;
                        }
                        // The channel is closed right after the single send, whether the send
                        // succeeded or not, and the entry and its timeout are cleared so the
                        // device can take a new request.
                        sendBindServiceMsg(channelId, deviceId, channelInfo.getAppId());
                        LogUtil.i(TAG, "send msg, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)
                                + ", channelId: " + channelId + ", appId: " + channelInfo.getAppId());
                        int ret = ProxyChannelManager.getInstance().closeChannel(channelId);
                        LogUtil.i(TAG, "send finish, close channel, device id: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId
                                + ", ret: " + ret);
                        channelInfoMap.remove(deviceId);
                        sServiceHandler.removeCallbacks(channelInfo.getTimeoutRunnable());
                    }
                }
            });
        }

        @Override
        public void onChannelClosed(long channelId, String deviceId) {
            // Clears the pending entry only when the closed channel is the one recorded. Example:
            // entry holds channel 7 and a close for channel 5 arrives; the entry and its timeout
            // stay.
            sServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, "onChannelClosed, channelId: " + channelId + ", deviceId:"
                            + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId));
                    synchronized (channelInfoMap) {
                        ChannelInfo channelInfo = channelInfoMap.get(deviceId);
                        if (channelInfo == null) {
                            LogUtil.i(TAG, "onChannelClosed channel info null, device id: "
                                    + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId);
                            return;
                        }
                        if (channelInfo.getChannelId() != channelId) {
                            LogUtil.i(TAG, "onChannelClosed find new channel, device id: "
                                    + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", old channelId: "
                                    + channelId + ", new channelId: " + channelInfo.getChannelId());
                            return;
                        }
                        channelInfoMap.remove(deviceId);
                        sServiceHandler.removeCallbacks(channelInfo.getTimeoutRunnable());
                        LogUtil.i(TAG, "close channel, device id: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId);
                    }
                }
            });
        }
    };

    /**
     * Registered by onServiceConnected; when the remote process dies it unbinds and drops the
     * matching ServiceBound, found by connection identity.
     */
    private class RemoteServiceDeathRecipient implements IBinder.DeathRecipient {
        private ComponentName name;

        private ClientServiceConnection clientConnection;

        public RemoteServiceDeathRecipient(ComponentName name, ClientServiceConnection connection) {
            this.name = name;
            this.clientConnection = connection;
        }

        @Override
        public void binderDied() {
            LogUtil.w(TAG, "binderDied:" + name.getClassName());

            synchronized (serviceBoundList) {
                Iterator<ServiceBound> ite = serviceBoundList.iterator();
                while (ite.hasNext()) {
                    // Each ClientServiceConnection belongs to a single entry, so the loop stops at
                    // the first match. If onServiceDisconnected already removed the entry, no
                    // match is found and nothing is unbound.
                    if (ite.next().clientConnection == clientConnection) {
                        DataBusService.getContext().unbindService(clientConnection);
                        ite.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * One instance per startBindService call, so object identity ties each callback to its own
     * ServiceBound.
     */
    private class ClientServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected:" + name.getClassName());

            // Marks the binding live, which makes isServiceExist and isServiceExistByPackageName
            // report it instead of treating it as stale.
            synchronized (serviceBoundList) {
                Iterator<ServiceBound> ite = serviceBoundList.iterator();
                while (ite.hasNext()) {
                    ServiceBound sb = ite.next();
                    if (sb.clientConnection == this) {
                        sb.isConnected = true;
                        break;
                    }
                }
            }

            // Links to the binder so a dead remote process also removes the entry; if linking
            // fails, only onServiceDisconnected will clean it up.
            RemoteServiceDeathRecipient recipient = new RemoteServiceDeathRecipient(name, this);
            try {
                service.linkToDeath(recipient, 0);
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("linkToDeath err ")));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected:" + name.getClassName());

            // Unbinds and removes the entry on disconnect, so a later startBindService for the
            // package binds afresh.
            synchronized (serviceBoundList) {
                Iterator<ServiceBound> ite = serviceBoundList.iterator();
                while (ite.hasNext()) {
                    if (ite.next().clientConnection == this) {
                        DataBusService.getContext().unbindService(this);
                        ite.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * One local binding; isConnected stays false until onServiceConnected runs for
     * clientConnection.
     */
    private class ServiceBound {
        String packageName;

        String serviceName;

        ServiceConnection clientConnection;

        boolean isConnected;
    }

    /**
     * Handles posted runnables such as timeouts and channel callbacks, and BIND_SERVICE messages
     * whose data bundle carries "deviceUuid" and "pkgName".
     */
    private class ServiceHandler extends Handler {
        private SuperAppManager superAppManager;

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped until initHandler has attached a manager.
            if (superAppManager == null) {
                LogUtil.i(TAG, "handleMessage: superAppManager is null");
                return;
            }
            // Other message codes are ignored.
            if (BIND_SERVICE == msg.what) {
                String deviceUuid = msg.getData().getString("deviceUuid");
                String pkgName = msg.getData().getString("pkgName");
                superAppManager.bindRemoteService(deviceUuid, pkgName);
            }
        }

        synchronized void setSuperAppManager(SuperAppManager mManager) {
            superAppManager = mManager;
        }
    }
}
