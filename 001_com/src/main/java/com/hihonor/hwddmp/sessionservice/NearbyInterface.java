/*
 * Holds the process-wide link to the data bus and the session servers registered on it. getDataBus
 * takes the bus binder from an in-process hand-over, the service manager or a bound service. Every
 * public call goes through getDataBus, which yields ERR_NO_DATABUS when no bus is found, and a
 * RemoteException becomes -1. openSession asks the bus for a channel id and then blocks on a
 * PendingOpen keyed by that id. It is released when a SessionServer callback for that channel
 * wraps it in a session, when an openChannelFailed event arrives, or when the wait times out.
 * SessionManager holds the sessions that later callbacks look up by channel id.
 */
package com.hihonor.hwddmp.sessionservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.servicebus.DirectChannel;
import com.hihonor.hwddmp.servicebus.FileChannel;
import com.hihonor.hwddmp.servicebus.IChannel;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.IDataBus;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.NstackxStubChannel;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.servicebus.SheerChannel;
import com.hihonor.hwddmp.servicebus.StubChannel;
import com.hihonor.hwddmp.utils.AndroidUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app side of the data bus: registers session servers as channel listeners, opens channels
 * and turns the channels the data bus hands over into sessions.
 */
public class NearbyInterface {
    private static final String TAG = "NearbyInterface";
    private static final String DATABUS_SERVICE_NAME = "DdmpDataBusService";
    private static final String DATABUS_ACTION = "com.hihonor.hwddmp.servicebus.DataBusService";
    /**
     * The longest time in milliseconds that openSession waits for the bus to hand over a channel
     * before reporting ERR_TIMEOUT.
     */
    private static final int OPEN_TIMEOUT_MS = 10000;
    /**
     * The longest time in milliseconds that getDataBus waits for the bound service to connect, and
     * only off the main thread.
     */
    private static final int BIND_TIMEOUT_MS = 3000;
    /**
     * Local codes are negative and differ from the -1 returned when a bus call throws
     * RemoteException.
     */
    private static final int ERR_NO_DATABUS = -2;
    private static final int ERR_TIMEOUT = -3;
    private static final NearbyInterface INSTANCE = new NearbyInterface();

    /**
     * Keyed by session name, so registering the same name again replaces the local entry.
     */
    private final Map<String, SessionServer> servers = new ConcurrentHashMap<>();
    /**
     * The channel ids that an openSession call is waiting for. Compound check-and-remove steps
     * synchronize on this map itself.
     */
    private final Map<Long, PendingOpen> pendingOpens = new ConcurrentHashMap<>();
    /**
     * Opened when a binder arrives and closed on disconnect. getDataBus waits on it after binding.
     */
    private final ConditionVariable busConnected = new ConditionVariable(false);
    private volatile IDataBus dataBus;
    /**
     * Guarded by the instance monitor. It stops repeated bindService calls until the service
     * disconnects or a bind fails.
     */
    private boolean bindRequested;
    /**
     * The last failure of any openSession call. It is shared by all callers, so it can be
     * overwritten by another thread.
     */
    private volatile int errorCode;

    private NearbyInterface() {
    }

    public static NearbyInterface getInstance() {
        return INSTANCE;
    }

    /**
     * DataBusService running in this process hands its binder over here as well, since the service
     * manager takes it only from a system process.
     */
    public void setLocalDataBus(IBinder binder) {
        // Opening the condition releases any getDataBus call waiting for the bind.
        dataBus = IDataBus.Stub.asInterface(binder);
        busConnected.open();
    }

