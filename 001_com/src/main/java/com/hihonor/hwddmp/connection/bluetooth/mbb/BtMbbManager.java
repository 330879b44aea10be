/*
 * Manages Bluetooth connections per peer MAC for the two connection type codes this class knows,
 * runs a handshake on each new link, and hands the remaining traffic to the user listener.
 * Connections built in bind or openConnection are stored in mConnectionMap and report back through
 * mConnListener and mDataListener. Each received frame becomes a Handler message keyed by its
 * two-byte opcode and is processed in order on one HandlerThread. The handshake sends a link
 * parameter request and handles its response. For one type code it then checks the peer's
 * available status, then authenticates through MbbAuthService, and for the other type code it ends
 * with a bond-status exchange and pairing. Per-peer state lives in the auth-info, decode-mode and
 * timeout maps, and failures funnel through handleConnectFailed, which drops that state and
 * reports the error code.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.IProtoMananger;
import com.hihonor.hwddmp.connection.bluetooth.auth.MbbAuthCallback;
import com.hihonor.hwddmp.connection.bluetooth.auth.MbbAuthInfo;
import com.hihonor.hwddmp.connection.bluetooth.auth.MbbAuthService;
import com.hihonor.hwddmp.connection.bluetooth.ble.BleMbbConnection;
import com.hihonor.hwddmp.connection.bluetooth.br.BrMbbConnection;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SafetyUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mbb manager for create task and control all connections
 */
public class BtMbbManager implements IProtoMananger {
    private static final String TAG = "BtMbbManager";

    /**
     * Build label written into several log lines; it has no other use in this class.
     */
    private static final String VER = "2024-3-20 18:00-release";

    /**
     * Number of leading bytes of a received frame that form the opcode; shorter frames are dropped
     * in onDataReceived.
     */
    private static final int OP_CODE_LENGTH = 2;

    /**
     * Mask applied to each opcode byte so a negative Java byte adds no sign bits, e.g. (byte) 0x81
     * becomes 129 rather than -127.
     */
    private static final int FULL_BYTE_OF_ONES = 0xff;

    /**
     * Shift that moves the first opcode byte into the high half of the 16-bit code.
     */
    private static final int LENGTH_OF_BYTE_SHIFT = 8;

    /**
     * The two available-status values after which handleAvailableState goes on to authentication;
     * any other value fails the connection.
     */
    private static final int AVAIL_STATUS_CONNECTABLE = 1;

    private static final int AVAIL_STATUS_DUAL_CONNECTABLE = 3;

    /**
     * Bind versions from the bond status response: version 1 turns encryption off, 2 turns it on,
     * and any other version fails the connection.
     */
    private static final int BOND_VERSION_NO_ENCRYPTION = 1;

    private static final int BOND_VERSION_ENCRYPTION = 2;

    /**
     * what value of the Handler message posted to re-send the link parameter request;
     * dispatchMessage checks it next to the opcodes of received frames.
     */
    private static final int MSG_LINK_PARAM_TIME_OUT = 0x7;

    /**
     * Delay in milliseconds before that timeout message is handled.
     */
    private static final int LINK_PARAM_MS = 2000;

    /**
     * Return codes of bind and unbind.
     */
    private static final int OPERATION_FAILED = -1;

    private static final int OPERATION_SUCCESS = 0;

    /**
     * Eagerly built singleton; the private constructor keeps other instances from being made.
     */
    private static final BtMbbManager MANAGER = new BtMbbManager();

    /**
     * connection map
     */
    private final ConcurrentHashMap<String, IConnection> mConnectionMap = new ConcurrentHashMap<String, IConnection>();

    /**
     * Auth state per peer MAC, created from the link parameter response and removed on auth
     * success or connection failure.
     */
    private final ConcurrentHashMap<String, AuthInfo> mAuthInfoMap = new ConcurrentHashMap<String, AuthInfo>();

    /**
     * decode mode per peer MAC, set from the link parameter response
     */
    private final ConcurrentHashMap<String, Integer> mDecodeModeMap = new ConcurrentHashMap<String, Integer>();

    /**
     * pending link parameter timeout item per peer MAC
     */
    private final ConcurrentHashMap<String, MessageData> mLinkParamTimeoutMap =
        new ConcurrentHashMap<String, MessageData>();

    /**
     * Created in init; every received frame and the link parameter timeout are processed on its
     * looper, one message at a time.
     */
    private Handler mHandler = null;

    private HandlerThread mHandlerThread = null;

    /**
     * Context passed to connections, the auth service and key storage; null again after deInit.
     */
    private Context mContext;

    /**
     * Receives frames whose opcode has no handshake handler and the connection-disabled event.
     */
    private IConnectionListener mUserListener;

    /**
     * Fallback decode mode used for a peer before its link parameter response has stored one in
     * mDecodeModeMap.
     */
    private int mDecodeMode = 1;

    /**
     * Single auth callback shared by all peers; it finds the connection by the address the auth
     * service passes back.
     */
    private final MbbAuthCallback mMbbAuthCallback = createMbbAuthCallback();

