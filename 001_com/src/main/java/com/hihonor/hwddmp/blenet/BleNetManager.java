/*
 * Manages BLE peer links through one shared instance. It opens links through ConnectionManager and
 * tracks each peer in a BleNetDeviceManager, moving the peer through basic info, verification and
 * device-info exchange before reporting it connected. An outgoing connect attaches the caller's
 * IBleConnectCallback, while a link opened by the peer is recorded with no callback. Whether that
 * callback is null decides which side sends its info first, and whether success goes to that
 * callback or to the registered IBleDeviceListeners. Outgoing bytes are wrapped by
 * BleNetDataManager and, once the peer is verified, encrypted by BleAuthManager; incoming bytes
 * take the reverse path. Public methods are synchronized, and connect, disconnect, write and
 * setConnectable do nothing until init has reached STATE_INITIALIZED.
 */
package com.hihonor.hwddmp.blenet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.utils.CommonUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class BleNetManager {
    /**
     * Used only in log lines.
     */
    private static final int VERSION = 12;
    private static final int STATE_UNINITIALIZED = 1;
    private static final int STATE_INITIALIZING = 2;
    private static final int STATE_INITIALIZED = 3;
    private static final int STATE_UNINITIALIZING = 4;
    private static final String TAG = "blenet";
    /**
     * Message types. The constructor routes TYPE_AUTH payloads to BleAuthManager and TYPE_DEV_INFO
     * payloads to BleDeviceInfoCallback; TYPE_BASIC_INFO has no callback registered in this class.
     */
    static final int TYPE_AUTH = 0;
    static final int TYPE_BASIC_INFO = 1;
    static final int TYPE_DEV_INFO = 2;
    private static BleNetManager bleNetManager;
    /**
     * Reason codes passed to IBleConnectCallback.onConnectFailed or stored on a device through
     * setError; getReasonString names them for logs.
     */
    static final int BLE_CONN_CONNECT_ONGOING = 8;
    static final int BLE_CONN_DISCONNECT_BY_REMOTE = 6;
    static final int BLE_CONN_DEVICE_VERIFY_FAIL = 11;
    static final int BLE_CONN_INCOMPLETE_PEER_INFO = 5;
    static final int BLE_CONN_START_VERIFY_FAIL = 10;
    static final int BLE_CONN_UNCONNECTABLE = 16;
    private BleAuthManager bleAuthManager;
    private BleBroadcastReceiver broadcastReceiver;
    private ConnectionManager connectionManager;
    private BleNetDataManager dataManager;
    private BleNetDeviceManager deviceManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guarded by this object's monitor. notifyDeviceChange copies the list under that monitor
     * before calling out.
     */
    private LinkedList<IBleDeviceListener> bleDeviceListeners = new LinkedList<>();
    private int status = STATE_UNINITIALIZED;
    /**
     * When false, connect fails with BLE_CONN_UNCONNECTABLE and onDataReceived drops every
     * incoming payload.
     */
    private boolean connectable = true;

    /**
     * Only resets status. The components built in the constructor stay in place, so the next
     * getInstance runs init again on the same instance.
     */
    public static synchronized void clear() {
        if (bleNetManager != null) {
            bleNetManager.uninit();
        }
    }

    /**
     * Creates the instance on the first call and tries init on every call while status is
     * STATE_UNINITIALIZED. A failed init, for example with Bluetooth off, is therefore retried by
     * the next call. The instance is returned even when init fails.
     */
    public static synchronized BleNetManager getInstance(Context context) {
        if (bleNetManager == null) {
            bleNetManager = new BleNetManager(context);
        }
        if (bleNetManager.status == STATE_UNINITIALIZED) {
            if (!bleNetManager.init(context)) {
                // init returns false while status is still STATE_INITIALIZING. Resetting it here
                // is what lets a later call retry.
                bleNetManager.status = STATE_UNINITIALIZED;
                Log.w(TAG, "BleNetManager version " + VERSION
                        + " status=STATE_UNINITIALIZED, init fail some functions may not work");
            }
        } else {
            Log.i(TAG, "BleNetManager version " + VERSION + " status!=STATE_UNINITIALIZED, abort init");
        }
        return bleNetManager;
    }

    /**
     * Data callbacks are registered by type before any link exists. The listener is registered for
     * module id 100, the same module id that write posts on.
     */
    private BleNetManager(Context context) {
        this.connectionManager = ConnectionManager.getInstance();
        this.deviceManager = new BleNetDeviceManager();
        this.dataManager = new BleNetDataManager();
        this.bleAuthManager = new BleAuthManager(new BleAuthCallback());
        this.dataManager.addDataCallback(TYPE_AUTH, this.bleAuthManager);
        this.dataManager.addDataCallback(TYPE_DEV_INFO, new BleDeviceInfoCallback());
        this.connectionManager.setListener(100, new BleNetConnectionListener());
        this.broadcastReceiver = new BleBroadcastReceiver(context);
        Utils.setContext(context);
    }

    /**
     * Rejected before init completes, so a value set earlier is not kept.
     */
    public synchronized void setConnectable(boolean connectable) {
        if (bleNetManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleNetManager version " + VERSION + " not ready, setConnectable aborted");
            return;
        }
        Log.i(TAG, "BleNetManager version " + VERSION + " setConnectable " + connectable);
        this.connectable = connectable;
    }

    private void uninit() {
        this.status = STATE_UNINITIALIZED;
        Log.i(TAG, "BleNetManager.status=STATE_UNINITIALIZED");
    }

    /**
     * Runs these steps in order and stops at the first failure: auth manager init, connection
     * manager init, then the Bluetooth adapter, which must exist and be enabled. Only full success
     * sets STATE_INITIALIZED.
     */
    private boolean init(Context context) {
        this.status = STATE_INITIALIZING;
        Log.i(TAG, "BleNetManager version " + VERSION + " status=STATE_INITIALIZING");
        if (!this.bleAuthManager.init(context)) {
            Log.e(TAG, "initTrustEngine fail");
            return false;
        }
        if (this.connectionManager != null) {
            this.connectionManager.init(context);
        }
        Object service = context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (service instanceof BluetoothManager) {
            this.bluetoothAdapter = ((BluetoothManager) service).getAdapter();
        }
        if (this.bluetoothAdapter == null) {
            Log.e(TAG, "get bluetoothAdapter fail");
            return false;
        } else if (!this.bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "bluetooth is disabled");
            return false;
        } else {
            this.status = STATE_INITIALIZED;
            Log.i(TAG, "BleNetManager version " + VERSION + " status=STATE_INITIALIZED");
            return true;
        }
    }

    /**
     * A listener already in the list, by equals, is not added again. This class has no way to
     * remove one.
     */
    public synchronized void addDeviceListener(IBleDeviceListener bleDeviceListener) {
        Log.w(TAG, "BleNetManager version " + VERSION + " addDeviceListener " + bleDeviceListener);
        if (this.bleDeviceListeners.indexOf(bleDeviceListener) == -1) {
            this.bleDeviceListeners.add(bleDeviceListener);
        }
    }

    /**
     * A null device or id returns without calling the callback. Otherwise the peer's existing
     * entry picks the path. With no entry, a new link is opened. In STATE_BASIC_INFO_EXCHANGED
     * with no callback, the peer opened the link, so this call takes it over and starts
     * verification. In STATE_DEVICE_INFO_EXCHANGED, success is reported at once. Any other state
     * fails with BLE_CONN_CONNECT_ONGOING.
     */
    public synchronized void connect(BluetoothDevice bluetoothDevice, String deviceId, IBleConnectCallback bleConnectCallback) {
        if (bleNetManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleNetManager version " + VERSION + " not ready, connect aborted");
        } else if (!(bluetoothDevice == null || deviceId == null)) {
            String bleMac = bluetoothDevice.getAddress();
            if (!bleNetManager.connectable) {
                Log.i(TAG, "BleNetManager version " + VERSION + " not connectable, connect aborted");
                bleConnectCallback.onConnectFailed(bleMac, BLE_CONN_UNCONNECTABLE);
                return;
            }
            BleNetDevice device = this.deviceManager.findByDeviceId(deviceId);
            if (device == null) {
                // The entry is added before openConnection, so BleConnectCallbackInner can find it
                // by id when the link opens or fails.
                device = new BleNetDevice(deviceId, bleConnectCallback);
                this.deviceManager.add(device);
                ConnectionInfo conn = new ConnectionInfo();
                conn.setType(67108864);
                conn.setPeerMac(bleMac);
                conn.setPeerDeviceID(deviceId);
                // Open results go to BleConnectCallbackInner, which wraps the caller's callback.
                conn.setClientListener(new BleConnectCallbackInner(bleConnectCallback));
                this.connectionManager.openConnection(conn);
                Log.i(TAG, "BleNetManager version " + VERSION + " connect " + Utils.toSecureString(conn));
            } else if (device.getState() == BleNetDevice.STATE_BASIC_INFO_EXCHANGED) {
                // A non-null callback means another connect call already owns this peer.
                if (device.getCallback() == null) {
                    device.setCallback(bleConnectCallback);
                    Log.i(TAG, "start auth " + Utils.toSecureString(device));
                    // Verification messages go out through BleAuthCallback.postBytes. A false
                    // return fails this call with BLE_CONN_START_VERIFY_FAIL.
                    if (!this.bleAuthManager.startVerify(device.getDeviceId())) {
                        bleConnectCallback.onConnectFailed(bleMac, BLE_CONN_START_VERIFY_FAIL);
                    }
                } else {
                    Log.i(TAG, "is connecting, try again later" + Utils.toSecureString(device));
                    bleConnectCallback.onConnectFailed(bleMac, BLE_CONN_CONNECT_ONGOING);
                }
            } else if (device.getState() == BleNetDevice.STATE_DEVICE_INFO_EXCHANGED) {
                Log.i(TAG, "already connected " + Utils.toSecureString(device));
                // Opens again with only the type and peer id, no MAC, then reports success with
                // the stored bundle and the MAC of the device passed in.
                ConnectionInfo conn = new ConnectionInfo();
                conn.setType(67108864);
                conn.setPeerDeviceID(deviceId);
                this.connectionManager.openConnection(conn);
                bleConnectCallback.onConnected(bleMac, device.getBundle());
            } else {
                Log.i(TAG, "is connecting, try again later" + Utils.toSecureString(device));
                bleConnectCallback.onConnectFailed(bleMac, BLE_CONN_CONNECT_ONGOING);
            }
        }
    }

    /**
     * A null id is ignored. Closes the peer's link with closeConnectionNow whatever its state. The
     * entry is not removed here; entries are removed in
     * BleNetConnectionListener.onConnectionDisabled.
     */
    public synchronized void disconnect(String deviceId) {
        if (bleNetManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleNetManager version " + VERSION + " not ready, disconnect aborted");
        } else if (deviceId == null) {
        } else {
            Log.i(TAG, "BleNetManager version " + VERSION + " disconnect " + CommonUtils.toSecureStringDeviceID(deviceId));
            BleNetDevice device = this.deviceManager.findByDeviceId(deviceId);
            if (device == null || device.getConnection() == null) {
                Log.w(TAG, "peer connection not exist");
            } else {
                this.connectionManager.closeConnectionNow(device.getConnection());
            }
        }
    }

    /**
     * Works on a snapshot and closes only peers that finished the device-info exchange, leaving
     * peers that are still mid-handshake open. It has no init check.
     */
    public synchronized void disconnectAll() {
        for (BleNetDevice device : this.deviceManager.getAllDevices()) {
            if (device.getConnection() != null && device.getState() == BleNetDevice.STATE_DEVICE_INFO_EXCHANGED) {
                this.connectionManager.closeConnection(device.getConnection());
            }
        }
    }

    /**
     * Returns true only after the device-info exchange has finished; an unknown id gives false.
     */
    public synchronized boolean isConnected(String deviceId) {
        BleNetDevice device = this.deviceManager.findByDeviceId(deviceId);
        if (device == null || device.getState() != BleNetDevice.STATE_DEVICE_INFO_EXCHANGED) {
            return false;
        }
        return true;
    }

    /**
     * Expects bytes to be non-null, since its length is logged. The order matters: the payload is
     * wrapped first, then the wrapped frame is encrypted once the peer's state is at least
     * STATE_DEVICE_VERIFIED. onDataReceived decrypts before unwrapping to undo this, and auth
     * messages sent before verification go out unencrypted.
     */
    public synchronized void write(String deviceId, int type, byte[] bytes) {
        if (bleNetManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleNetManager version " + VERSION + " not ready, write aborted");
        } else {
            BleNetDevice device = this.deviceManager.findByDeviceId(deviceId);
            if (device == null || device.getConnection() == null) {
                Log.w(TAG, "BleNetManager version " + VERSION + " write target not found");
            } else {
                Log.i(TAG, "<- BleNetManager version " + VERSION + Utils.toSecureString(device) + ",type=" + type + ",len=" + bytes.length);
                byte[] data = this.dataManager.wrap(device, type, bytes);
                if (device.getState() >= BleNetDevice.STATE_DEVICE_VERIFIED) {
                    data = this.bleAuthManager.encrypt(device.getDeviceId(), data);
                }
                IConnection connection = device.getConnection();
                // Posted on module id 100, which BleNetConnectionListener was registered for, with
                // the connection's current global sequence number.
                connection.postBytes(100, connection.getGlobalSeqNum(), 0, data, null);
            }
        }
    }

    /**
     * Stores the reason on the device before closing. onConnectionDisabled hands that stored error
     * to onConnectFailed when the peer never reached STATE_DEVICE_INFO_EXCHANGED.
     */
    private void abortConnection(BleNetDevice device, int reason) {
        if (device == null || this.connectionManager == null) {
            Log.w(TAG, "abortConnection null input, reason=" + getReasonString(reason));
            return;
        }
        device.setError(reason);
        this.connectionManager.closeConnection(device.getConnection());
    }

    /**
     * Names used only for logs; any code not listed prints as BLE_CONN_CONNECT_UNKNOWN.
     */
    private String getReasonString(int reason) {
        switch (reason) {
            case BLE_CONN_CONNECT_ONGOING /*8*/:
                return "BLE_CONN_CONNECT_ONGOING";
            case BLE_CONN_INCOMPLETE_PEER_INFO /*5*/:
                return "BLE_CONN_INCOMPLETE_PEER_INFO";
            case BLE_CONN_DISCONNECT_BY_REMOTE /*6*/:
                return "BLE_CONN_DISCONNECT_BY_REMOTE";
            case BLE_CONN_UNCONNECTABLE /*16*/:
                return "BLE_CONN_UNCONNECTABLE";
            case BLE_CONN_START_VERIFY_FAIL /*10*/:
                return "BLE_CONN_START_VERIFY_FAIL";
            case BLE_CONN_DEVICE_VERIFY_FAIL /*11*/:
                return "BLE_CONN_DEVICE_VERIFY_FAIL";
            default:
                return "BLE_CONN_CONNECT_UNKNOWN";
        }
    }

    /**
     * Guard for the handshake steps. A missing device or an unexpected state is logged and the
     * step is skipped, so late or repeated messages are dropped.
     */
    private boolean checkDeviceState(BleNetDevice device, int state) {
        if (device == null) {
            Log.w(TAG, "device not exist");
            return false;
        } else if (device.getState() == state) {
            return true;
        } else {
            Log.w(TAG, "device " + Utils.toSecureString(device) + " in wrong state " + BleNetDevice.getStateString(device.getState()) + " should be " + BleNetDevice.getStateString(state));
            return false;
        }
    }

    /**
     * Packs the local identity into a throwaway BleNetDevice only to serialize it with
     * getDeviceInfoBytes. It then sends it as TYPE_DEV_INFO through write, which encrypts it
     * because the peer is already verified.
     */
    private void sendSelfInfo(BleNetDevice device) {
        String localDeviceId = CommonUtils.getLocalDeviceId();
        String btMac = Utils.getBtAddress(this.bluetoothAdapter);
        String p2pMac = DeviceInfoUtils.getP2pMacAddr();
        String name = DeviceInfoUtils.getDeviceName();
        String type = DeviceInfoUtils.deviceTypeToHiplayType(DeviceInfoUtils.getHiPlayDeviceType().name());
        String deviceId = DeviceInfoUtils.getDeviceID(Utils.getContext());
        long userID = HwIdHandler.getCurUserId(false);
        write(device.getDeviceId(), TYPE_DEV_INFO, new BleNetDevice(name, type, deviceId, localDeviceId, btMac, p2pMac, userID, null).getDeviceInfoBytes());
    }

    /**
     * The peer MAC stays empty when the device has no connection. The listener list is copied
     * inside the monitor, so addDeviceListener cannot change it during the loop.
     */
    private void notifyDeviceChange(BleNetDevice device, boolean isConnected) {
        String peerMac = "";
        if (device == null) {
            Log.w(TAG, "input device is null");
            return;
        }
        if (device.getConnection() != null) {
            peerMac = device.getConnection().getPeerMac();
        }
        Bundle peerBundle = device.getBundle();
        LinkedList<IBleDeviceListener> listeners;
        synchronized (this) {
            listeners = new LinkedList<>(this.bleDeviceListeners);
        }
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            IBleDeviceListener bleDeviceListener = (IBleDeviceListener) it.next();
            // Null entries are skipped, because addDeviceListener does not reject null.
            if (bleDeviceListener == null) {
                Log.w(TAG, "bleDeviceListener is null, skip");
            } else if (isConnected) {
                Log.i(TAG, "onDeviceConnected " + Utils.toSecureString(device));
                bleDeviceListener.onDeviceConnected(peerMac, peerBundle);
            } else {
                Log.i(TAG, "onDeviceDisconnected " + Utils.toSecureString(device));
                bleDeviceListener.onDeviceDisconnected(peerMac, peerBundle);
            }
        }
    }

    /**
     * No init check is made, so callbacks can be registered before init.
     */
    public synchronized void addBleDataCallback(int type, IBleDataCallback callback) {
        Log.w(TAG, "BleNetManager version " + VERSION + " addBleDataCallback " + callback);
        this.dataManager.addDataCallback(type, callback);
    }

    /**
     * Bridges BleAuthManager to this class: its outgoing messages become TYPE_AUTH writes, and its
     * results drive the device state.
     */
    private class BleAuthCallback implements BleAuthManager.IBleAuthCallback {
        private BleAuthCallback() {
        }

        @Override
        public void postBytes(String deviceId, byte[] bytes) {
            Log.v(BleNetManager.TAG, "postBytes");
            BleNetManager.this.write(deviceId, 0, bytes);
        }

        @Override
        public void onAuthStateUpdate(String deviceId, int authState) {
            if (BleNetManager.bleNetManager.status != BleNetManager.STATE_INITIALIZED) {
                Log.w(BleNetManager.TAG, "BleNetManager version " + BleNetManager.VERSION + " not ready, abortPostBytes aborted");
                return;
            }
            BleNetDevice device = BleNetManager.this.deviceManager.findByDeviceId(deviceId);
            // Only a device in STATE_BASIC_INFO_EXCHANGED accepts a result. authState 100 is the
            // only value treated as a pass; anything else closes the link with
            // BLE_CONN_DEVICE_VERIFY_FAIL.
            if (BleNetManager.this.checkDeviceState(device, BleNetDevice.STATE_BASIC_INFO_EXCHANGED)) {
                if (authState != 100) {
                    Log.i(BleNetManager.TAG, "on auth fail state=" + authState + ",closing ble conn " + Utils.toSecureString(device));
                    BleNetManager.this.abortConnection(device, BleNetManager.BLE_CONN_DEVICE_VERIFY_FAIL);
                    return;
                }
                Log.v(BleNetManager.TAG, "on auth pass " + Utils.toSecureString(device));
                device.setState(BleNetDevice.STATE_DEVICE_VERIFIED);
                // Only the side holding a connect callback sends its info first; the other side
                // waits and replies in BleDeviceInfoCallback.
                if (device.getCallback() != null) {
                    BleNetManager.this.sendSelfInfo(device);
                }
            }
        }
    }

    /**
     * Per-connect listener for a link this side opened; it holds the caller's callback.
     */
    private class BleConnectCallbackInner implements IConnectionClientListener {
        IBleConnectCallback callback;

        BleConnectCallbackInner(IBleConnectCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onOpenFailed(ConnectionInfo conn, int reason) {
            Log.i(BleNetManager.TAG, "onOpenFailed " + Utils.toSecureString(conn) + ", reason=" + reason);
            if (conn == null) {
                Log.e(BleNetManager.TAG, "null connection info");
                return;
            }
            // Removes the entry that connect added and forwards the reason as received. If no
            // entry is found, the callback is not called.
            BleNetDevice device = BleNetManager.this.deviceManager.findByDeviceId(conn.getPeerDeviceID());
            if (device != null) {
                BleNetManager.this.deviceManager.remove(device);
                if (this.callback != null) {
                    this.callback.onConnectFailed(conn.getPeerMac(), reason);
                }
            }
        }

        @Override
        public void onConnectionEnabled(IConnection connection) {
            if (connection != null) {
                Log.i(BleNetManager.TAG, "onConnectionEnabled " + Utils.toSecureString(connection));
                // Expects the entry that connect created to still be in STATE_INIT. It attaches
                // the link, takes the peer id that the connection reports, marks basic info
                // exchanged and starts verification. If verification cannot start, it closes the
                // link with BLE_CONN_START_VERIFY_FAIL.
                BleNetDevice device = BleNetManager.this.deviceManager.findByDeviceId(connection.getPeerDeviceID());
                if (BleNetManager.this.checkDeviceState(device, BleNetDevice.STATE_INIT)) {
                    device.setConnection(connection);
                    device.setDeviceId(connection.getPeerDeviceID());
                    device.setState(BleNetDevice.STATE_BASIC_INFO_EXCHANGED);
                    if (!BleNetManager.this.bleAuthManager.startVerify(device.getDeviceId())) {
                        BleNetManager.this.abortConnection(device, BleNetManager.BLE_CONN_START_VERIFY_FAIL);
                    }
                }
            }
        }
    }

    /**
     * Last handshake step on both sides, run when a TYPE_DEV_INFO payload arrives from a verified
     * peer.
     */
    private class BleDeviceInfoCallback implements IBleDataCallback {
        private BleDeviceInfoCallback() {
        }

        @Override
        public void onDataUpdate(BleNetDevice device, byte[] content) {
            if (BleNetManager.bleNetManager.status != BleNetManager.STATE_INITIALIZED) {
                Log.w(BleNetManager.TAG, "BleNetManager version " + BleNetManager.VERSION + " not ready, BleDeviceInfoCallback aborted");
            } else if (BleNetManager.this.checkDeviceState(device, BleNetDevice.STATE_DEVICE_VERIFIED)) {
                // A payload that updateDeviceInfo rejects closes the link with
                // BLE_CONN_INCOMPLETE_PEER_INFO.
                if (device.updateDeviceInfo(content)) {
                    device.setState(BleNetDevice.STATE_DEVICE_INFO_EXCHANGED);
                    // With no callback, this side did not initiate, so it answers with its own
                    // info and tells the device listeners. With a callback, the peer's info is the
                    // answer to ours, so only the connect caller hears of it. For example, A
                    // connects to B and A's auth passes, so A sends its info. B stores it, replies
                    // and notifies its listeners, and A stores B's reply and calls onConnected.
                    if (device.getCallback() == null) {
                        BleNetManager.this.sendSelfInfo(device);
                        BleNetManager.this.notifyDeviceChange(device, true);
                        return;
                    }
                    Log.i(BleNetManager.TAG, "onConnected " + Utils.toSecureString(device));
                    device.getCallback().onConnected(device.getBleMac(), device.getBundle());
                    return;
                }
                BleNetManager.this.abortConnection(device, BleNetManager.BLE_CONN_INCOMPLETE_PEER_INFO);
            }
        }
    }

    /**
     * Listener registered for module id 100; it sees every link, including links the peer opened.
     */
    private class BleNetConnectionListener implements IConnectionListener {
        BleNetConnectionListener() {
        }

        @Override
        public void onConnectionDisabled(IConnection connection) {
            Log.i(BleNetManager.TAG, "onConnectionDisabled " + Utils.toSecureString(connection));
            if (connection != null) {
                // The entry is removed in every case. A fully connected peer is reported to the
                // device listeners as disconnected; otherwise the connect caller, if any, gets the
                // error stored by abortConnection.
                BleNetDevice device = BleNetManager.this.deviceManager.findByDeviceId(connection.getPeerDeviceID());
                if (device != null) {
                    BleNetManager.this.deviceManager.remove(device);
                    if (device.getState() == BleNetDevice.STATE_DEVICE_INFO_EXCHANGED) {
                        BleNetManager.this.notifyDeviceChange(device, false);
                        return;
                    }
                    if (device.getCallback() != null) {
                        device.getCallback().onConnectFailed(connection.getPeerMac(), device.getError());
                    }
                }
            }
        }

        /**
         * Creates the entry for a link the peer opened: no callback and already in
         * STATE_BASIC_INFO_EXCHANGED, so a later connect from this side can take it over.
         */
        BleNetDevice addConnectedDevice(IConnection connection) {
            if (connection == null) {
                return null;
            }
            BleNetDevice device = new BleNetDevice(connection.getPeerDeviceID(), null);
            device.setConnection(connection);
            device.setState(BleNetDevice.STATE_BASIC_INFO_EXCHANGED);
            BleNetManager.this.deviceManager.add(device);
            return device;
        }

        @Override
        public void onConnectionEnabled(IConnection connection) {
            Log.i(BleNetManager.TAG, "onConnectionEnabled " + Utils.toSecureString(connection));
            // Skips links that are already known, such as ones opened by connect, which
            // BleConnectCallbackInner handles.
            if (connection != null && BleNetManager.this.deviceManager.findByDeviceId(connection.getPeerDeviceID()) == null) {
                addConnectedDevice(connection);
            }
        }

        @Override
        public void onDataReceived(IConnection connection, int moduleId, long globalSeqNum, byte[] content) {
            // Drops everything while not connectable. A peer with no entry gets one on its first
            // data, and decryption runs before unwrap, mirroring write.
            if (BleNetManager.this.connectable) {
                Log.i(BleNetManager.TAG, "onDataReceived " + Utils.toSecureString(connection) + " moduleId=" + moduleId + ",seq=" + globalSeqNum);
                if (connection != null) {
                    BleNetDevice device = BleNetManager.this.deviceManager.findByDeviceId(connection.getPeerDeviceID());
                    if (device == null) {
                        device = addConnectedDevice(connection);
                    }
                    if (device != null) {
                        if (device.getState() >= BleNetDevice.STATE_DEVICE_VERIFIED) {
                            content = BleNetManager.this.bleAuthManager.decrypt(device.getDeviceId(), content);
                        }
                        BleNetManager.this.dataManager.unwrap(device, content);
                        return;
                    }
                    return;
                }
                return;
            }
            Log.i(BleNetManager.TAG, "BleNetManager version " + BleNetManager.VERSION + " not connectable, connect aborted");
        }
    }
}