    /**
     * The data bus binder that DataBusService adds to the service manager. Where the service
     * manager does not hold it, DataBusService is bound by its action in this app's package; off
     * the main thread the call waits for the connection. Null when neither gives the binder.
     */
    public IDataBus getDataBus() {
        IDataBus bus = dataBus;
        // A cached binder is reused while its process is alive. A dead one falls through to a
        // fresh lookup.
        if (bus != null && bus.asBinder().isBinderAlive()) {
            return bus;
        }
        IBinder binder = AndroidUtils.getServiceFromManager(DATABUS_SERVICE_NAME);
        if (binder != null) {
            dataBus = IDataBus.Stub.asInterface(binder);
            return dataBus;
        }
        bindDataBusService();
        // ServiceConnection callbacks arrive on the main thread, so waiting there could never be
        // released. A main-thread caller returns at once, with null until the service has
        // connected.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Returns at once if already connected, otherwise after at most BIND_TIMEOUT_MS, with
            // null if nothing arrived.
            busConnected.block(BIND_TIMEOUT_MS);
        }
        return dataBus;
    }

    private synchronized void bindDataBusService() {
        // Only one bind is outstanding at a time, however often getDataBus is called while it is
        // pending.
        if (bindRequested) {
            return;
        }
        Application application = ApplicationHelper.getCurrentApplication();
        if (application == null) {
            LogUtil.e(TAG, "bindDataBusService: no application");
            return;
        }
        Intent intent = new Intent(DATABUS_ACTION);
        intent.setPackage(application.getPackageName());
        // Storing the result means a failed bind leaves the flag false, so the next getDataBus
        // tries again.
        bindRequested = application.bindService(intent, busConnection, Context.BIND_AUTO_CREATE);
        if (!bindRequested) {
            LogUtil.e(TAG, "bindDataBusService: bind failed");
        }
    }

    private final ServiceConnection busConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataBus = IDataBus.Stub.asInterface(service);
            busConnected.open();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder and closing the condition makes the next getDataBus look up and
            // wait again. Resetting the flag allows a new bind.
            dataBus = null;
            busConnected.close();
            synchronized (NearbyInterface.this) {
                bindRequested = false;
            }
        }
    };

    public int getErrorCode() {
        return errorCode;
    }

    public String getPkgNameBySessionName(String sessionName) {
        SessionServer server = servers.get(sessionName);
        return server == null ? null : server.pkgName;
    }

    public int createSessionServer(String pkgName, String sessionName, ISessionListener listener) {
        return addServer(new SessionServer(pkgName, sessionName, listener, null, null));
    }

    public int createSessionServer(String pkgName, String sessionName, ISessionListenerST listener) {
        return addServer(new SessionServer(pkgName, sessionName, null, listener, null));
    }

    public int createSessionServer(String pkgName, String sessionName, ISessionListenerST listener, String rootDir) {
        return addServer(new SessionServer(pkgName, sessionName, null, listener, rootDir));
    }

    /**
     * The server is recorded locally only after the bus accepted it with 0, so openSession and
     * getPkgNameBySessionName see only registered servers.
     */
    private int addServer(SessionServer server) {
        IDataBus bus = getDataBus();
        if (bus == null) {
            LogUtil.e(TAG, "createSessionServer: no data bus");
            return ERR_NO_DATABUS;
        }
        try {
            int ret = bus.addChannelListener(server.pkgName, server.sessionName, server);
            if (ret == 0) {
                servers.put(server.sessionName, server);
            }
            return ret;
        } catch (RemoteException e) {
            LogUtil.e(TAG, "createSessionServer: data bus died");
            return -1;
        }
    }

    public int removeSessionServer(String pkgName, String sessionName) {
        IDataBus bus = getDataBus();
        if (bus == null) {
            return ERR_NO_DATABUS;
        }
        // Removed locally before the remote call, so even if the bus call fails, openSession no
        // longer finds this server.
        servers.remove(sessionName);
        try {
            return bus.removeChannelListener(pkgName, sessionName);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public SessionST openSessionST(String mySessionName, String peerSessionName, String peerDeviceId,
        String groupId, int sessionType) {
        return openSession(mySessionName, peerSessionName, peerDeviceId, groupId, null, new SessionAttribute(sessionType));
    }

    public SessionST openSessionST(String mySessionName, String peerSessionName, String peerDeviceId,
        String groupId, SessionAttribute attribute) {
        return openSession(mySessionName, peerSessionName, peerDeviceId, groupId, null, attribute);
    }

    /**
     * Opens a channel to the peer for the session server mySessionName and waits until the data
     * bus hands it over. Returns null with getErrorCode() set when it fails.
     */
    public SessionImpl openSession(String mySessionName, String peerSessionName, String peerDeviceId,
        String groupId, List<MLCharacteristic> characteristics, SessionAttribute attribute) {
        // The session server must have been created in this process first. Its listener kind picks
        // the open call below.
        SessionServer server = servers.get(mySessionName);
        IDataBus bus = getDataBus();
        if (server == null || bus == null || attribute == null) {
            LogUtil.e(TAG, "openSession: no session server or data bus for " + mySessionName);
            // A missing server, bus or attribute all report ERR_NO_DATABUS.
            errorCode = ERR_NO_DATABUS;
            return null;
        }
        PendingOpen pending = new PendingOpen();
        long channelId;
        // Holding the map lock across the open call and the insert makes a callback's wakeOpener
        // for this id wait. The callback then finds the id either already in the map or, for a
        // session already added, handled by the check below.
        synchronized (pendingOpens) {
            try {
                if (characteristics != null) {
                    // A characteristic list selects the multi-link open. Otherwise an ST listener
                    // selects the ST open, and a plain listener the basic one.
                    channelId = bus.openChannelExMLink(mySessionName, peerSessionName, peerDeviceId, groupId,
                        characteristics, attribute);
                } else if (server.listenerST != null) {
                    channelId = bus.openChannelExST(mySessionName, peerSessionName, peerDeviceId, groupId, attribute);
                } else {
                    channelId = bus.openChannelEx(mySessionName, peerSessionName, peerDeviceId, groupId, attribute);
                }
            } catch (RemoteException e) {
                channelId = -1;
            }
            // A negative id is the bus's error code and becomes getErrorCode(); a RemoteException
            // gives -1.
            if (channelId < 0) {
                errorCode = (int) channelId;
                return null;
            }
            // If the opened callback already ran, the session is in SessionManager and is returned
            // without waiting.
            SessionImpl opened = SessionManager.getInstance().getSession(channelId);
            if (opened != null) {
                return opened;
            }
            pendingOpens.put(channelId, pending);
        }
        // Waits up to OPEN_TIMEOUT_MS for wakeOpener or onChannelEvent to open the condition.
        if (!pending.done.block(OPEN_TIMEOUT_MS)) {
            synchronized (pendingOpens) {
                // If the entry is still present, no callback has claimed it yet, so the open is
                // given up.
                if (pendingOpens.containsKey(channelId)) {
                    // Kept in the map so that a channel opening late is closed when it arrives.
                    pending.abandoned = true;
                    errorCode = ERR_TIMEOUT;
                    return null;
                }
            }
            // A callback already removed the entry and is about to open the condition, so this
            // waits without a limit to take its result instead of reporting a timeout.
            pending.done.block();
        }
        // The error is 0 or -1 from wakeOpener, or the code carried by an openChannelFailed event.
        if (pending.session == null) {
            errorCode = pending.error;
        }
        return pending.session;
    }

    public int closeFileChannel(FileChannel channel) {
        IDataBus bus = getDataBus();
        try {
            return bus == null ? ERR_NO_DATABUS : bus.closeFileChannel(channel);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int sendDFileRate(int rate, int routeType) {
        IDataBus bus = getDataBus();
        try {
            return bus == null ? ERR_NO_DATABUS : bus.sendDFileRate(rate, routeType);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int unbindRemoteService(String pkgName) {
        IDataBus bus = getDataBus();
        try {
            return bus == null ? ERR_NO_DATABUS : bus.unbindRemoteService(pkgName);
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Passed from a binder callback thread to the waiting opener. Its fields are written before
     * done is opened.
     */
    private static final class PendingOpen {
        final ConditionVariable done = new ConditionVariable(false);
        volatile SessionImpl session;
        volatile int error;
        /**
         * Set by an opener that timed out. A channel that arrives later is then closed instead of
         * handed out.
         */
        volatile boolean abandoned;
    }

    /**
     * One session server: the channel listener the data bus calls for its session name.
     */
    private final class SessionServer extends IChannelListener.Stub {
        final String pkgName;
        final String sessionName;
        /**
         * Exactly one of listener and listenerST is non-null, depending on which
         * createSessionServer built this server.
         */
        final ISessionListener listener;
        final ISessionListenerST listenerST;
        final String rootDir;

        SessionServer(String pkgName, String sessionName, ISessionListener listener, ISessionListenerST listenerST,
            String rootDir) {
            this.pkgName = pkgName;
            this.sessionName = sessionName;
            this.listener = listener;
            this.listenerST = listenerST;
            this.rootDir = rootDir;
        }

        /**
         * Wraps the channel in a session, tells the app, and wakes an openSession waiting for it.
         */
        private int onOpened(long channelId, IChannel channel) {
            // Stub channels are given their id here. Other channel types are wrapped as they are.
            if (channel instanceof StubChannel) {
                ((StubChannel) channel).setChannelId(channelId);
            }
            SessionImpl session = newSession(channel);
            // The session is enabled before the app sees it.
            session.enable();
            int ret = 0;
            // Only channels the peer opened are announced to the listener. A local opener gets its
            // session from openSession. The app's return value goes back to the bus.
            if (channel.isServerSide() && listener != null) {
                ret = listener.onSessionOpened(session);
            }
            // The opener is woken even when the app returned non-zero.
            wakeOpener(channelId, session);
            return ret;
        }

        private SessionImpl newSession(IChannel channel) {
            SessionImpl session = new SessionImpl();
            session.setAppName(pkgName);
            session.setChannel(channel);
            session.setListener(listener);
            session.setListenerST(listenerST);
            SessionManager.getInstance().addSession(session);
            return session;
        }

        private void wakeOpener(long channelId, SessionImpl session) {
            PendingOpen pending;
            synchronized (pendingOpens) {
                // Removing under the lock pairs with openSession's timeout check, so exactly one
                // side decides the outcome.
                pending = pendingOpens.remove(channelId);
            }
            // The opener has already given up, so a session nobody will receive is closed.
            if (pending != null && pending.abandoned) {
                if (session != null) {
                    SessionManager.getInstance().closeSession(channelId, true, false);
                }
                return;
            }
            if (pending != null) {
                pending.session = session;
                pending.error = session == null ? -1 : 0;
                pending.done.open();
            }
        }

        /**
         * A file channel carries files through the file-transfer SDK. The receiving side starts
         * its file server once the app had the session (and could set a receive listener), and
         * answers with the server's port; the sending side starts its client when a send listener
         * is set.
         */
        private int onFileOpened(long channelId, FileChannel channel) {
            channel.setChannelId(channelId);
            // If the channel properties cannot be unpacked, the opener is told of the failure and
            // the bus gets -1.
            if (channel.unpackChannelProp() != 0) {
                wakeOpener(channelId, null);
                return -1;
            }
            if (listenerST != null) {
                // Only the receiving side gets the root directory; the sending side passes null.
                channel.setISessionListenerST(listenerST, channel.isServerSide() ? rootDir : null);
            }
            SessionImpl session = newSession(channel);
            int ret = 0;
            if (channel.isServerSide()) {
                // The receiving side fails if the app rejects the session. Otherwise it returns
                // startFileServer's result: if the app returns 0 and the server starts on port p ≥
                // 0, the bus gets p.
                ret = listener != null && listener.onSessionOpened(session) != 0 ? -1 : channel.startFileServer();
            } else if (channel.getFileSendListener() != null || channel.getFileSendListenerST() != null) {
                ret = channel.startFileClient();
            }
            // On a negative result the session is dropped again and the opener is told of the
            // failure.
            if (ret < 0) {
                SessionManager.getInstance().closeSession(channelId, true, false);
                wakeOpener(channelId, null);
                return -1;
            }
            // Unlike onOpened, the session is enabled only after the file side has started.
            session.enable();
            wakeOpener(channelId, session);
            return ret;
        }

        private int onClosed(long channelId) {
            return SessionManager.getInstance().closeSession(channelId, false, false);
        }

        private int onReceived(long channelId, byte[] data) {
            SessionImpl session = SessionManager.getInstance().getSession(channelId);
            return session == null ? -1 : session.onBytesReceived(data);
        }

        @Override
        public int onChannelEvent(String event, String info) {
            // Only openChannelFailed events with info are handled. Every other event is
            // acknowledged with 0.
            if (!"openChannelFailed".equals(event) || TextUtils.isEmpty(info)) {
                return 0;
            }
            // info is "channelId;code". For example, "42;-7" fails the opener of channel 42 with
            // -7, while "42" alone gives -1.
            String[] parts = info.split(";");
            try {
                long channelId = Long.parseLong(parts[0]);
                PendingOpen pending;
                synchronized (pendingOpens) {
                    pending = pendingOpens.remove(channelId);
                }
                if (pending != null) {
                    pending.error = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
                    pending.done.open();
                }
            } catch (NumberFormatException e) {
                // On malformed info the opener is not woken and waits until its timeout.
                LogUtil.e(TAG, "onChannelEvent: bad info " + info);
            }
            return 0;
        }

        @Override
        public int onDirectChannelOpened(long channelId, DirectChannel channel) {
            return onOpened(channelId, channel);
        }

        @Override
        public int onDirectChannelClosed(long channelId) {
            return onClosed(channelId);
        }

        @Override
        public int onFileChannelOpened(long channelId, FileChannel channel) {
            return onFileOpened(channelId, channel);
        }

        @Override
        public int onFileChannelClosed(long channelId) {
            return onClosed(channelId);
        }

        @Override
        public int onNstackxChannelOpened(long channelId, NstackxStubChannel channel) {
            return onOpened(channelId, channel);
        }

        @Override
        public int onNstackxChannelClosed(long channelId) {
            return onClosed(channelId);
        }

        @Override
        public int onNstackxChannelMsgRecvResult(long channelId, int errCode, byte[] data) {
            // A non-zero errCode drops the data and returns -1.
            return errCode == 0 ? onReceived(channelId, data) : -1;
        }

        @Override
        public int onNstackxChannelMsgSendResult(long channelId, long transId, int errCode) {
            SessionImpl session = SessionManager.getInstance().getSession(channelId);
            if (session == null) {
                return -1;
            }
            // The send result is matched in the session by its transaction id.
            session.onSendMessageLinkResult(transId, errCode);
            return 0;
        }

        @Override
        public int onProxyChannelOpened(long channelId, StubChannel channel) {
            return onOpened(channelId, channel);
        }

        @Override
        public int onProxyChannelClosed(long channelId) {
            return onClosed(channelId);
        }

        @Override
        public int onMessageReceived(long channelId, byte[] data) {
            // Data of a channel reaches the session through the channel, as bytes (the way
            // MessageManager and other session users read it).
            SessionImpl session = SessionManager.getInstance().getSession(channelId);
            return session == null ? -1 : session.onDataAvailable(data);
        }

        @Override
        public void onSendMsgStatusResultCallback(long channelId, long msgId, int result) {
            SessionImpl session = SessionManager.getInstance().getSession(channelId);
            if (session != null) {
                // Results for channels without a session are ignored.
                session.onSendMessageLinkResult(msgId, result);
            }
        }

        @Override
        public int onSheerChannelOpened(long channelId, SheerChannel channel) {
            return onOpened(channelId, channel);
        }

        @Override
        public int onSheerChannelClosed(long channelId) {
            return onClosed(channelId);
        }

        @Override
        public void onSheerDataReceived(long channelId, byte[] data) {
            // The result is dropped because this callback returns nothing.
            onReceived(channelId, data);
        }

        @Override
        public void onSheerDataReceivedExMLink(long channelId, MLCharacteristic characteristic, byte[] data) {
            SessionImpl session = SessionManager.getInstance().getSession(channelId);
            if (session != null) {
                session.onBytesReceived(characteristic, data);
            }
        }

        @Override
        public void onGroupOffline(String groupDevId) {
            // Only logged. No session is closed here.
            LogUtil.i(TAG, "onGroupOffline: " + sessionName);
        }

        @Override
        public void onLinkShutdown(String busName, int netId) {
            LogUtil.i(TAG, "onLinkShutdown: " + busName);
        }
    }
}