    /**
     * Given to each connection this class builds; it starts the handshake when a link comes up and
     * cleans up when opening fails.
     */
    private final IConnectionClientListener mConnListener = createIconnectionClientListener();

    /**
     * Given to each connection this class builds; it posts each received frame to mHandler and
     * tears down state when a link goes down.
     */
    private final IConnectionListener mDataListener = createIconnectionListener();

    /**
     * Guards init and deInit so repeat calls do nothing.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    private BtMbbManager() {
    }

    /**
     * get singleton of this class
     *
     * @return singleton
     */
    public static BtMbbManager getInstance() {
        return MANAGER;
    }

    /**
     * Returns true at once if already initialized, keeping the first context and listener;
     * otherwise it stores them and starts the handler thread. It never returns false.
     */
    @Override
    public synchronized boolean init(Context context, IConnectionListener listener) {
        LogUtil.i(TAG, "init build time is " + VER);
        if (mIsInitialized.get()) {
            return true;
        }

        mContext = context;
        mUserListener = listener;

        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        // creating a separate Handler for handling the messages and Looper for the same
        mHandler = new MessageHandler(mHandlerThread.getLooper());

        mIsInitialized.set(true);
        return true;
    }

    /**
     * Creates and stores a connection for the peer and starts it: the first type code connects and
     * returns connect's result, the second pairs. A MAC already in the map is rejected and
     * reported to the device's client listener; an unknown type returns OPERATION_FAILED without
     * storing anything. The connection is put in the map before connect or pair runs, so callbacks
     * raised during those calls can find it.
     */
    public synchronized int bind(ConnectionInfo device) {
        if (device == null) {
            LogUtil.e(TAG, "bind device: device is null.");
            return OPERATION_FAILED;
        }

        if (mConnectionMap.containsKey(device.getPeerMac())) {
            LogUtil.e(TAG, "repeat bind device: " + CommonUtils.toSecureStringMAC(device.getPeerMac()));
            device.getClientListener().onOpenFailed(device, 402106);
            return OPERATION_FAILED;
        }

        LogUtil.i(TAG, "bind device: device is " + CommonUtils.toSecureStringMAC(device.getPeerMac()) + "ver: "
            + VER);

        BleMbbConnection bleMbbConnection;
        BrMbbConnection brMbbConnection;
        int ret;
        switch (device.getType()) {
            case 150994944:
                bleMbbConnection = new BleMbbConnection(mContext, device, mConnListener, mDataListener);
                mConnectionMap.put(device.getPeerMac(), bleMbbConnection);
                ret = bleMbbConnection.connect();
                break;

            case 167772160:
                brMbbConnection = new BrMbbConnection(mContext, device, mConnListener, mDataListener);
                mConnectionMap.put(device.getPeerMac(), brMbbConnection);
                // The connection stays in the map even when pair returns false.
                ret = brMbbConnection.pair() ? OPERATION_SUCCESS : OPERATION_FAILED;
                break;

            default:
                ret = OPERATION_FAILED;
                break;
        }
        return ret;
    }

    /**
     * Unlike bind, a repeat MAC is not an error: the stored connection gets the new ConnectionInfo
     * and is reported enabled at once to the new info's client listener, with no new handshake.
     * Unknown type codes are ignored, and connect's result is not checked.
     */
    @Override
    public synchronized void openConnection(ConnectionInfo device) {
        LogUtil.i(TAG, "openConnection build time is " + VER);
        if (device == null) {
            LogUtil.e(TAG, "connect device: device is null.");
            return;
        }

        // 防止重复创建连接通道
        IConnection connection = mConnectionMap.get(device.getPeerMac());
        if (connection != null) {
            LogUtil.e(TAG, "repeat connect device: " + CommonUtils.toSecureStringMAC(device.getPeerMac()));
            ((IDeviceService) connection).setConnectionInfo(device);
            device.getClientListener().onConnectionEnabled(connection);
            return;
        }

        LogUtil.d(TAG, "connect device: device is " + CommonUtils.toSecureStringMAC(device.getPeerMac()));

        BleMbbConnection bleMbbConnection;
        BrMbbConnection brMbbConnection;
        switch (device.getType()) {
            case 150994944:
                bleMbbConnection = new BleMbbConnection(mContext, device, mConnListener, mDataListener);
                mConnectionMap.put(device.getPeerMac(), bleMbbConnection);
                bleMbbConnection.connect();
                break;

            case 167772160:
                brMbbConnection = new BrMbbConnection(mContext, device, mConnListener, mDataListener);
                mConnectionMap.put(device.getPeerMac(), brMbbConnection);
                brMbbConnection.connect();
                break;

            default:
                break;
        }
    }

    /**
     * Disconnects and forgets the connection only if its MAC is tracked; an untracked connection
     * is left as it is.
     */
    @Override
    public synchronized void closeConnection(IConnection connection) {
        LogUtil.i(TAG, "closeConnection build time " + VER);
        String peerDevice = connection.getPeerMac();
        LogUtil.d(TAG, "enter closeConnection: " + CommonUtils.toSecureStringMAC(peerDevice));
        if (mConnectionMap.containsKey(peerDevice)) {
            ((IDeviceService) connection).disconnect();
            mConnectionMap.remove(connection.getPeerMac());
        }
    }

