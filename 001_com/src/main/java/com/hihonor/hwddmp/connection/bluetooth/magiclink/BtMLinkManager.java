/*
 * Keeps one BLE connection object per peer MAC address and runs the handshake that turns a raw
 * link into an enabled connection. openConnection and bindWithPin create the connection and store
 * it in mConnectionMap. When the link comes up, mConnListener sends a link-parameter request, and
 * DataListener posts each incoming frame as a Message whose what is the frame's first two bytes.
 * MessageHandler, on its own HandlerThread, answers the parameter response with an HMAC-SHA256
 * challenge and checks the peer's reply before reporting the connection enabled, while transparent
 * connections are enabled without that exchange. init must run before any open, because the
 * context and handler used by connections and incoming data are set there.
 */
package com.hihonor.hwddmp.connection.bluetooth.magiclink;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionExBle;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.IConnectonListenerExBle;
import com.hihonor.hwddmp.connection.IProtoMananger;
import com.hihonor.hwddmp.connection.bluetooth.ble.BleMLinkConnection;
import com.hihonor.hwddmp.connection.bluetooth.ble.BleTransparentConnection;
import com.hihonor.hwddmp.connection.bluetooth.data.DeviceLinkParam;
import com.hihonor.hwddmp.connection.bluetooth.mbb.IDeviceService;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MLinkCommand;
import com.hihonor.hwddmp.connection.bluetooth.protocol.BusinessLayerProtolImpl;
import com.hihonor.hwddmp.ddmpdfx.dfxmanager.MLinkDfxManager;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SafetyUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class BtMLinkManager implements IProtoMananger {
    private static final String TAG = "BtMLinkManager";

    /**
     * Message IDs are the big-endian value of the first two bytes of an incoming frame, so a frame
     * starting 0x01 0x02 is dispatched as MSG_AUTH_REQ.
     */
    private static final int MSG_LINK_PARAM = 0x0101;

    private static final int MSG_AUTH_REQ = 0x0102;

    private static final int MSG_RECEIVED = 0x0103;

    /**
     * Internal message type for frames that arrive with a characteristic attached; these bypass
     * the two-byte ID and go straight to the user listener.
     */
    private static final int MSG_RECEIVED_BLE = 0xffff;

    private static final String VER = "2022-11-03 17:00";

    private static final int OPERATION_SUCCESS = 1;

    /**
     * Set on each connection so later calls can tell a bind (bindWithPin) from a plain connect
     * (openConnection); the link-parameter request and the authCodeId check both depend on it.
     */
    private static final int CONNECT_TYPE_BIND = 1;

    private static final int CONNECT_TYPE_CONNECT = 2;

    /**
     * Milliseconds bindWithPin sleeps after tearing down an existing connect-type connection
     * before creating the bind connection.
     */
    private static final int DISCONNECT_DURATION = 3000;

    /**
     * Returned by bindWithPin for a null info, a refused rebind, an interrupted wait, a failed
     * pair or an unsupported type.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * Pair modes 2 and 3 make open and bind call pair() instead of connect(); any other mode
     * connects directly.
     */
    private static final int PAIR_MODE_BLE_NEED = 2;

    private static final int PAIRMODE_BT_DUAL = 3;

    /**
     * Session name that may reuse an existing bind connection in openConnection; every other
     * session is refused with an open failure.
     */
    private static final String PROXY_REGISTER_SESSION_NAME = "register";

    /**
     * Per-peer handshake state kept between the link-parameter response and the peer's auth
     * response. The same instance is stored in mAuthInfoMap and then passed to generateAuthCode,
     * which fills localRandom, so the later verification sees that random.
     */
    private class AuthInfo {
        AuthInfo(int type, byte[] rand, String pin) {
            authType = type;
            peerRandom = rand;
            this.pin = pin;
        }

        private byte[] localRandom;

        private byte[] peerRandom;

        private int authType;

        private String pin;
    }

    /**
     * Eagerly created singleton; all state below is shared by every caller of getInstance.
     */
    private static BtMLinkManager manager = new BtMLinkManager();

    private Context mContext;

    /**
     * Factor strings appended to the PIN bytes to form the HMAC key: the local one signs the
     * request this side sends, the peer one is used to check the code the peer returns, so the two
     * codes differ even for the same randoms and PIN.
     */
    private String mFactorPeer = "0110";

    private String mFactorLocal = "0100";

    private Handler mHandler = null;

    private HandlerThread mHandlerThread = null;

    private IConnectionListener mUserListener;

    /**
     * Keyed by peer MAC; an entry exists from the moment a connection is created until it is
     * closed, fails or is reported disabled. Callbacks treat a missing entry as "already handled"
     * and return early.
     */
    private ConcurrentHashMap<String, IConnectionExBle> mConnectionMap = new ConcurrentHashMap<String, IConnectionExBle>();

    /**
     * Keyed by peer MAC; written on a link-parameter response and removed on the auth response, so
     * each entry serves one handshake only.
     */
    private ConcurrentHashMap<String, AuthInfo> mAuthInfoMap = new ConcurrentHashMap<String, AuthInfo>();

    public static BtMLinkManager getInstance() {
        return manager;
    }

    private IConnectionListener mDataListener = new DataListener();

    /**
     * Listener for transparent connections: they have no parameter or auth exchange, so link-up is
     * reported to the client as soon as the connection is still registered.
     */
    private IConnectionClientListener mTranspatentConnListener = new IConnectionClientListener() {

        @Override
        public void onConnectionEnabled(IConnection conn) {
            if (conn == null) {
                LogUtil.e(TAG, "onConnectionEnabled: connection is null");
                return;
            }
            String address = conn.getPeerMac();
            if (address == null) {
                LogUtil.e(TAG, "onConnectionEnabled: address is null");
                return;
            }
            LogUtil.e(TAG, CommonHelpers.appendSecureMac(address, new StringBuilder("onConnectionEnabled: connect success ")));
            // A missing entry means the device was closed or failed while the link was coming up,
            // so no enable is reported.
            IDeviceService dev = (IDeviceService) mConnectionMap.get(address);
            if (dev == null) {
                LogUtil.e(TAG, "onConnectionEnabled: " + CommonUtils.toSecureStringMAC(address)
                        + " have been disconnected");
                return;
            }

            if (conn instanceof BleTransparentConnection) {
                // transparent protocol does no auth, so the connection is enabled directly
                BleTransparentConnection mLinkConn = (BleTransparentConnection) conn;
                ConnectionInfo connectionInfo = dev.getConnectionInfo();
                // The handshake flag is set before the client is told, so the client sees a ready
                // connection in its callback.
                dev.setHandshakeOkState(true);
                connectionInfo.getClientListener().onConnectionEnabled(conn);
                MLinkDfxManager.getInstance().reportConnectSuccess(connectionInfo.getPeerDeviceID());
            } else {
                LogUtil.e(TAG, "onConnectionEnabled: not BleTransparentConnections");
            }
        }

        @Override
        public void onOpenFailed(ConnectionInfo info, int error) {
            if (info == null) {
                LogUtil.e(TAG, "onOpenFailed: ConnectionInfo is null");
                return;
            }

            String address = info.getPeerMac();
            if (address == null) {
                LogUtil.e(TAG, "onOpenFailed: address is null");
                return;
            }
            LogUtil.d(TAG, "Transpatent onOpenFailed: address is " + CommonUtils.toSecureStringMAC(info.getPeerMac()));

            // Failure handling removes the entry, so a second failure callback for the same
            // address finds nothing and returns.
            IDeviceService dev = (IDeviceService) mConnectionMap.get(address);
            if (dev == null) {
                LogUtil.e(TAG, "onOpenFailed: repeat callback " + CommonUtils.toSecureStringMAC(info.getPeerMac()));
                return;
            }

            handleConnectFailed(dev, info, error);
        }

    };

    /**
     * Guards init and deInit so each runs its body only once per cycle; both methods are
     * synchronized as well.
     */
    private AtomicBoolean initialized = null;

    private BtMLinkManager() {
        initialized = new AtomicBoolean(false);
    }

    @Override
    public synchronized boolean init(Context context, IConnectionListener listener) {
        LogUtil.i(TAG, "init build time is " + VER);
        if (initialized.get()) {
            return true;
        }
        mContext = context;
        mUserListener = listener;
        // All handshake and data dispatch runs on this single thread, so messages for every device
        // are processed one at a time in arrival order.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new MessageHandler(mHandlerThread.getLooper());
        initialized.set(true);
        return true;
    }

    @Override
    public synchronized void deInit() {
        LogUtil.i(TAG, "deInit build time is " + VER);
        if (!initialized.get()) {
            return;
        }
        mContext = null;
        mUserListener = null;
        try {
            mHandlerThread.quit();
        } catch (Exception e) {
            LogUtil.e(TAG, "deInit: " + e.toString());
        }
        mHandler.removeCallbacksAndMessages(null);
        // Disconnects each entry before the map is cleared; ConcurrentHashMap iteration tolerates
        // entries removed by callbacks during this loop.
        Iterator<Map.Entry<String, IConnectionExBle>> iterator = mConnectionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            IDeviceService conn = (IDeviceService) entry.getValue();
            if (conn != null) {
                conn.disconnect();
            }
        }
        mConnectionMap.clear();
        initialized.set(false);
    }

    @Override
    public synchronized void openConnection(ConnectionInfo info) {
        LogUtil.i(TAG,
                "openConnection: device is " + CommonUtils.toSecureStringMAC(info.getPeerMac()));

        IConnectionExBle conn = mConnectionMap.get(info.getPeerMac());
        if (conn != null) {
            LogUtil.e(TAG, "repeat connect device: " + CommonUtils.toSecureStringMAC(info.getPeerMac()));
            if (conn.getConnectType() == CONNECT_TYPE_BIND
                    && !TextUtils.equals(info.getSessionName(), PROXY_REGISTER_SESSION_NAME)) {
                // a bind connection exists for this device: only the proxy register session may share it
                LogUtil.e(TAG, "rebinding: return the openConnection ");
                info.getClientListener().onOpenFailed(info, 403333);
                return;
            }
            // Each successful reuse needs a matching close; closeConnection only disconnects once
            // the count drops to zero.
            conn.addRefCount();
            ((IDeviceService) conn).setConnectionInfo(info);
            info.getClientListener().onConnectionEnabled(conn);
            return;
        }

        // The two type values select the handshake connection or the transparent one; any other
        // type creates nothing and sends no callback to the client.
        switch (info.getType()) {
        case 184549376:
            BleMLinkConnection mlinkDevice = new BleMLinkConnection(mContext, info, mConnListener, mDataListener);
            mlinkDevice.setConnectType(CONNECT_TYPE_CONNECT);
            mlinkDevice.setPin(info.getAuthCode());
            mConnectionMap.put(info.getPeerMac(), mlinkDevice);
            // First reference for this client; the entry is put in the map before pair or connect
            // so callbacks fired during them can find it.
            mlinkDevice.addRefCount();
            MLinkDfxManager.getInstance().recordConnectEntrance(info.getPeerDeviceID(),
                    info.getProductId(), "blelink");

            // Pair first when the pair mode requires it.
            if (info.getPairMode() == PAIRMODE_BT_DUAL || info.getPairMode() == PAIR_MODE_BLE_NEED) {
                mlinkDevice.pair();
            } else {
                mlinkDevice.connect();
            }
            break;
        case 218103808:
            BleTransparentConnection mTransparentDevice = new BleTransparentConnection(mContext, info,
                    mTranspatentConnListener, mDataListener);
            mTransparentDevice.setConnectType(CONNECT_TYPE_CONNECT);
            mConnectionMap.put(info.getPeerMac(), mTransparentDevice);
            mTransparentDevice.addRefCount();
            MLinkDfxManager.getInstance().recordConnectEntrance(info.getPeerDeviceID(),
                    info.getProductId(), "p_shelf");
            mTransparentDevice.connect();
            break;
        // Unknown types leave the client with neither an enabled nor a failed callback.
        default:
            break;
        }
    }

	// bluetooth link
    public synchronized int bindWithPin(ConnectionInfo info, String pin) {
        LogUtil.i(TAG, "bind build time is " + VER);
        if (info == null) {
            LogUtil.e(TAG, "connect device: device is null.");
            return INVALID_VALUE;
        }

        // Only a handshake-type connection is inspected here; an existing transparent entry for
        // the address is simply replaced in the map below.
        IConnection oldConnection = mConnectionMap.get(info.getPeerMac());
        if (oldConnection instanceof BleMLinkConnection) {
            BleMLinkConnection connection = (BleMLinkConnection) oldConnection;
            int beforeRebindType = connection.getConnectType();
            if (beforeRebindType != CONNECT_TYPE_CONNECT) {
                LogUtil.e(TAG, "repeat bind device: " + CommonUtils.toSecureStringMAC(info.getPeerMac()));
                info.getClientListener().onOpenFailed(info, 403106);
                return INVALID_VALUE;
            }

            // An existing connect-type connection for this address is closed before rebinding.
            LogUtil.i(TAG,
                    "rebind: need to stop the exist connect-connection for " + CommonUtils.toSecureStringMAC(info.getPeerMac()));
            // closeMLinkConnection drops one reference and returns false while others remain; the
            // string overload then disconnects the connection regardless of its count, so the
            // rebind always starts from a free link.
            if (!closeMLinkConnection(oldConnection)) {
                closeConnection(info.getPeerMac());
            }
            ConnectionInfo connectionInfo = connection.getConnectionInfo();
            // The previous client is told its connection failed, since its connection was just
            // taken down for the bind.
            connectionInfo.getClientListener().onOpenFailed(connectionInfo, 403333);

            // The monitor stays held during the wait, so other synchronized calls on this manager
            // block for up to three seconds.
            try {
                Thread.sleep(DISCONNECT_DURATION);
                LogUtil.i(TAG, "rebind: Close the connect_type connection when rebind");
            } catch (InterruptedException exp) {
                LogUtil.e(TAG, "rebind:Thread sleep exception");
                return INVALID_VALUE;
            }
        }

        LogUtil.d(TAG, "connect device: device is " + CommonUtils.toSecureStringMAC(info.getPeerMac()));

        // Only the handshake type can be bound; any other type returns -1 without a callback.
        switch (info.getType()) {
        case 184549376:
            BleMLinkConnection mlinkDevice = new BleMLinkConnection(mContext, info, mConnListener, mDataListener);
            mlinkDevice.setConnectType(CONNECT_TYPE_BIND);
            mlinkDevice.setPin(pin);
            mConnectionMap.put(info.getPeerMac(), mlinkDevice);
            MLinkDfxManager.getInstance().recordVerifyEntrance(info.getPeerDeviceID(),
                    "blelink", info.getProductId());

            // Pair first when the pair mode requires it.
            if (info.getPairMode() == PAIRMODE_BT_DUAL || info.getPairMode() == PAIR_MODE_BLE_NEED) {
                // pair() reports only whether pairing started, so it is mapped to 0 or -1 to match
                // the int result of connect().
                return mlinkDevice.pair() ? 0 : INVALID_VALUE;
            } else {
                return mlinkDevice.connect();
            }
        default:
            return INVALID_VALUE;
        }
    }

    @Override
    public synchronized void closeConnection(IConnection conn) {
        if (conn == null) {
            LogUtil.e(TAG, "connection null");
            return;
        }
        LogUtil.i(TAG, "closeConnection build time " + VER);
        String address = conn.getPeerMac();
        LogUtil.d(TAG, "enter closeConnection: " + CommonUtils.toSecureStringMAC(address));
        if (mConnectionMap.containsKey(address)) {
            BleMLinkConnection connection = (BleMLinkConnection) conn;
            // For example, two openConnection calls give a count of 2; the first close leaves 1
            // and returns here, and the second disconnects and removes the entry.
            if (connection.decRefCount() > 0) {
                LogUtil.i(TAG, "maigclink ble connection ref count > 0");
                return;
            }
            LogUtil.i(TAG, "maigclink ble connection ref count is 0");
            IDeviceService service = (IDeviceService) conn;
            service.disconnect();
            mConnectionMap.remove(conn.getPeerMac());
        }
    }

    /**
     * Same reference handling as closeConnection, but reports the outcome: false while other
     * references keep the connection open, true when it was closed, when the address is not
     * registered, or when conn is null.
     */
    public synchronized boolean closeMLinkConnection(IConnection conn) {
        if (conn == null) {
            LogUtil.e(TAG, "connection null");
            return true;
        }
        LogUtil.i(TAG, "closeMLinkConnection build time " + VER);
        String address = conn.getPeerMac();
        LogUtil.d(TAG, "enter closeMLinkConnection: " + CommonUtils.toSecureStringMAC(address));
        if (mConnectionMap.containsKey(address)) {
            BleMLinkConnection connection = (BleMLinkConnection) conn;
            if (connection.decRefCount() > 0) {
                return false;
            }
            IDeviceService service = (IDeviceService) conn;
            service.disconnect();
            mConnectionMap.remove(conn.getPeerMac());
        }
        return true;
    }

    /**
     * Counterpart of closeMLinkConnection for transparent connections, with the same return rule:
     * false only while references remain.
     */
    public synchronized boolean closeShelfConnection(IConnection conn) {
        if (conn == null) {
            LogUtil.e(TAG, "connection null");
            return true;
        }
        LogUtil.i(TAG, "closeShelfConnection build time " + VER);
        String address = conn.getPeerMac();
        LogUtil.d(TAG, "enter closeShelfConnection: " + CommonUtils.toSecureStringMAC(address));
        if (mConnectionMap.containsKey(address)) {
            BleTransparentConnection connection = (BleTransparentConnection) conn;
            if (connection.decRefCount() > 0) {
                return false;
            }
            IDeviceService service = (IDeviceService) conn;
            service.disconnect();
            mConnectionMap.remove(conn.getPeerMac());
        }
        return true;
    }

    // disconnect from software layer
    public synchronized void closeConnection(String peerMac) {
        LogUtil.d(TAG, "enter closeConnection: " + CommonUtils.toSecureStringMAC(peerMac));
        if (mConnectionMap.containsKey(peerMac)) {
            IDeviceService connection = (IDeviceService) mConnectionMap.get(peerMac);
            if (connection == null) {
                LogUtil.e(TAG, "closeConnection: not find the device connection");
                return;
            }
            connection.disconnect();
            mConnectionMap.remove(peerMac);
        }
    }

    /**
     * Runs on the manager's HandlerThread and drives the handshake: the link-parameter response
     * starts authentication and the auth response decides whether the connection is enabled. Other
     * frames are forwarded to the user listener.
     */
    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage received msg: " + msg.what);

            // Every message is posted by DataListener, which always supplies a MessageData.
            MessageData msgData = (MessageData) msg.obj;

            String address = msgData.connection.getPeerMac();
            // An empty key makes the later auth lookup miss rather than fail on a null address.
            if (address == null) {
                address = "";
            }

            IDeviceService connection = (IDeviceService) msgData.connection;

            // Without the client's ConnectionInfo no callback can be sent, so the message is
            // dropped silently.
            ConnectionInfo connectionInfo = connection.getConnectionInfo();
            if (connectionInfo == null) {
                LogUtil.e(TAG, "ConnectionInfo null! ");
                return;
            }

            switch (msg.what) {
            // MLinkCommand.encode parses the raw frame; a frame it cannot parse is dropped without
            // failing the connection.
            case MSG_LINK_PARAM:
                MLinkCommand linkParamMsg = MLinkCommand.encode(msgData.data);
                if (linkParamMsg == null) {
                    LogUtil.e(TAG, "decode resp is null! ");
                    return;
                }

                // A response that parses as a command but carries no usable parameters fails the
                // connection.
                DeviceLinkParam param = BusinessLayerProtolImpl.resolveLinkParameterResponse(linkParamMsg);
                if (param == null) {
                    LogUtil.e(TAG, "handleMessage: param is null");
                    handleConnectFailed(connection, connectionInfo, 403332);
                    return;
                }

                // The negotiated protocol version, MTU, interval and frame size are applied before
                // authentication so the auth request is sent with them.
                connection.updateLinkParam(param.getLinkProtoVer(), param.getMtu(),
                        param.getInterval(), param.getMaxFrameSize());

                IConnection iConnection = (IConnection) connection;
                if (!(iConnection instanceof BleMLinkConnection)) {
                    LogUtil.e(TAG, "handleMessage: not BleMLinkConnection");
                    handleConnectFailed(connection, connectionInfo, 403329);
                    return;
                }

                BleMLinkConnection bleConn = (BleMLinkConnection) iConnection;
                // For a connect-type link, the peer's auth code ID must match the one the client
                // supplied; a peer that sends no ID skips the check. Bind links skip it entirely
                // because they carry a caller PIN.
                if (bleConn.getConnectType() == CONNECT_TYPE_CONNECT) {
                    if (!TextUtils.isEmpty(param.getAuthCodeId())
                        && !param.getAuthCodeId().equals(connectionInfo.getAuthCodeId())) {
                        // authCodeIds diff!
                        LogUtil.e(TAG, "handleMessage: authCodeId diff");
                        handleConnectFailed(connection, connectionInfo, 403328);
                        return;
                    }
                }
                bleConn.setPeerUdid(param.getUdid());
                // The PIN comes from the connection: the auth code for openConnection, the
                // caller's PIN for bindWithPin.
                AuthInfo authInfo = new AuthInfo(param.getAuthType(), param.getRandom(), bleConn.getPin());
                synchronized (mAuthInfoMap) {
                    mAuthInfoMap.put(iConnection.getPeerMac(), authInfo);
                }

                // Authentication runs only for the handshake type; other types are logged and left
                // waiting.
                switch (connectionInfo.getType()) {
                case 184549376:
                    if (!startAuthenticDevice(connection, authInfo)) {
                        LogUtil.e(TAG, "handleMessage: startAuthenticDevice return false");
                        handleConnectFailed(connection, connectionInfo, 403313);
                    }
                    break;
                default:
                    LogUtil.e(TAG, "MSG_LINK_PARAM invalid type:" + connectionInfo.getType());
                    break;
                }
                break;

            // The peer answers the auth request with its own HMAC, which is recomputed here over
            // the same randoms using the peer factor.
            case MSG_AUTH_REQ:
                MLinkCommand authMsg = MLinkCommand.encode(msgData.data);
                if (authMsg == null) {
                    LogUtil.e(TAG, "decode resp is null! ");
                    return;
                }

                // An empty or unreadable auth response is dropped without failing, so the
                // connection stays until another frame or a timeout arrives.
                byte[] authCode = BusinessLayerProtolImpl.resolveAuthenticResponse(authMsg);
                if (authCode == null || authCode.length <= 0) {
                    LogUtil.e(TAG, "resolveAuthenticResponse authCode is null");
                    return;
                }

                AuthInfo authI = null;
                synchronized (mAuthInfoMap) {
                    // Removed rather than read, so a duplicate auth response for the same address
                    // fails with a missing-state error.
                    authI = mAuthInfoMap.remove(address);
                }
                if (authI == null) {
                    LogUtil.e(TAG, "MSG_AUTH_REQ: resp auth is null");
                    handleConnectFailed(connection, connectionInfo, 403330);
                    return;
                }

                // Message layout is peerRandom followed by localRandom, the same order used in
                // generateAuthCode; with a 16-byte peer random and the 8-byte local one the
                // message is 24 bytes, the local part at offsets 16 to 23.
                byte[] message = new byte[authI.localRandom.length + authI.peerRandom.length];
                System.arraycopy(authI.peerRandom, 0, message, 0, authI.peerRandom.length);
                System.arraycopy(authI.localRandom, 0, message, authI.peerRandom.length, authI.localRandom.length);
                // The PIN is treated as a hex string, so "1234" becomes the two bytes 0x12 0x34,
                // followed by the factor bytes to form the key.
                byte[] data = HexUtils.hexToBytes(authI.pin);
                byte[] factor = mFactorPeer.getBytes();
                byte[] secret = new byte[data.length + factor.length];
                System.arraycopy(data, 0, secret, 0, data.length);
                System.arraycopy(factor, 0, secret, data.length, factor.length);
                // HMAC-SHA256 yields 32 bytes, compared as hex strings ignoring case with the
                // peer's code.
                byte[] authCodeBytes = SafetyUtils.hMacSha256(secret, message);
                if (authCodeBytes == null || authCodeBytes.length == 0) {
                    LogUtil.e(TAG, "MSG_AUTH_REQ authCodeBytes is null ");
                    handleConnectFailed(connection, connectionInfo, 403331);
                    return;
                }
                String val = HexUtils.byteToHex(authCodeBytes);
                String peer = HexUtils.byteToHex(authCode);
                LogUtil.i(TAG, "MSG_AUTH_REQ verify auth code");
                if (TextUtils.isEmpty(val) || !val.equalsIgnoreCase(peer)) {
                    LogUtil.e(TAG, "MSG_AUTH_REQ: " + CommonUtils.toSecureStringMAC(address) + " create code failed");
                    handleConnectFailed(connection, connectionInfo, 403318);
                    return;
                }
                // Success marks the handshake done, tells the client and records a connect success
                // for function 2 or a verify success for function 1; other values record nothing.
                if (connectionInfo.getType() == 184549376) {
                    connection.setHandshakeOkState(true);
                    connectionInfo.getClientListener().onConnectionEnabled(msgData.connection);
                    if (connectionInfo.getConnectionFunction() == 2) {
                        MLinkDfxManager.getInstance().reportConnectSuccess(connectionInfo.getPeerDeviceID());
                    }
                    if (connectionInfo.getConnectionFunction() == 1) {
                        MLinkDfxManager.getInstance().reportVerifySuccess(connectionInfo.getPeerDeviceID());
                    }
                    // Stops the pending connect timer, which would otherwise fail a connection
                    // that has already authenticated.
                    if (BleMLinkConnection.class.isAssignableFrom(connection.getClass())) {
                        ((BleMLinkConnection) connection).cancelConnectTimeout();
                    }
                } else {
                    LogUtil.e(TAG, "MSG_AUTH_REQ invalid type:" + connectionInfo.getType());
                }
                break;
            // Characteristic-tagged data only reaches the user if the user listener implements the
            // extended interface; otherwise it is logged and dropped.
            case MSG_RECEIVED_BLE:
                if (!IConnectonListenerExBle.class.isAssignableFrom(mUserListener.getClass())) {
                    LogUtil.e(TAG, "not support");
                } else {
                    IConnectonListenerExBle listenerExBle = (IConnectonListenerExBle) mUserListener;
                    listenerExBle.onDataReceived(msgData.connection, msgData.moduleID, msgData.seq, msgData.mlc,
                            msgData.data);
                }
                break;
            // Any frame ID other than the two handshake IDs is user data and is forwarded the same
            // way, with a null characteristic.
            default:
                if (!IConnectonListenerExBle.class.isAssignableFrom(mUserListener.getClass())) {
                    LogUtil.e(TAG, "not support");
                } else {
                    IConnectonListenerExBle listenerExBle = (IConnectonListenerExBle) mUserListener;
                    listenerExBle.onDataReceived(msgData.connection, msgData.moduleID, msgData.seq, msgData.mlc,
                            msgData.data);
                }
                break;
            }
        }
    }

    /**
     * Carries one received frame from the connection callback thread to the handler thread.
     */
    private class MessageData {

        public long seq;

        public byte[] data;

        public int moduleID;

        /**
         * Null for frames received without a characteristic; such frames are dispatched by their
         * first two bytes instead.
         */
        MLCharacteristic mlc = null;

        public IConnection connection;

        MessageData(IConnection conn, int moduleID, long seq, byte[] data) {
            this.seq = seq;
            this.data = data;
            this.moduleID = moduleID;
            this.connection = conn;
        }

        MessageData(IConnection conn, int moduleID, long seq, MLCharacteristic mlc, byte[] data) {
            this.seq = seq;
            this.moduleID = moduleID;
            this.connection = conn;
            this.mlc = mlc;
            this.data = data;
        }
    }

    /**
     * Registered with every connection as its data listener; it turns incoming frames into handler
     * messages and forwards link loss to the user listener.
     */
    private class DataListener implements IConnectonListenerExBle, IConnectionListener {
        @Override
        public void onConnectionDisabled(IConnection connection) {
            if (connection == null) {
                LogUtil.e(TAG, "onConnectionDisabled: connection is null");
                return;
            }

            String address = connection.getPeerMac();
            if (address == null) {
                LogUtil.e(TAG, "onConnectionDisabled: address is null");
                return;
            }

            LogUtil.d(TAG, CommonHelpers.appendSecureMac(address, new StringBuilder("onConnectionDisabled: remove ")));
            // Removing first makes repeated disabled callbacks for the same address return early,
            // so the user hears about each loss once.
            IDeviceService dev = (IDeviceService) mConnectionMap.remove(address);
            if (dev == null) {
                LogUtil.e(TAG, CommonHelpers.appendSecureMac(address, new StringBuilder("onConnectionDisabled: repeat callback ")));
                return;
            }
            dev.disconnect();
            mUserListener.onConnectionDisabled(connection);
        }

        @Override
        public void onConnectionEnabled(IConnection conn) {
            LogUtil.d(TAG, "onConnectionEnabled: " + conn.getPeerMac());
        }

        @Override
        public void onDataReceived(IConnection connection, int flags, long seqId, byte[] data) {
            if (connection == null || data == null) {
                LogUtil.e(TAG, "onDataReceived: connection is null or data is null");
                return;
            }
            LogUtil.d(TAG, "onDataReceived:" + HexUtils.byteToHex(data));
            // The data must hold at least two bytes; e.g. 0x01 0x01 gives ID 0x0101, which the
            // handler treats as the link-parameter response.
            int ID = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            MessageData msgData = new MessageData(connection, flags, seqId, data);
            Message msg = mHandler.obtainMessage(ID, msgData);
            // A zero delay queues the message behind earlier ones, so frames from one connection
            // are handled in the order received.
            mHandler.sendMessageDelayed(msg, 0);
        }

        @Override
        public void onDataReceived(IConnection connection, int flags, long seqId, MLCharacteristic mlc, byte[] data) {
            if (connection == null || data == null) {
                LogUtil.e(TAG, "onDataReceived: connection is null or data is null");
                return;
            }
            // Without a characteristic the frame is routed by its two-byte ID like the
            // four-argument overload; with one it always goes to the user listener.
            if (mlc == null) {
                LogUtil.d(TAG, "onDataReceived:" + HexUtils.byteToHex(data));
                int ID = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
                MessageData msgData = new MessageData(connection, flags, seqId, data);
                Message msg = mHandler.obtainMessage(ID, msgData);
                mHandler.sendMessageDelayed(msg, 0);

            } else {
                LogUtil.i(TAG, "onDataReceivedExBle: " + HexUtils.byteToHex(data));
                MessageData msgData = new MessageData(connection, flags, seqId, mlc, data);
                Message msg = mHandler.obtainMessage(MSG_RECEIVED_BLE, msgData);
                mHandler.sendMessageDelayed(msg, 0);
            }
        }
    }

    /**
     * Builds and sends this side's auth request: an HMAC over the peer random and a fresh local
     * random, with the local random included so the peer can compute the same value. Returns false
     * when the code or the request cannot be built, and the caller then fails the connection.
     */
    private boolean startAuthenticDevice(IDeviceService connection, AuthInfo authInfo) {
        if (authInfo.peerRandom == null) {
            LogUtil.e(TAG, "startAuthenticDevice rand is null or length not 16");
            return false;
        }
        byte[] authCodeBytes = generateAuthCode(authInfo);
        if (authCodeBytes == null || authCodeBytes.length == 0) {
            return false;
        }
        // authInfo.localRandom is only set inside generateAuthCode, so this call must follow it.
        MLinkCommand authMsg = BusinessLayerProtolImpl.packAuthenticRequest(authCodeBytes, authInfo.localRandom);
        if (authMsg == null || authMsg.getMLinkData() == null) {
            LogUtil.e(TAG, "startAuthenticDevice get auth data is null ");
            return false;
        }

        // Sending ends this side's step; the outcome arrives later as an auth response handled by
        // MessageHandler.
        connection.send(authMsg.getMLinkData());
        return true;
    }

    /**
     * Listener for handshake connections: once the link is up it starts the exchange by sending a
     * link-parameter request, and on failure it tears the connection down through
     * handleConnectFailed.
     */
    private IConnectionClientListener mConnListener = new IConnectionClientListener() {

        @Override
        public void onConnectionEnabled(IConnection conn) {
            if (conn == null) {
                LogUtil.e(TAG, "onConnectionEnabled: connection is null");
                return;
            }
            String address = conn.getPeerMac();
            if (address == null) {
                LogUtil.e(TAG, "onConnectionEnabled: address is null");
                return;
            }
            LogUtil.e(TAG, CommonHelpers.appendSecureMac(address, new StringBuilder("onConnectionEnabled: connect success ")));
            IDeviceService dev = (IDeviceService) mConnectionMap.get(address);
            if (dev == null) {
                LogUtil.e(TAG, "onConnectionEnabled: " + CommonUtils.toSecureStringMAC(address)
                        + " have been disconnected");
                return;
            }

            if (conn instanceof BleMLinkConnection) {
                BleMLinkConnection mLinkConn = (BleMLinkConnection) conn;
                // The request carries the connection type, so the peer learns whether this is a
                // bind or a connect; its reply arrives as a message with the link-parameter ID.
                dev.send(BusinessLayerProtolImpl.packLinkParameterRequest(mLinkConn.getConnectType()).getMLinkData());
            } else {
                LogUtil.e(TAG, "onConnectionEnabled: not BleMLinkConnection");
            }
        }

        @Override
        public void onOpenFailed(ConnectionInfo info, int error) {
            if (info == null) {
                LogUtil.e(TAG, "onOpenFailed: ConnectionInfo is null");
                return;
            }

            String address = info.getPeerMac();
            if (address == null) {
                LogUtil.e(TAG, "onOpenFailed: address is null");
                return;
            }
            LogUtil.d(TAG, "onOpenFailed: address is " + CommonUtils.toSecureStringMAC(info.getPeerMac()));

            // A missing entry means the failure was already handled or the device was closed, so
            // the client is not told twice.
            IDeviceService dev = (IDeviceService) mConnectionMap.get(address);
            if (dev == null) {
                LogUtil.e(TAG, "onOpenFailed: repeat callback " + CommonUtils.toSecureStringMAC(info.getPeerMac()));
                return;
            }

            handleConnectFailed(dev, info, error);
        }

    };

    /**
     * Computes the code this side sends: HMAC-SHA256 keyed by the hex-decoded PIN plus the local
     * factor, over peerRandom followed by a new 8-byte local random. Returns null when info, the
     * peer random or the PIN is missing, the auth type is unsupported, or the HMAC fails.
     */
    private byte[] generateAuthCode(AuthInfo authInfo) {
        if (authInfo == null) {
            LogUtil.e(TAG, "generateAuthCode authInfo is null");
            return null;
        }
        if (authInfo.peerRandom == null || authInfo.peerRandom.length <= 0) {
            LogUtil.e(TAG, "generateAuthCode peerRandom is null");
            return null;
        }
        if (TextUtils.isEmpty(authInfo.pin)) {
            LogUtil.e(TAG, "generateAuthCode pin is null");
            return null;
        }
        // Only auth type 1 is accepted; any other value from the peer ends authentication.
        switch (authInfo.authType) {
        case 1: // peer creates the random
            break;
        default:
            LogUtil.e(TAG, TextBuilders.concat("generateAuthCode invalid authType:", authInfo.authType));
            return null;
        }

        // Stored on the shared AuthInfo so the auth-response check can rebuild the same message.
        authInfo.localRandom = SafetyUtils.getRandomBytes(8);
        LogUtil.e(TAG, "generateAuthCode localRandom");
        // For an 8-byte peer random the message is 16 bytes: peer bytes at 0 to 7, local bytes at
        // 8 to 15.
        byte[] message = new byte[authInfo.localRandom.length + authInfo.peerRandom.length];
        System.arraycopy(authInfo.peerRandom, 0, message, 0, authInfo.peerRandom.length);
        System.arraycopy(authInfo.localRandom, 0, message, authInfo.peerRandom.length, authInfo.localRandom.length);
        byte[] data = HexUtils.hexToBytes(authInfo.pin);
        byte[] factor = mFactorLocal.getBytes();
        byte[] secret = new byte[data.length + factor.length];
        System.arraycopy(data, 0, secret, 0, data.length);
        System.arraycopy(factor, 0, secret, data.length, factor.length);
        // An HMAC failure is reported as null so startAuthenticDevice returns false.
        byte[] authCodeBytes = SafetyUtils.hMacSha256(secret, message);
        if (authCodeBytes == null || authCodeBytes.length == 0) {
            LogUtil.e(TAG, "authCodeBytes is null ");
            return null;
        }
        return authCodeBytes;
    }

    /**
     * Common failure path: disconnects, unregisters the address, tells the client and records the
     * failure under the connection function, 2 as a connect failure and 1 as a verify failure.
     * Removal happens before the client callback, so a retry from inside that callback creates a
     * fresh connection.
     */
    private void handleConnectFailed(IDeviceService dev, ConnectionInfo info, int error) {
        dev.disconnect();
        LogUtil.d(TAG, "handleConnectFailed: remove " + CommonUtils.toSecureStringMAC(info.getPeerMac())
                + " reason " + error);
        // Removal is by address regardless of reference count, so every client sharing this
        // connection loses it.
        mConnectionMap.remove(info.getPeerMac());
        info.getClientListener().onOpenFailed(info, error);
        if (info.getConnectionFunction() == 2) {
            MLinkDfxManager.getInstance().reportConnectFail(error, info.getBTErrorInfo(), info.getPeerDeviceID());
        }
        if (info.getConnectionFunction() == 1) {
            MLinkDfxManager.getInstance().reportVerifyFail(error, info.getBTErrorInfo(), info.getPeerDeviceID());
        }
    }

}