    /**
     * Drops context and listener, stops the handler thread, disconnects every stored connection
     * that implements IDeviceService and empties the connection map. The auth-info, decode-mode
     * and timeout maps are not cleared here.
     */
    @Override
    public synchronized void deInit() {
        LogUtil.i(TAG, "deInit build time is " + VER);
        if (!mIsInitialized.get()) {
            return;
        }

        mContext = null;
        mUserListener = null;

        // Quitting the looper stops message processing; removeCallbacksAndMessages then drops
        // anything still queued on the handler.
        mHandlerThread.quit();
        mHandler.removeCallbacksAndMessages(null);

        IDeviceService value;
        for (Map.Entry<String, IConnection> entry : mConnectionMap.entrySet()) {
            if (entry.getValue() instanceof IDeviceService) {
                value = (IDeviceService) entry.getValue();
                if (value == null) {
                    continue;
                }
                value.disconnect();
            }
        }

        mConnectionMap.clear();

        mIsInitialized.set(false);
    }

    /**
     * unbind
     *
     * @param address bluetooth address
     * @return op code
     */
    public synchronized int unbind(String address) {
        // With a tracked connection, unpairs it and reports open failure to its client listener;
        // with none, tries unpair by address with one connection class, then the other only if the
        // first returns false. The connection leaves the map before unpairing, so later callbacks
        // for that MAC find nothing.
        LogUtil.i(TAG, "unbind build time is " + VER);

        if (address == null) {
            LogUtil.e(TAG, "unbind: address is null");
            return OPERATION_FAILED;
        }

        boolean res;
        IConnection connection = mConnectionMap.remove(address);
        if (connection == null) {
            LogUtil.i(TAG, "unbind: do not find the connection");
            res = BrMbbConnection.unpair(address) || BleMbbConnection.unpair(address);
            return res ? OPERATION_SUCCESS : OPERATION_FAILED;
        }

        IDeviceService deviceService = (IDeviceService) connection;
        LogUtil.i(TAG, "unbind: into unpair()");
        res = deviceService.unpair();

        ConnectionInfo info = deviceService.getConnectionInfo();
        if (info != null) {
            IConnectionClientListener clientListener = info.getClientListener();
            // This report is made whether or not unpair succeeded.
            clientListener.onOpenFailed(info, 402206);
        }
        return res ? OPERATION_SUCCESS : OPERATION_FAILED;
    }

    /**
     * close connection
     *
     * @param address bluetooth address
     */
    public synchronized void closeConnection(String address) {
        // Same as the IConnection overload but looks the connection up by address; an unknown
        // address does nothing.
        LogUtil.i(TAG, "enter closeConnection: " + CommonUtils.toSecureStringMAC(address));
        if (mConnectionMap.containsKey(address)) {
            IDeviceService deviceService = (IDeviceService) mConnectionMap.get(address);
            if (deviceService == null) {
                LogUtil.e(TAG, "closeConnection: not find the device connection");
                return;
            }

            deviceService.disconnect();
            mConnectionMap.remove(address);
        }
    }

    /**
     * report the enabled connection to the client listener of its connection info
     *
     * @param hwMacAddress ble connection
     */
    public void handleConnectEnabled(BleMbbConnection hwMacAddress) {
        // Reports a connection as enabled without touching its handshake state; a null
        // ConnectionInfo is ignored.
        if (hwMacAddress == null) {
            LogUtil.e(TAG, "reportConnectionOk: ble connection is null!");
            return;
        }
        ConnectionInfo info = hwMacAddress.getConnectionInfo();
        if (info != null) {
            info.getClientListener().onConnectionEnabled(hwMacAddress);
        }
    }

    /**
     * Common failure path: disconnect, drop the peer from the connection, auth-info and
     * decode-mode maps, then report errCode to the info's client listener. Callers must pass a
     * non-null info, since its MAC and listener are read without checks.
     */
    private void handleConnectFailed(IDeviceService deviceService, ConnectionInfo info, int errCode) {
        deviceService.disconnect();

        String peerMac = info.getPeerMac();
        LogUtil.d(TAG, "handleConnectFailed: " + CommonUtils.toSecureStringMAC(peerMac) + ", reason: " + errCode);
        mConnectionMap.remove(peerMac);
        mAuthInfoMap.remove(peerMac);
        mDecodeModeMap.remove(peerMac);

        IConnectionClientListener clientListener = info.getClientListener();
        clientListener.onOpenFailed(info, errCode);
    }

    /**
     * Forwards the decoded frame to the peer's auth service (opcode 307); frames arriving before
     * startAuthenticDevice created the service, or after the handshake completed, are dropped.
     */
    private void handleAuthTypeResponse(IDeviceService deviceService, IConnection connection, byte[] value) {
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "handleAuthTypeResponse: device is connected, ignore MSG_AUTH_TYPE");
            return;
        }

        AuthInfo authInfo = mAuthInfoMap.get(connection.getPeerMac());
        if (authInfo != null && authInfo.mAuthService != null) {
            authInfo.mAuthService.handleMessage(deviceService.getConnectionInfo().getPeerMac(), value);
        }
    }

    /**
     * Reached for opcode 278, i.e. (0x01 << 8) | 0x16, the reply to the 0116 request that
     * handleLinkParamNeg sends for the second type code. A status of 1 or 3 starts auth with the
     * AuthInfo stored from the link parameter response; e.g. status 2 fails the connection with
     * 402320.
     */
    private void handleAvailableState(IDeviceService deviceService, MbbCommand command) {
        LogUtil.i(TAG, "start deal MSG_AVAIL_STATE");
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "device is connected, ignore MSG_AVAIL_STATE");
            return;
        }

        ConnectionInfo info = deviceService.getConnectionInfo();
        int status = MbbHandShakeCmd.resolveAvailableStatusResponse(command);
        if (status != AVAIL_STATUS_CONNECTABLE && status != AVAIL_STATUS_DUAL_CONNECTABLE) {
            LogUtil.e(TAG, "handleAvailableState: available state resp " + status);
            handleConnectFailed(deviceService, info, 402320);
            return;
        }

        AuthInfo authInfo = mAuthInfoMap.get(deviceService.getConnectionInfo().getPeerMac());
        if (authInfo == null) {
            LogUtil.e(TAG, "handleAvailableState: authInfo is null");
            handleConnectFailed(deviceService, info, 402319);
            return;
        }

        startAuthenticDevice(deviceService, authInfo);
    }

    /**
     * Handles the peer's link parameter response, opcode 257 from bytes 01 01. Only the first
     * response per connection is processed; a repeat, or one after the handshake, only cancels the
     * pending timeout. It applies protocol version, MTU, interval and frame size to the
     * connection, records auth type, auth version and random value, and makes the auth version
     * this peer's decode mode. The first type code starts auth at once; the second first asks for
     * the available status.
     */
    private void handleLinkParamNeg(IDeviceService deviceService, IConnection connection, MbbCommand command) {
        LogUtil.i(TAG, "start deal MSG_LINK_PARAM");
        // The pending retry of this connection is cancelled before any other check, so any 0101
        // response from it stops it; timeouts of other waiting connections are kept.
        MessageData timeoutData = mLinkParamTimeoutMap.remove(connection.getPeerMac());
        if (timeoutData != null && mHandler.hasMessages(MSG_LINK_PARAM_TIME_OUT, timeoutData)) {
            LogUtil.i(TAG, "remove MSG_LINK_PARAM_TIME_OUT");
            mHandler.removeMessages(MSG_LINK_PARAM_TIME_OUT, timeoutData);
        }
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "device is connected, ignore MSG_LINK_PARAM");
            return;
        }
        if (deviceService.isReceivedLinkParam()) {
            LogUtil.i(TAG, "link parameters already received, ignore MSG_LINK_PARAM");
            return;
        }

        // Set before parsing, so even a malformed response counts as received; the failure path
        // below then disconnects.
        deviceService.setLinkParamReceived(true);

        MbbDeviceLinkParam param = MbbHandShakeCmd.resolveLinkParameterResponse(command);
        ConnectionInfo info = deviceService.getConnectionInfo();
        if (param == null) {
            LogUtil.e(TAG, "handleLinkParamNeg, param is null");
            handleConnectFailed(deviceService, info, 402312);
            return;
        }

        deviceService.updateLinkParam(
            param.getLinkProtoVer(), param.getMtu(), param.getInterval(), param.getMaxFrameSize());

        // auth type 2: HiChain, 1: token
        int authType = param.isSupportHiChain() ? 2 : 1;
        AuthInfo authInfo = new AuthInfo(param.getAuthVer(), param.getRandA(), authType);
        mAuthInfoMap.put(connection.getPeerMac(), authInfo);
        // This sets the decode mode that MessageHandler uses for this device only.
        mDecodeModeMap.put(connection.getPeerMac(), authInfo.mAuthVersion);

        int conType = info.getType();
        switch (conType) {
            case 150994944:
                startAuthenticDevice(deviceService, authInfo);
                break;

            case 167772160:
                deviceService.send(MbbHandShakeCmd.packAvailableStatusRequest().getMbbData());
                LogUtil.i(TAG, "send: 0116");
                break;

            default:
                break;
        }
    }

    /**
     * Runs 2000 ms after the request if no response cancelled it; it resends the request once and
     * posts no new timeout, so a second missed response gets no further retry.
     */
    private void handleLinkParamTimeout(IDeviceService deviceService) {
        LogUtil.i(TAG, "start deal MSG_LINK_PARAM_TIME_OUT");
        if (deviceService.getHandshakeOkState()) {
            LogUtil.i(TAG, "device is connected, ignore MSG_LINK_PARAM_TIME_OUT");
            return;
        }

        deviceService.send(MbbHandShakeCmd.packLinkParameterRequest().getMbbData());
        LogUtil.i(TAG, "repeat send: 0101");
    }

    /**
     * Opcode 273 (bytes 01 11) has no effect beyond logging, before or after the handshake.
     */
    private void handleLinkParamReport(IDeviceService deviceService) {
        LogUtil.i(TAG, "start deal MSG_LINK_PARAM_REPORT");
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "device is connected, ignore MSG_LINK_PARAM_REPORT");
            return;
        }

        LogUtil.i(TAG, "handleMessage: sid: 01 cmd: 11");
    }

    /**
     * Same forwarding as handleAuthTypeResponse, for opcode 275.
     */
    private void handleAuthRequest(IDeviceService deviceService, IConnection connection, byte[] value) {
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "handleAuthRequest: device is connected, ignore MSG_AUTH_REQ");
            return;
        }

        AuthInfo authInfo = mAuthInfoMap.get(connection.getPeerMac());
        if (authInfo != null && authInfo.mAuthService != null) {
            authInfo.mAuthService.handleMessage(deviceService.getConnectionInfo().getPeerMac(), value);
        }
    }

    /**
     * Builds auth input from the stored AuthInfo, using the peer device ID as both session ID and
     * peer auth ID, then creates the auth service and starts authentication. The service is kept
     * in authInfo so later auth frames can be routed to it. An IllegalArgumentException from
     * either call is treated as an unsupported auth type and fails the connection with 402334.
     */
    private void startAuthenticDevice(IDeviceService deviceService, AuthInfo authInfo) {
        LogUtil.i(TAG, "startAuthenticDevice, authType: " + authInfo.mAuthType);
        ConnectionInfo info = deviceService.getConnectionInfo();
        MbbAuthInfo mbbAuthInfo = new MbbAuthInfo.Builder()
            .setAuthType(authInfo.mAuthType)
            .setAuthVersion(authInfo.mAuthVersion)
            .setRandomA(authInfo.mRandomA)
            .setSessionId(info.getPeerDeviceID())
            .setPeerAuthId(info.getPeerDeviceID())
            .build();
        try {
            authInfo.mAuthService = MbbAuthService.createAuthService(mContext, mbbAuthInfo);
            authInfo.mAuthService.authDevice(info.getPeerMac(), mMbbAuthCallback);
        } catch (IllegalArgumentException iae) {
            LogUtil.e(TAG, "unsupported authType: " + authInfo.mAuthType);
            handleConnectFailed(deviceService, info, 402334);
        }
    }

    /**
     * For the first type code, token auth is followed by a bond status request (010F) built from
     * the protocol version and device; a null device fails the connection. For the second type
     * code the handshake ends here: the flag is set and the client listener told.
     */
    private void handleTokenAuthSuccess(IDeviceService deviceService, IConnection connection) {
        ConnectionInfo info = deviceService.getConnectionInfo();
        int conType = info.getType();
        switch (conType) {
            case 150994944:
                BluetoothDevice device = deviceService.getDevice();
                if (device == null) {
                    handleConnectFailed(deviceService, info, 402318);
                    return;
                }
                LogUtil.i(TAG, "send: 010F");
                deviceService.send(MbbHandShakeCmd.packBondStatusRequest(
                    mContext, deviceService.getProtoVersion(), device).getMbbData());
                break;

            case 167772160:
                // With this flag set, every handshake handler ignores further handshake frames for
                // this connection.
                deviceService.setHandshakeOkState(true);
                info.getClientListener().onConnectionEnabled(connection);
                break;

            default:
                break;
        }
    }

    /**
     * Auth type 2 is accepted only for the second type code; the first fails with 402334, the same
     * code as an unsupported type.
     */
    private void handleHiChainAuthSuccess(IDeviceService deviceService, IConnection connection) {
        ConnectionInfo info = deviceService.getConnectionInfo();
        int conType = info.getType();
        switch (conType) {
            case 150994944:
                LogUtil.e(TAG, "onAuthSuccess: BLE device not support HiCHain");
                handleConnectFailed(deviceService, info, 402334);
                break;

            case 167772160:
                deviceService.setHandshakeOkState(true);
                info.getClientListener().onConnectionEnabled(connection);
                break;

            default:
                break;
        }
    }

    /**
     * Handles the reply to 010E (opcode 270). State 1 pairs; any other state unpairs and fails the
     * connection with 402314, clearing the stored key for the device address only when the device
     * could be fetched.
     */
    private void handleBondRequest(IDeviceService deviceService, MbbCommand command) {
        LogUtil.i(TAG, "start deal MSG_BOND_REQ");
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "device is connected, ignore MSG_BOND_REQ");
            return;
        }

        ConnectionInfo info = deviceService.getConnectionInfo();
        BluetoothDevice device;
        int bondReqState = MbbHandShakeCmd.resolveBondResponse(command);
        LogUtil.e(TAG, "handleBondRequest: bond resp state " + bondReqState);
        switch (bondReqState) {
            case 1:
                deviceService.pair();
                break;

            default:
                LogUtil.e(TAG, "handleBondRequest: not allow bind, do unbind");
                deviceService.unpair();
                device = deviceService.getDevice();
                if (device == null) {
                    LogUtil.e(TAG, "handleBondRequest: receive 010E, device is null");
                    handleConnectFailed(deviceService, info, 402314);
                } else {
                    // 清空密钥
                    SafetyUtils.setKeyToSharedpreferences(device.getAddress(), "", mContext);
                    handleConnectFailed(deviceService, info, 402314);
                }
                break;
        }
    }

    /**
     * Handles the bond status reply (opcode 271, bytes 01 0F). The bind version sets encryption
     * and the base counter seeds the encryption counter before the bind status is read. Status 0,
     * or status 1 with no stored key, sends a bond request (010E); status 1 with a stored key
     * pairs directly. Any other status does nothing and leaves the handshake waiting.
     */
    private void handleBondState(IDeviceService deviceService, IConnection connection, MbbCommand command) {
        LogUtil.i(TAG, "start deal MSG_BOND_STATE");
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "device is connected, ignore MSG_BOND_STATE");
            return;
        }

        MbbBindStateResp stateResp = MbbHandShakeCmd.resolveBondStatusResponse(command);
        ConnectionInfo info = deviceService.getConnectionInfo();
        if (stateResp == null) {
            LogUtil.e(TAG, "handleBondState, stateResp is null");
            handleConnectFailed(deviceService, info, 402315);
            return;
        }

        int bondVersion = stateResp.getBindVersion();
        switch (bondVersion) {
            case BOND_VERSION_NO_ENCRYPTION:
                deviceService.setEncryptEnable(false);
                break;

            case BOND_VERSION_ENCRYPTION:
                deviceService.setEncryptEnable(true);
                break;

            default:
                LogUtil.e(TAG, "handleBondState, unsupported bond version: " + bondVersion);
                handleConnectFailed(deviceService, info, 402316);
                return;
        }

        // Reached only for a known bind version, since an unknown one returned above.
        deviceService.setEncryptCounter(stateResp.getBaseCounter());

        int bondState = stateResp.getBindStatus();
        String address = connection.getPeerMac();
        LogUtil.d(TAG, "handleBondState, receive 010F, state is " + bondState);
        switch (bondState) {
            case 0:
                LogUtil.d(TAG, "handleBondState, need pair: " + CommonUtils.toSecureStringMAC(address));
                deviceService.send(MbbHandShakeCmd.packBondRequest(mContext, deviceService.getDevice()).getMbbData());
                LogUtil.i(TAG, "send: 010E");
                break;

            case 1:
                String key = SafetyUtils.getKeyFromSharedpreferences(address, mContext);
                // A null or empty stored key both count as missing.
                if (key == null || key.length() == 0) {
                    LogUtil.d(TAG, "handleBondState, key miss: " + CommonUtils.toSecureStringMAC(address));
                    deviceService.send(
                        MbbHandShakeCmd.packBondRequest(mContext, deviceService.getDevice()).getMbbData());
                    LogUtil.i(TAG, "send: 010E");
                } else {
                    LogUtil.d(TAG, "handleBondState, protocol pair success: " + CommonUtils.toSecureStringMAC(
                        address));
                    deviceService.pair();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Same forwarding as handleAuthTypeResponse, for opcode 296.
     */
    private void handleHiChainTransmit(IDeviceService deviceService, IConnection connection, byte[] value) {
        if (deviceService.getHandshakeOkState()) {
            LogUtil.e(TAG, "handleMessage: device is connected, ignore MSG_AUTH_REQ");

            return;
        }

        AuthInfo authInfo = mAuthInfoMap.get(connection.getPeerMac());
        if (authInfo != null && authInfo.mAuthService != null) {
            authInfo.mAuthService.handleMessage(deviceService.getConnectionInfo().getPeerMac(), value);
        }
    }

    private MbbAuthCallback createMbbAuthCallback() {
        return new MbbAuthCallback() {
            // Looks the peer up again because the connection may have been removed while auth ran.
            // AuthInfo is removed here, so a second success for the same peer is ignored, and its
            // auth type picks the success path. sessionKey is not used by this method.
            @Override
            public void onAuthSuccess(String deviceAddr, byte[] sessionKey) {
                LogUtil.i(TAG, "onAuthSuccess: " + CommonUtils.toSecureStringMAC(deviceAddr));
                IConnection connection = mConnectionMap.get(deviceAddr);
                if (!(connection instanceof IDeviceService)) {
                    LogUtil.e(TAG,
                        "onAuthSuccess: already disconnected: " + CommonUtils.toSecureStringMAC(deviceAddr));
                    return;
                }
                IDeviceService deviceService = (IDeviceService) connection;

                AuthInfo authInfo = mAuthInfoMap.remove(deviceAddr);
                if (authInfo == null) {
                    LogUtil.e(TAG, "onAuthSuccess: authInfo is null");
                    return;
                }

                if (authInfo.mAuthType == 1) {
                    handleTokenAuthSuccess(deviceService, connection);
                } else if (authInfo.mAuthType == 2) {
                    handleHiChainAuthSuccess(deviceService, connection);
                } else {
                    LogUtil.e(TAG, "onAuthSuccess: unsupported auth type: " + authInfo.mAuthType);
                    ConnectionInfo info = deviceService.getConnectionInfo();
                    handleConnectFailed(deviceService, info, 402334);
                }
            }

            // Sends auth-service output to the peer; it is dropped without logging once the
            // connection is gone.
            @Override
            public void onDataTransmit(String deviceAddr, byte[] data) {
                IConnection connection = mConnectionMap.get(deviceAddr);
                if (connection instanceof IDeviceService) {
                    IDeviceService deviceService = (IDeviceService) connection;
                    deviceService.send(data);
                }
            }

            // Fails the connection with the auth service's own error code; errMsg is not used.
            @Override
            public void onAuthFailed(String deviceAddr, int errCode, String errMsg) {
                LogUtil.e(TAG, "onAuthFailed: " + CommonUtils.toSecureStringMAC(deviceAddr));
                IConnection connection = mConnectionMap.get(deviceAddr);
                if (!(connection instanceof IDeviceService)) {
                    LogUtil.e(TAG,
                        "onAuthFailed: already disconnected: " + CommonUtils.toSecureStringMAC(deviceAddr));
                    return;
                }
                IDeviceService deviceService = (IDeviceService) connection;

                ConnectionInfo info = deviceService.getConnectionInfo();
                handleConnectFailed(deviceService, info, errCode);
            }
        };
    }

    private IConnectionClientListener createIconnectionClientListener() {
        return new IConnectionClientListener() {
            // Only a connection still in the map is failed, so a second report for the same MAC
            // only logs. handleConnectFailed then notifies the client listener of the info passed
            // here.
            @Override
            public void onOpenFailed(ConnectionInfo info, int reason) {
                if (info == null) {
                    LogUtil.e(TAG, "onOpenFailed: ConnectionInfo is null");
                    return;
                }

                String address = info.getPeerMac();
                if (address == null) {
                    LogUtil.e(TAG, "onOpenFailed: address is null");
                    return;
                }

                LogUtil.i(TAG, "onOpenFailed: device is: " + CommonUtils.toSecureStringMAC(info.getPeerMac()));
                IConnection connection = mConnectionMap.get(address);
                if (connection instanceof IDeviceService) {
                    IDeviceService deviceService = (IDeviceService) connection;
                    handleConnectFailed(deviceService, info, reason);
                } else {
                    LogUtil.e(TAG, "onOpenFailed: repeat callback " + CommonUtils.toSecureStringMAC(
                        info.getPeerMac()));
                }
            }

            // Starts the handshake on a tracked link: sends the link parameter request (0101) and
            // posts a timeout message. The timeout map entry lets handleLinkParamNeg find and
            // cancel this peer's timeout only, leaving other peers' timeouts queued.
            @Override
            public void onConnectionEnabled(IConnection connection) {
                if (connection == null) {
                    LogUtil.e(TAG, "onConnectionEnabled: connection is null");
                    return;
                }

                String address = connection.getPeerMac();
                if (address == null) {
                    LogUtil.e(TAG, "onConnectionEnabled: address is null");
                    return;
                }
                LogUtil.i(TAG, "onConnectionEnabled: connect success: " + CommonUtils.toSecureStringMAC(address));

                IConnection internalConnection = mConnectionMap.get(address);
                if (internalConnection instanceof IDeviceService) {
                    IDeviceService deviceService = (IDeviceService) internalConnection;

                    // 启动协商
                    deviceService.send(MbbHandShakeCmd.packLinkParameterRequest().getMbbData());
                    LogUtil.i(TAG, "send: 0101");

                    // Carries only the connection; its null data is why handleMessage lets a null
                    // command through for this message.
                    MessageData data = new MessageData(connection, 0, 0, null);
                    Message message = mHandler.obtainMessage(MSG_LINK_PARAM_TIME_OUT, data);
                    mLinkParamTimeoutMap.put(address, data);
                    mHandler.sendMessageDelayed(message, LINK_PARAM_MS);
                } else {
                    LogUtil.e(TAG,
                        "onConnectionEnabled: already disconnected: " + CommonUtils.toSecureStringMAC(address));
                }
            }
        };
    }

    private IConnectionListener createIconnectionListener() {
        return new IConnectionListener() {
            // Turns the first two bytes into an unsigned 16-bit opcode used as Message.what, e.g.
            // bytes 0x01 0x0F give (1 << 8) | 15 = 271, the bond status opcode. The whole frame,
            // opcode included, travels in MessageData. Posting with zero delay moves all handling
            // onto the handler thread, so frames from every connection are processed one at a time
            // in arrival order.
            @Override
            public void onDataReceived(IConnection connection, int moduleId, long businessId, byte[] data) {
                if (connection == null || data == null) {
                    LogUtil.e(TAG, "onDataReceived: connection is null or data is null");
                    return;
                }
                if (data.length < OP_CODE_LENGTH) {
                    LogUtil.e(TAG, "onDataReceived: data length is invalidated: " + data.length);
                    return;
                }

                // 前两个字节拼装成一个整型，即code
                int code = ((data[0] & FULL_BYTE_OF_ONES) << LENGTH_OF_BYTE_SHIFT)
                    | (data[1] & FULL_BYTE_OF_ONES);
                MessageData messageData = new MessageData(connection, moduleId, businessId, data);
                Message message = mHandler.obtainMessage(code, messageData);
                mHandler.sendMessageDelayed(message, 0);
            }

            // The handshake starts from mConnListener instead; this event is only logged.
            @Override
            public void onConnectionEnabled(IConnection connection) {
                LogUtil.d(TAG, "mDataListener onConnectionEnabled");
            }

            // Removes the peer from the connection and decode-mode maps and disconnects it. The
            // user listener hears only about a connection that was still tracked, so a repeat
            // event only logs. Auth-info and timeout entries are not removed here.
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
                LogUtil.d(TAG, "onConnectionDisabled: remove " + CommonUtils.toSecureStringMAC(address));
                IConnection internalConnection = mConnectionMap.remove(address);
                mDecodeModeMap.remove(address);
                if (internalConnection instanceof IDeviceService) {
                    IDeviceService deviceService = (IDeviceService) internalConnection;
                    deviceService.disconnect();
                    mUserListener.onConnectionDisabled(connection);
                } else {
                    LogUtil.e(TAG,
                        "onConnectionDisabled: repeat callback " + CommonUtils.toSecureStringMAC(address));
                }
            }
        };
    }

    /**
     * Per-peer auth input taken from the link parameter response. mAuthService stays null until
     * startAuthenticDevice sets it, and the forwarding handlers skip frames while it is null.
     */
    private static class AuthInfo {
        private final int mAuthVersion;

        private final String mRandomA;

        private final int mAuthType;

        private MbbAuthService mAuthService;

        AuthInfo(int authVersion, String randomA, int authType) {
            mAuthVersion = authVersion;
            mRandomA = randomA;
            mAuthType = authType;
        }
    }

    /**
     * Payload of every handler message. For received frames mSeq holds the business ID and mData
     * the whole frame; the timeout message holds only the connection, with zeros and null.
     */
    private static class MessageData {
        private final long mSeq;

        private final int mModuleId;

        private final byte[] mData;

        private final IConnection mConnection;

        MessageData(IConnection connection, int moduleId, long seq, byte[] data) {
            mSeq = seq;
            mData = data;
            mModuleId = moduleId;
            mConnection = connection;
        }
    }

    /**
     * The handler decodes each frame with its device's decode mode and dispatches it by its
     * two-byte opcode.
     */
    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Messages whose obj is not MessageData, or whose connection is not an IDeviceService, are
         * dropped before decoding.
         */
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage received msg: " + msg.what);
            Object object = msg.obj;
            if (!(object instanceof MessageData)) {
                LogUtil.e(TAG, "type-casting error on type MessageData");
                return;
            }
            MessageData data = (MessageData) msg.obj;

            IConnection connection = data.mConnection;
            if (!(connection instanceof IDeviceService)) {
                LogUtil.e(TAG, "type-casting error on type IDeviceService");
                return;
            }
            IDeviceService deviceService = (IDeviceService) connection;
            String deviceAddr = connection.getPeerMac();
            // 设备地址为空时设置decode的device为空字符串
            String device = deviceAddr == null ? "" : deviceAddr;

            // The decode mode is the auth version from this device's link parameter response, or
            // mDecodeMode before that response is handled.
            Integer decodeMode = mDecodeModeMap.get(device);
            MbbCommand command = MbbCommand.decode(data.mData, mContext, device,
                decodeMode == null ? mDecodeMode : decodeMode);

            // The timeout message carries no frame, so only it may continue with a null command;
            // its handler does not read the command.
            if (msg.what != MSG_LINK_PARAM_TIME_OUT && command == null) {
                LogUtil.e(TAG, "decode resp is null!");
                return;
            }

            dispatchMessage(msg.what, deviceService, connection, command, data);
        }

        /**
         * Case values are the opcodes built in onDataReceived, e.g. 257 for 01 01 and 278 for 01
         * 16, and MSG_LINK_PARAM_TIME_OUT shares this space. Every case except the timeout gets a
         * non-null command, because handleMessage returns early otherwise.
         */
        private void dispatchMessage(
            int whatMsg, IDeviceService deviceService,
            IConnection connection, MbbCommand command, MessageData data) {
            switch (whatMsg) {
                case 257:
                    handleLinkParamNeg(deviceService, connection, command);
                    break;

                case MSG_LINK_PARAM_TIME_OUT:
                    handleLinkParamTimeout(deviceService);
                    break;

                case 273:
                    handleLinkParamReport(deviceService);
                    break;

                case 278:
                    handleAvailableState(deviceService, command);
                    break;

                case 275:
                    handleAuthRequest(deviceService, connection, command.getMbbData());
                    break;

                case 296:
                    handleHiChainTransmit(deviceService, connection, command.getMbbData());
                    break;

                case 307:
                    handleAuthTypeResponse(deviceService, connection, command.getMbbData());
                    break;

                case 270:
                    handleBondRequest(deviceService, command);
                    break;

                case 271:
                    handleBondState(deviceService, connection, command);
                    break;

                default:
                    // Any other opcode reaches the user listener with the original frame, module
                    // ID and business ID, not the decoded command.
                    mUserListener.onDataReceived(data.mConnection, data.mModuleId, data.mSeq, data.mData);
                    break;
            }
        }
    }
}
