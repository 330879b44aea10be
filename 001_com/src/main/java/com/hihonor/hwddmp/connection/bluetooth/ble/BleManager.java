/*
 * Runs the local end of a peer-to-peer BLE link as a single shared instance: it opens a GATT
 * server, keeps a BleDevice per remote, and takes each remote through INIT, GATT_CONNECTED,
 * SERVICE_DISCOVERED or MTU_CHANGED, and finally BASIC_INFO_EXCHANGED. Most Android GATT callbacks
 * only post a message to BleMsgHandler, whose looper thread calls back into GattCallback, so the
 * state changes happen on that thread. The public synchronized methods act only while status is
 * STATE_INITIALIZED, which getInstance reaches through init() and, on own systems, the later
 * service-added event. Both ends keep a shared reference count through module-11 JSON messages.
 * Connections that show no traffic for a minute are aborted.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.DataHeader;
import com.hihonor.hwddmp.utils.AndroidUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.LogBuilders;
import unnamed.TextBuilders;

public class BleManager {
    private static final int CONN_TRAFFIC_BUSY = 0;
    private static final int CONN_TRAFFIC_FREE = 1;
    /**
     * Delay in milliseconds (60 s) that scheduleTrafficStateChange waits before posting the FREE
     * traffic state, which aborts the link.
     */
    private static final int CONN_TRAFFIC_FREE_TIMEOUT = 60000;
    private static final int CONN_TRAFFIC_IDLE = 2;
    private static final int CONN_TRAFFIC_IDLE_TIMEOUT = 600000;
    /**
     * Disconnect status from the client-side GATT callback; when it matches, onClientDisconnected
     * records error 6 on the peer before cleanup.
     */
    private static final int GATT_ERRNO_REMOTE = 19;
    /**
     * The three KEY_ constants name the fields of the reference-count JSON message built by
     * notifyRemoteRefChange and parsed by onRemoteRefChangeNotified.
     */
    private static final String KEY_DELTA = "KEY_DELTA";
    private static final String KEY_METHOD = "KEY_METHOD";
    private static final String KEY_REF_NUM = "KEY_REF_NUM";
    private static final int METHOD_NOTIFY_REQUEST = 1;
    /**
     * Lifecycle of the instance: UNINITIALIZED, then INITIALIZING in init(), INITIALIZED either at
     * the end of init() or in GattCallback.onServiceAdded, then UNINITIALIZING and back to
     * UNINITIALIZED in uninit().
     */
    private static final int STATE_INITIALIZED = 3;
    private static final int STATE_INITIALIZING = 2;
    private static final int STATE_UNINITIALIZED = 1;
    private static final int STATE_UNINITIALIZING = 4;
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE to it makes a remote server send notifications.
     */
    private static String STRING_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String TAG = "bleconn";
    /**
     * Data types for BleDataManagerCompat; the constructor registers only TYPE_BASIC_INFO, whose
     * callback drives the handshake.
     */
    static final int TYPE_AUTH = 0;
    static final int TYPE_BASIC_INFO = 1;
    static final int TYPE_DEV_INFO = 2;
    static final int TYPE_UNKNOWN = -1;
    private static final int VERSION = 12;
    /**
     * The single instance, created once by getInstance and kept after uninit so that a later
     * getInstance can run init again on the same object.
     */
    private static BleManager bleManager = null;
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(STRING_CLIENT_CHARACTERISTIC_CONFIG);
    static boolean gattPhy2M = true;
    static String localBtMac;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BleDataManagerCompat dataManagerCompat;
    private BleDeviceManager deviceManager;
    private BleGattManager gattManager;
    private BleGattServer bleGattServer;
    private BleMsgHandler handler;
    private IConnectionListener connectionListener;
    /**
     * Last MTU reported to onClientMtuChanged, held in one field for all peers; onDescriptorWrite
     * reuses it to post the MTU event again for the second descriptor write.
     */
    private int mMtu = 0;
    private BleBroadcastReceiver broadcastReceiver;
    private BleTransportManager transportManager;
    private BleSendListenerInner sendListener;
    /**
     * Read as bleManager.status in most checks; both names refer to the same singleton once
     * getInstance has run.
     */
    private int status = STATE_UNINITIALIZED;

    /**
     * Server-side callbacks for remotes that connected to the local GATT server; each event except
     * descriptor writes and PHY logs is posted to the handler so it is handled on the message
     * thread.
     */
    class GattServerCallback extends BluetoothGattServerCallback {
        GattServerCallback() {
        }

        public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(device, txPhy, rxPhy, status);
            TextBuilders.logBuilderInt(new StringBuilder("onServerPhyUpdate ").append(Utils.toSecureString(device)).append(",txPhy=").append(txPhy).append(",rxPhy="), rxPhy, "bleconn");
        }

        public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            super.onPhyRead(device, txPhy, rxPhy, status);
            TextBuilders.logBuilderInt(new StringBuilder("onServerPhyRead ").append(Utils.toSecureString(device)).append(",txPhy=").append(txPhy).append(",rxPhy="), rxPhy, "bleconn");
        }

        /**
         * For a known peer, pending state-change messages for that device are dropped first, so
         * the handler sees only the newest state; an unknown device gets the same message without
         * the purge.
         */
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
            if (peerDevice != null) {
                BleManager.this.handler.removeMessage(BleMsgHandler.MSG_BLE_NET_ON_SERVER_CONNECTION_STATE_CHANGE, peerDevice.getBluetoothDevice());
                BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_SERVER_CONNECTION_STATE_CHANGE, device, status, newState, null);
                return;
            }
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_SERVER_CONNECTION_STATE_CHANGE, device, status, newState, null);
        }

        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            // The service UUID is turned into a char type here; GattCallback.onServiceAdded only
            // completes init when that type is BleGattServer.SERVICE_TYPE.
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_SERVICE_ADDED, null, status, BleGattServer.getCharType(service.getUuid()), null);
        }

        @Override // android.bluetooth.BluetoothGattServerCallback
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // The value is cloned because the array is read later on the handler thread; the char
            // type tells onDataReceived whether the data carries a DataHeader.
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE_REQUEST, device, BleGattServer.getCharType(characteristic.getUuid()), -1, value.clone());
        }

        @Override // android.bluetooth.BluetoothGattServerCallback
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            descriptor.setValue(value);
            Log.i(BleManager.TAG, "onDescriptorWriteRequest setValue done");
            if (responseNeeded) {
                BleManager.this.bleGattServer.sendResponse(device, requestId);
            }
            Log.i(BleManager.TAG, "onDescriptorWriteRequest, send response done");
        }

        @Override // android.bluetooth.BluetoothGattServerCallback
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_NOTIFICATION_SENT, device, status, -1, null);
        }

        @Override // android.bluetooth.BluetoothGattServerCallback
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_SERVER_MTU_CHANGED, device, mtu, -1, null);
        }
    }

    /**
     * Client-side callbacks for connections this device opened to a remote GATT server; they
     * forward to the handler, except the descriptor-write step, which chains the notification
     * setup.
     */
    class GattClientCallback extends BluetoothGattCallback {
        GattClientCallback() {
        }

        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            TextBuilders.logBuilderInt(new StringBuilder("onClientPhyUpdate ").append(Utils.toSecureString(gatt.getDevice())).append(",txPhy=").append(txPhy).append(",rxPhy="), rxPhy, "bleconn");
        }

        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            TextBuilders.logBuilderInt(new StringBuilder("onClientPhyRead ").append(Utils.toSecureString(gatt.getDevice())).append(",txPhy=").append(txPhy).append(",rxPhy="), rxPhy, "bleconn");
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_CLIENT_CONNECTION_STATE_CHANGE, gatt, status, newState, null);
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_SERVICES_DISCOVERED, gatt, status, -1, null);
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE, gatt, status, BleGattServer.getCharType(characteristic.getUuid()), null);
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // The value is cloned now, since the characteristic object is read again only after
            // the message reaches the handler thread.
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_CHARACTERISTIC_CHANGED, gatt, BleGattServer.getCharType(characteristic.getUuid()), -1, characteristic.getValue().clone());
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(gatt.getDevice());
            if (peerDevice == null) {
                Log.d(BleManager.TAG, "peer is null");
            } else if (peerDevice.getIsWriteBleConnCharacter()) {
                BleManager.this.sendBasicSelfInfo(peerDevice);
                peerDevice.setIsWriteBleConnCharacter(false);
                Log.w(BleManager.TAG, "onDescriptorWrite, setIsWriteBleConnCharacter");
            } else {
                peerDevice.setIsWriteBleConnCharacter(true);
                TextBuilders.logInt("onDescriptorWrite, mtu=", BleManager.this.mMtu, "bleconn");
                // The descriptor-write status stands in for the MTU status, so a failed write
                // stops onClientMtuChanged before any further descriptor write.
                BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_CLIENT_MTU_CHANGED, gatt, status, BleManager.this.mMtu, null);
            }
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BleManager.this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_CLIENT_MTU_CHANGED, gatt, status, mtu, null);
        }
    }

    /**
     * Receives the result of one queued connect and reports it to the ConnectionInfo's client
     * listener, if it has one.
     */
    private class BleConnectCallbackInner implements BleGattManager.IBleConnectCallbackInner {
        ConnectionInfo connectionInfo;

        BleConnectCallbackInner(ConnectionInfo info) {
            this.connectionInfo = info;
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleGattManager.IBleConnectCallbackInner
        public void onConnected(BluetoothDevice device, long id) {
            Log.v("bleconn", "onConnected " + Utils.toSecureString(device));
            BleManager.this.scheduleTrafficStateChange(device);
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
            if (peerDevice != null) {
                peerDevice.setConnTime(id);
                peerDevice.incRef();
                BleManager.this.notifyRemoteRefChange(peerDevice, 1, peerDevice.getRef());
            }
            IConnectionClientListener clientListener = this.connectionInfo.getClientListener();
            if (clientListener != null) {
                clientListener.onConnectionEnabled(peerDevice);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleGattManager.IBleConnectCallbackInner
        public void onConnectFailed(BluetoothDevice device, int reason) {
            Log.v("bleconn", "onConnectFailed " + Utils.toSecureString(device) + ", reason=" + BleGattManager.getReasonString(reason));
            IConnectionClientListener clientListener = this.connectionInfo.getClientListener();
            if (clientListener != null) {
                clientListener.onOpenFailed(this.connectionInfo, reason);
            }
        }
    }

    /**
     * Completes the basic-info handshake once BleDataManagerCompat has unwrapped a TYPE_BASIC_INFO
     * payload from the peer.
     */
    private class BleBasicDeviceInfoCallback implements BleDataManagerCompat.IBleDataCallback {
        private BleBasicDeviceInfoCallback() {
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleDataManagerCompat.IBleDataCallback
        public void onDataUpdate(BleDevice device, byte[] data) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, BleBasicDeviceInfoCallback aborted");
            } else if (BleManager.this.checkDeviceState(device, BleDevice.STATE_MTU_CHANGED)) {
                if (!device.updateBasicInfo(data)) {
                    BleManager.this.abortConnection(device, 5);
                    return;
                }
                BluetoothDevice dev = device.getBluetoothDevice();
                device.setState(BleDevice.STATE_BASIC_INFO_EXCHANGED);
                // A ROLE_CLIENT peer is a remote that connected to the local server: this side
                // answers with its own info, opens the client link back, and posts the connected
                // notification to the listener.
                if (device.getRole() == BleDevice.ROLE_CLIENT) {
                    device.setService(BleManager.this.bleGattServer.getService());
                    BleManager.this.sendBasicSelfInfo(device);
                    BleManager.this.gattManager.connectClient(dev);
                    BleManager.this.handler.post(() -> BleManager.this.notifyDeviceChange(device, true));
                } else if (device.getRole() == BleDevice.ROLE_SERVER) {
                    BleDevice peerDevice = BleManager.this.deviceManager.findSameDevice(dev, device.getPeerDeviceID());
                    // Duplicate links to the same peer id are settled by comparing addresses
                    // without case: this link survives when no other entry exists or the other
                    // address sorts at or after this one. For example, other "AA:.." against this
                    // "BB:.." gives a negative result, so this link is aborted with reason 14.
                    if (peerDevice == null || peerDevice.getBluetoothDevice().getAddress().compareToIgnoreCase(device.getBluetoothDevice().getAddress()) >= 0) {
                        if (BleManager.this.gattManager.isConnecting(dev)) {
                            BleManager.this.gattManager.doneConnect(dev, true, 0);
                        }
                        // The pending connect is completed as a success and the cancel-connection
                        // timer is dropped, so that timer cannot tear down the link now in use.
                        BleManager.this.handler.removeMessage(BleMsgHandler.MSG_BLE_NET_CANCEL_CONNECTION);
                        return;
                    }
                    BleManager.this.abortConnection(device, 14);
                } else {
                    Log.e(BleManager.TAG, "unknown type " + device.getRole());
                }
            }
        }
    }

    /**
     * Sets up only the parts that need no adapter; the handler, GATT server, transport and GATT
     * managers are created in init(), and a later getInstance call never replaces the listener
     * given here.
     */
    private BleManager(Context context, IConnectionListener listener) {
        this.connectionListener = listener;
        this.sendListener = new BleSendListenerInner();
        this.deviceManager = new BleDeviceManager();
        this.dataManagerCompat = new BleDataManagerCompat();
        this.dataManagerCompat.addDataCallback(TYPE_BASIC_INFO, new BleBasicDeviceInfoCallback());
        this.broadcastReceiver = new BleBroadcastReceiver(context);
        Utils.setContext(context);
    }

    /**
     * Returns true only for a non-null device whose state equals the expected one exactly; a
     * mismatch is logged with both state names.
     */
    private boolean checkDeviceState(BleDevice device, int state) {
        if (device == null) {
            Log.w(TAG, "device not exist");
            return false;
        } else if (state == device.getState()) {
            return true;
        } else {
            Log.w(TAG, "device " + Utils.toSecureString(device) + " in wrong state " + BleDevice.getStateString(device.getState()) + " should be " + BleDevice.getStateString(state));
            return false;
        }
    }

    /**
     * The client MTU step accepts SERVICE_DISCOVERED for the first MTU report and MTU_CHANGED for
     * the repeat that onDescriptorWrite posts.
     */
    private boolean checkDeviceStateOfClientMtuChanged(BleDevice device) {
        if (device == null) {
            Log.w(TAG, "device not exist");
            return false;
        }
        if (device.getState() == BleDevice.STATE_SERVICE_DISCOVERED) {
            Log.w(TAG, "device status is ok ");
        } else if (device.getState() == BleDevice.STATE_MTU_CHANGED) {
            Log.w(TAG, "device status is ok ");
        } else {
            Log.w(TAG, "device " + Utils.toSecureString(device) + " in wrong state " + BleDevice.getStateString(device.getState()) + " should be " + BleDevice.getStateString(BleDevice.STATE_SERVICE_DISCOVERED) + " or " + BleDevice.getStateString(BleDevice.STATE_MTU_CHANGED));
            return false;
        }
        return true;
    }

    /**
     * Discovery may finish in GATT_CONNECTED, or in MTU_CHANGED when onServerMtuChanged has
     * already moved the state on for the same remote.
     */
    private boolean checkDeviceStateOfServiceDiscovered(BleDevice device) {
        if (device == null) {
            Log.w(TAG, "device not exist");
            return false;
        }
        if (device.getState() == BleDevice.STATE_GATT_CONNECTED) {
            Log.w(TAG, "device status is ok ");
        } else if (device.getState() == BleDevice.STATE_MTU_CHANGED) {
            Log.w(TAG, "device status is ok ");
        } else {
            Log.w(TAG, "device " + Utils.toSecureString(device) + " in wrong state " + BleDevice.getStateString(device.getState()) + " should be " + BleDevice.getStateString(BleDevice.STATE_GATT_CONNECTED) + " or " + BleDevice.getStateString(BleDevice.STATE_MTU_CHANGED));
            return false;
        }
        return true;
    }

    /**
     * Uninitializes the existing instance but keeps it; uninit itself does nothing unless status
     * is INITIALIZED.
     */
    public static void clear() {
        BleManager instance = bleManager;
        if (instance != null) {
            instance.uninit();
        }
    }

    /**
     * Creates the instance on first call and runs init whenever status is UNINITIALIZED. A failed
     * init is reset to UNINITIALIZED so the next call tries again. On own systems a successful
     * init leaves INITIALIZING until the service-added event arrives.
     */
    public static synchronized BleManager getInstance(Context context, IConnectionListener listener) {
        BleManager instance;
        // The method is already static synchronized on BleManager.class, so this block takes the
        // same monitor again.
        synchronized (BleManager.class) {
            if (bleManager == null) {
                bleManager = new BleManager(context, listener);
            }
            if (bleManager.status == STATE_UNINITIALIZED) {
                if (!bleManager.init(context)) {
                    bleManager.status = STATE_UNINITIALIZED;
                    Log.w(TAG, "BleManager version 12 status=STATE_UNINITIALIZED, init fail some functions may not work");
                }
            } else {
                Log.i(TAG, "BleManager version 12 status!=STATE_UNINITIALIZED, abort init");
            }
            instance = bleManager;
        }
        return instance;
    }

    /**
     * On systems that are not own systems this returns true after logging, so init goes ahead; on
     * own systems only user 0 may initialize.
     */
    private boolean isSystemUser() {
        if (!SystemUtils.isOwnSystem()) {
            Log.e(TAG, "out device permission: isSystemUser");
            return true;
        } else if (UserHandleEx.myUserId() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Any failure after INITIALIZING is set returns false with the status unchanged, and
     * getInstance then resets it. The handler thread and managers are created only after the GATT
     * server has opened.
     */
    private boolean init(Context context) {
        if (!isSystemUser()) {
            Log.e(TAG, "Not system user or out of device: not init");
            return false;
        }
        this.status = STATE_INITIALIZING;
        Log.i(TAG, "BleManager version 12 status=STATE_INITIALIZING");
        Object manager = context.getSystemService("bluetooth");
        if (manager instanceof BluetoothManager) {
            this.bluetoothManager = (BluetoothManager) manager;
        }
        BluetoothManager btManager = this.bluetoothManager;
        if (btManager == null) {
            Log.e(TAG, "get bluetoothManager fail");
            return false;
        }
        this.bluetoothAdapter = btManager.getAdapter();
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter == null) {
            Log.e(TAG, "get bluetoothAdapter fail");
            return false;
        } else if (!adapter.isEnabled()) {
            Log.e(TAG, "bluetooth is disabled");
            return false;
        } else {
            localBtMac = Utils.getBtAddress(this.bluetoothAdapter);
            GattServerCallback gattServerCallback = new GattServerCallback();
            GattClientCallback gattClientCallback = new GattClientCallback();
            BluetoothGattServer gattServer = AndroidUtils.openGattServer(this.bluetoothManager, context, gattServerCallback, 2);
            if (gattServer == null) {
                Log.e(TAG, "openGattServer fail");
                return false;
            }
            GattCallback bleMsgHandlerCallback = new GattCallback();
            Log.i(TAG, "starting looper");
            // The timestamp gives each init its own thread name, because uninit quits the previous
            // looper and a new thread is made on every re-init.
            HandlerThread handlerThread = new HandlerThread("BleConnMsgThread" + System.currentTimeMillis());
            handlerThread.start();
            this.handler = new BleMsgHandler(handlerThread.getLooper(), bleMsgHandlerCallback);
            this.transportManager = new BleTransportManager(gattServer, this.handler);
            this.gattManager = new BleGattManager(context, gattServer, gattClientCallback, this.handler);
            if (SystemUtils.isOwnSystem()) {
                this.bleGattServer = new BleGattServer(gattServer);
                // On failure the new thread and the opened server are released here, since
                // getInstance only resets the status.
                if (!this.bleGattServer.addService()) {
                    Log.e(TAG, "addService fail");
                    handlerThread.quitSafely();
                    gattServer.close();
                    return false;
                }
            } else {
                // Without the own-system service there is no service-added event to wait for, so
                // the instance is ready at once.
                this.status = STATE_INITIALIZED;
            }
            return true;
        }
    }

    /**
     * Every peer is aborted with reason 17, which is the one reason that makes abortConnection
     * pass true to gattManager.disconnect. Peers that were fully exchanged or disconnecting get a
     * disconnected notification posted before the looper quits; quitSafely still delivers messages
     * that are already due.
     */
    private void uninit() {
        if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, uninit aborted");
            return;
        }
        this.status = STATE_UNINITIALIZING;
        Log.i(TAG, "BleManager.status=STATE_UNINITIALIZING");
        for (BleDevice peerDevice : this.deviceManager.getAllDevices()) {
            abortConnection(peerDevice, 17);
            if (peerDevice.getState() == BleDevice.STATE_BASIC_INFO_EXCHANGED || peerDevice.getState() == BleDevice.STATE_GATT_DISCONNECTING) {
                this.handler.post(() -> notifyDeviceChange(peerDevice, false));
            }
        }
        this.deviceManager.clear();
        this.transportManager.clear();
        BleGattServer gattServer = this.bleGattServer;
        if (gattServer != null) {
            gattServer.shutdown();
        }
        Log.i(TAG, "quiting looper");
        this.handler.getLooper().quitSafely();
        this.status = STATE_UNINITIALIZED;
        Log.i(TAG, "BleManager.status=STATE_UNINITIALIZED");
    }

    /**
     * A known peer gives a one-element list holding a fixed connection-type value. The query also
     * restarts the peer's traffic timer, so polling it keeps the link alive.
     */
    public synchronized List<Integer> getActiveConnection(String peerDeviceId) {
        List<Integer> connList;
        connList = new ArrayList<>();
        BleDevice peerDevice = this.deviceManager.findByDeviceId(peerDeviceId);
        if (peerDevice != null) {
            connList.add(67108864);
            scheduleTrafficStateChange(peerDevice.getBluetoothDevice());
        }
        return connList;
    }

    /**
     * Invalid input fails through the listener with reason 0, except a null ConnectionInfo, which
     * is only logged. With no MAC the connect is queued by peer id alone, and onDoConnect later
     * checks for an existing link.
     */
    public synchronized void openConnection(ConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            Log.w(TAG, "BleManager version 12 not ready, connection info null");
        } else if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, connect aborted");
            IConnectionClientListener clientListener = connectionInfo.getClientListener();
            if (clientListener != null) {
                clientListener.onOpenFailed(connectionInfo, 0);
            }
        } else {
            String peerId = connectionInfo.getPeerDeviceID();
            String peerMac = connectionInfo.getPeerMac();
            if (peerMac == null || peerMac.isEmpty()) {
                this.gattManager.queueConnect(null, new BleConnectCallbackInner(connectionInfo), peerId);
                Log.w(TAG, "ble mac is null, checking existed connections");
                return;
            }
            BluetoothDevice bleDevice;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // is reported as an open failure.
                bleDevice = this.bluetoothAdapter.getRemoteDevice(peerMac);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "ble mac is invalid, connect fail");
                IConnectionClientListener clientListener = connectionInfo.getClientListener();
                if (clientListener != null) {
                    clientListener.onOpenFailed(connectionInfo, 0);
                }
                return;
            }
            Log.i(TAG, "BleManager version 12 connect " + Utils.toSecureString(bleDevice));
            BleDevice peerDevice = this.deviceManager.findByDevice(bleDevice);
            // The remote acts as GATT server for this link, so a new entry gets ROLE_SERVER and is
            // marked duplicated when another entry already has the same peer id.
            if (peerDevice == null) {
                BleDevice newDevice = new BleDevice(this, bleDevice, peerId, BleDevice.ROLE_SERVER);
                newDevice.setConnectionInfo(connectionInfo);
                if (this.deviceManager.findSameDevice(bleDevice, peerId) != null) {
                    newDevice.setIsDuplicated();
                }
                this.deviceManager.add(newDevice);
            }
            if (connectionInfo.isPerformanceMode()) {
                Log.i(TAG, "BleManager set fastest ble connection result=" + AndroidUtils.setFastestBleConnection(bleDevice));
            }
            // The actual connect runs later as MSG-driven onDoConnect, in queue order inside
            // BleGattManager.
            this.gattManager.queueConnect(bleDevice, new BleConnectCallbackInner(connectionInfo), peerId);
        }
    }

    /**
     * Each device gets a DO_DISCONNECT message, so the disconnect runs later on the handler thread
     * through tryDisconnect and its reference count, not at once.
     */
    public synchronized void closeAllConnections() {
        if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, disconnectAll aborted");
            return;
        }
        Log.i(TAG, "BleManager version 12 disconnectAll");
        for (BleDevice peerDevice : this.deviceManager.getAllDevices()) {
            this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_DO_DISCONNECT, peerDevice, 0, 0, null);
        }
    }

    /**
     * A single peer found by MAC goes through the same reference-counted tryDisconnect path as
     * closeAllConnections.
     */
    public synchronized void closeConnection(IConnection connection) {
        if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, disconnect aborted");
            return;
        }
        String peerMac = connection.getPeerMac();
        BleDevice peerDevice = this.deviceManager.findByMac(peerMac);
        if (peerDevice != null) {
            Log.i(TAG, "BleManager version 12 disconnect " + Utils.toSecureString(peerDevice));
            this.handler.sendMessage(BleMsgHandler.MSG_BLE_NET_ON_DO_DISCONNECT, peerDevice, 0, 0, null);
            return;
        }
        Log.i(TAG, "BleManager version 12 disconnect NULL Device !");
    }

    /**
     * Skips the reference count and aborts at once with reason 0; a MAC with no matching peer
     * reaches abortConnection as null and is only logged.
     */
    public synchronized void closeConnectionNow(IConnection connection) {
        if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, disconnectNow aborted");
            return;
        }
        String peerMac = connection.getPeerMac();
        BleDevice peerDevice = this.deviceManager.findByMac(peerMac);
        Log.i(TAG, "BleManager version 12 disconnectNow " + Utils.toSecureString(peerDevice));
        abortConnection(peerDevice, 0);
    }

    /**
     * On own systems a peer whose MTU is not exactly 512 is refused with a log and the listener is
     * never called. Each accepted write counts as traffic and restarts the idle timer.
     */
    public synchronized void write(BleDevice peer, int type, long seq, int option, byte[] msg, BleTransportManager.IBleSendListener listener) {
        byte[] dataPack;
        if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, write aborted");
        } else if (SystemUtils.isOwnSystem() && peer.getMtu() != 512) {
            Log.e(TAG, "mtu too small, can be congested " + peer.getMtu());
        } else {
            Log.i(TAG, "<- BleManager version 12" + Utils.toSecureString(peer) + " module=" + type + ",len=" + msg.length + ",peer role=" + peer.getRole());
            scheduleTrafficStateChange(peer.getBluetoothDevice());
            // Data sent over a characteristic of type 1 goes without the 24-byte header
            if (BleGattServer.getCharType(BleGattServer.getUsedCharUuid(type)) != BleGattServer.CHAR_TYPE_BLENET) {
                // A non-BLENET payload gets a DataHeader carrying module, sequence, option and
                // length, so a 100-byte message becomes 100 + HEADER_LEN bytes; onDataReceived
                // strips it again.
                byte[] header = DataHeader.formHeader(type, seq, option, msg.length);
                dataPack = new byte[(msg.length + DataHeader.HEADER_LEN)];
                System.arraycopy(header, 0, dataPack, 0, DataHeader.HEADER_LEN);
                System.arraycopy(msg, 0, dataPack, DataHeader.HEADER_LEN, msg.length);
            } else {
                dataPack = msg;
            }
            this.transportManager.send(peer, type, seq, dataPack, false, listener);
        }
    }

    /**
     * Used for the basic-info send: any non-zero result aborts the link with reason 18, because
     * the handshake cannot go on without that info.
     */
    private class BleSendListenerInner implements BleTransportManager.IBleSendListener {
        BleSendListenerInner() {
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleTransportManager.IBleSendListener
        public void onResult(BleDevice peerDevice, long id, int result) {
            if (result != 0) {
                BleManager.this.abortConnection(peerDevice, 18);
            }
        }
    }

    /**
     * Handles the events that BleMsgHandler dispatches on the message thread; "client" methods
     * mean the local BluetoothGatt link to a remote server, and "server" methods mean a remote
     * connected to the local server.
     */
    class GattCallback implements BleMsgHandler.IBleNetGattCallback {
        GattCallback() {
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onClientConnected(BluetoothGatt gatt, int status) {
            BluetoothDevice dev = gatt.getDevice();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(BleManager.TAG, "onClientConnected " + Utils.toSecureString(dev) + ",status=" + status);
                BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(dev);
                if (peerDevice == null) {
                    Log.e(BleManager.TAG, "onClientConnected : peer is null.");
                } else if (!BleManager.this.checkDeviceState(peerDevice, BleDevice.STATE_INIT)) {
                    BleManager.this.abortConnection(peerDevice, 7);
                    BleManager.this.gattManager.disconnectServer(gatt);
                } else {
                    // The gatt is stored because startServiceDiscovery and the descriptor writes
                    // use it later.
                    peerDevice.setGatt(gatt);
                    peerDevice.setClientConnected(true);
                    BleManager.this.deviceConnected(peerDevice);
                }
            } else {
                Log.w(BleManager.TAG, "onClientConnected fail " + Utils.toSecureString(dev) + ",status=" + status);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onServerConnected(BluetoothDevice device, int status) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onServerConnected aborted");
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(BleManager.TAG, "onServerConnected " + Utils.toSecureString(device) + ",status=" + status);
                BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
                if (peerDevice == null) {
                    peerDevice = new BleDevice(BleManager.this, device, "unknown", BleDevice.ROLE_CLIENT);
                    BleManager.this.deviceManager.add(peerDevice);
                }
                peerDevice.setServerConnected(true);
                BleManager.this.deviceConnected(peerDevice);
            } else {
                Log.w(BleManager.TAG, "onServerConnected fail " + Utils.toSecureString(device) + ",status=" + status);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onConnectingTimeout(BluetoothDevice device) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onConnectingTimeout aborted");
                return;
            }
            LogBuilders.logAppend(new StringBuilder("connection timeout "), Utils.toSecureString(device), "bleconn");
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
            if (peerDevice == null) {
                return;
            }
            if (peerDevice.isClientConnected() || peerDevice.isServerConnected()) {
                BleManager.this.gattManager.disconnect(peerDevice, 4, false);
                return;
            }
            peerDevice.setError(19);
            BleManager.this.gattManager.disconnectClient(peerDevice.getBluetoothDevice());
            BleManager.this.deviceDisconnected(peerDevice);
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onServerDisconnected(BluetoothDevice device, int status) {
            Log.i(BleManager.TAG, "onServerDisconnected " + Utils.toSecureString(device) + ",status=" + status);
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
            if (peerDevice == null) {
                Log.w(BleManager.TAG, "peer not exist " + Utils.toSecureString(device));
                return;
            }
            peerDevice.setServerConnected(false);
            if (peerDevice.isGattDisconnected()) {
                BleManager.this.deviceDisconnected(peerDevice);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onClientDisconnected(BluetoothGatt gatt, int status) {
            BluetoothDevice dev = gatt.getDevice();
            Log.w(BleManager.TAG, "onClientDisconnected " + Utils.toSecureString(dev) + ",status=" + status);
            // The GATT is closed before the status check so the client handle is released even
            // while uninitializing.
            BleGattManager.closeServerConnection(gatt);
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onClientDisconnected aborted");
                return;
            }
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(gatt.getDevice());
            if (peerDevice == null) {
                Log.w(BleManager.TAG, "peer not exist " + Utils.toSecureString(dev));
                return;
            }
            if (status == GATT_ERRNO_REMOTE) {
                peerDevice.setError(6);
            }
            peerDevice.setClientConnected(false);
            // When the remote is still connected to the local server, that link is dropped too, so
            // a half-open pair does not remain.
            if (peerDevice.isServerConnected()) {
                BleManager.this.gattManager.disconnectClient(peerDevice.getBluetoothDevice());
            }
            if (peerDevice.isGattDisconnected()) {
                BleManager.this.deviceDisconnected(peerDevice);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onServiceAdded(int status, int charType) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(BleManager.TAG, "onServiceAdded fail status=" + status);
            } else if (charType == BleGattServer.SERVICE_TYPE) {
                Log.i(BleManager.TAG, "onServiceAdded");
                BleManager.this.status = STATE_INITIALIZED;
                Log.i(BleManager.TAG, "BleManager.status=STATE_INITIALIZED");
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onServicesDiscovered aborted");
                return;
            }
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(gatt.getDevice());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogBuilders.logAppend(new StringBuilder("onServicesDiscovered "), Utils.toSecureString(gatt.getDevice()), "bleconn");
                if (!BleManager.this.checkDeviceStateOfServiceDiscovered(peerDevice)) {
                    return;
                }
                if (BleManager.this.deviceManager.findSameDevice(peerDevice.getBluetoothDevice(), peerDevice.getPeerDeviceID()) != null) {
                    BleManager.this.abortConnection(peerDevice, 14);
                    return;
                }
                BluetoothGattService mService = gatt.getService(BleGattServer.UUID_BLENET_SERVICE);
                if (mService == null) {
                    BleManager.this.abortConnection(peerDevice, 1);
                    return;
                }
                peerDevice.setService(mService);
                peerDevice.setState(BleDevice.STATE_SERVICE_DISCOVERED);
                BluetoothGattCharacteristic bleNetCharacter = peerDevice.getService().getCharacteristic(BleGattServer.UUID_CHARACTERISTIC_BLENET);
                if (bleNetCharacter == null) {
                    BleManager.this.abortConnection(peerDevice, 13);
                    return;
                }
                // Local notification delivery is enabled here; the remote's CCCD descriptors are
                // written later, after the MTU step.
                gatt.setCharacteristicNotification(bleNetCharacter, true);
                BluetoothGattCharacteristic bleConnCharacter = peerDevice.getService().getCharacteristic(BleGattServer.UUID_CHARACTERISTIC_BLECONN);
                if (bleConnCharacter == null) {
                    // A remote without the BLECONN characteristic stops here, so
                    // setConnectionParameter is never called for it.
                    Log.i(BleManager.TAG, "peer is old version, UUID_CHARACTERISTIC_BLECONN not exist");
                    return;
                }
                gatt.setCharacteristicNotification(bleConnCharacter, true);
                BleManager.this.gattManager.setConnectionParameter(peerDevice, 1);
            } else {
                Log.w(BleManager.TAG, "onServicesDiscovered fail " + Utils.toSecureString(gatt.getDevice()) + ",status=" + status);
                BleManager.this.abortConnection(peerDevice, 3);
            }
        }

        /**
         * Writes the BLENET CCCD only while the flag is false, that is, on the first MTU pass;
         * marking the peer as desktop makes onClientMtuChanged leave the basic-info send to
         * onDescriptorWrite.
         */
        private void writeBleNetCharacter(BluetoothGatt gatt, BleDevice peerDevice) {
            BluetoothGattCharacteristic bleNetCharacter = peerDevice.getService().getCharacteristic(BleGattServer.UUID_CHARACTERISTIC_BLENET);
            if (bleNetCharacter == null) {
                BleManager.this.abortConnection(peerDevice, 13);
                return;
            }
            BluetoothGattDescriptor descriptor = bleNetCharacter.getDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG);
            if (!peerDevice.getIsWriteBleConnCharacter()) {
                Log.i(BleManager.TAG, "mIsWriteBleNetCharacter");
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    peerDevice.setIsDesktop(true);
                }
            }
        }

        /**
         * Writes the BLECONN CCCD only while the flag is true, which is the second pass posted by
         * onDescriptorWrite.
         */
        private void writeBleConnCharacter(BluetoothGatt gatt, BleDevice peerDevice) {
            BluetoothGattCharacteristic bleConnCharacter = peerDevice.getService().getCharacteristic(BleGattServer.UUID_CHARACTERISTIC_BLECONN);
            if (bleConnCharacter == null) {
                Log.i(BleManager.TAG, "peer is old version, UUID_CHARACTERISTIC_BLECONN not exist");
                return;
            }
            if (peerDevice.getIsWriteBleConnCharacter()) {
                Log.i(BleManager.TAG, "isWriteBleConnCharacter");
                BluetoothGattDescriptor descriptor = bleConnCharacter.getDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    peerDevice.setIsDesktop(true);
                }
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onClientMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onClientMtuChanged aborted");
                return;
            }
            BleManager.this.mMtu = mtu;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(BleManager.TAG, "onClientMtuChanged fail " + Utils.toSecureString(gatt.getDevice()) + ",status=" + status + ",mtu=" + mtu);
                return;
            }
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(gatt.getDevice());
            if (peerDevice == null) {
                Log.e(BleManager.TAG, "onClientMtuChanged peer null");
                return;
            }
            Log.i(BleManager.TAG, "onClientMtuChanged " + Utils.toSecureString(peerDevice) + ",mtu=" + mtu);
            if (mtu >= 512) {
                peerDevice.setMtu(512);
            } else {
                peerDevice.setMtu(mtu);
            }
            if (!BleManager.this.checkDeviceStateOfClientMtuChanged(peerDevice)) {
                return;
            }
            peerDevice.setState(BleDevice.STATE_MTU_CHANGED);
            // The duplicate check is repeated because another link to the same peer id may have
            // finished since discovery.
            if (BleManager.this.deviceManager.findSameDevice(peerDevice.getBluetoothDevice(), peerDevice.getPeerDeviceID()) != null) {
                BleManager.this.abortConnection(peerDevice, 14);
                return;
            }
            writeBleNetCharacter(gatt, peerDevice);
            writeBleConnCharacter(gatt, peerDevice);
            // When no descriptor was written (no CCCD found), basic info is sent at once, since no
            // onDescriptorWrite will follow to send it.
            if (!peerDevice.getIsDesktop()) {
                BleManager.this.sendBasicSelfInfo(peerDevice);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onServerMtuChanged(BluetoothDevice device, int mtu) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onServerMtuChanged aborted");
                return;
            }
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
            if (peerDevice == null) {
                Log.e(BleManager.TAG, "onServerMtuChanged peer null");
                return;
            }
            Log.i(BleManager.TAG, "onServerMtuChanged " + Utils.toSecureString(peerDevice) + ",mtu=" + mtu);
            if (mtu >= 512) {
                peerDevice.setMtu(512);
            } else {
                peerDevice.setMtu(mtu);
            }
            if (peerDevice.getState() == BleDevice.STATE_GATT_CONNECTED) {
                peerDevice.setState(BleDevice.STATE_MTU_CHANGED);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onDoConnect(BluetoothDevice device, String peerDeviceId) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onDoConnect aborted");
            } else if (device == null) {
                LogBuilders.logAppend(new StringBuilder("onDoConnect query "), Utils.toSecureStringDeviceID(peerDeviceId), "bleconn");
                BleDevice peerDevice = BleManager.this.deviceManager.findByDeviceId(peerDeviceId);
                if (peerDevice == null || peerDevice.getState() == BleDevice.STATE_GATT_DISCONNECTING) {
                    BleManager.this.gattManager.doneConnect(null, false, 5);
                } else {
                    BleManager.this.gattManager.doneConnect(peerDevice.getBluetoothDevice(), true, 14);
                }
            } else {
                BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
                if (peerDevice == null) {
                    BleManager.this.gattManager.doneConnect(device, false, 12);
                    return;
                }
                BleDevice sameDevice = BleManager.this.deviceManager.findSameDevice(device, peerDeviceId);
                if (sameDevice != null) {
                    LogBuilders.logAppend(new StringBuilder("onDoConnect duplicated "), Utils.toSecureString(device), "bleconn");
                    peerDevice.setError(14);
                    BleManager.this.deviceDisconnected(peerDevice);
                } else if (peerDevice.getState() == BleDevice.STATE_BASIC_INFO_EXCHANGED) {
                    LogBuilders.logAppend(new StringBuilder("onDoConnect already connected "), Utils.toSecureString(device), "bleconn");
                    BleManager.this.gattManager.doneConnect(peerDevice.getBluetoothDevice(), true, 0);
                } else if (peerDevice.getState() == BleDevice.STATE_GATT_DISCONNECTING) {
                    LogBuilders.logAppend(new StringBuilder("onDoConnect disconnecting "), Utils.toSecureString(device), "bleconn");
                    BleManager.this.gattManager.doneConnect(peerDevice.getBluetoothDevice(), false, 21);
                } else {
                    Log.i(BleManager.TAG, "onDoConnect connect " + Utils.toSecureString(device) + " " + peerDeviceId);
                    // No device is passed; BleGattManager connects the entry it queued first.
                    BleManager.this.gattManager.connectServer();
                }
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onDoDisconnect(BleDevice device) {
            BleManager.this.tryDisconnect(device);
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onSendTimeout(BluetoothDevice device) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onSendTimeout aborted");
                return;
            }
            LogBuilders.logAppend(new StringBuilder("onSendTimeout disconnect "), Utils.toSecureString(device), "bleconn");
            BleManager.this.transportManager.abortSend(device, -9);
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onTrafficStateChange(BluetoothDevice dev, int status) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onTrafficStateChange aborted");
                return;
            }
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(dev);
            if (peerDevice == null) {
                return;
            }
            Log.i(BleManager.TAG, "onTrafficStateChange " + Utils.toSecureString(peerDevice) + ",status=" + status);
            if (status == CONN_TRAFFIC_FREE || status == CONN_TRAFFIC_IDLE) {
                BleManager.this.abortConnection(peerDevice, 20);
            } else {
                Log.e(BleManager.TAG, "unknown status");
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onDataReceived(BluetoothDevice device, int charType, byte[] data, int transType) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onDataReceived aborted");
                return;
            }
            Log.i(BleManager.TAG, "onDataReceived charType=" + charType + ",type=" + transType);
            // The transport manager reassembles chunks, and an empty result means no complete
            // packet yet.
            byte[] dataPack = BleManager.this.transportManager.recv(device, data);
            if (dataPack.length == 0) {
                Log.i(BleManager.TAG, "onDataReceived :: data.length == 0");
                return;
            }
            BleDevice peerDevice = BleManager.this.deviceManager.findByDevice(device);
            if (peerDevice == null) {
                Log.i(BleManager.TAG, "data recvd from unknown device");
                return;
            }
            // BLENET data has no DataHeader. Before the handshake it is basic info for
            // BleDataManagerCompat; after it, the data goes to the listener raw as module 100 with
            // sequence 0.
            if (charType == BleGattServer.CHAR_TYPE_BLENET) {
                if (peerDevice.getState() == BleDevice.STATE_BASIC_INFO_EXCHANGED) {
                    BleManager.this.connectionListener.onDataReceived(peerDevice, 100, 0L, dataPack);
                } else {
                    BleManager.this.dataManagerCompat.unwrap(peerDevice, dataPack);
                }
            } else {
                // The length check keeps copyOfRange and the DataHeader parse from reading a
                // packet shorter than its header.
                if (dataPack.length < DataHeader.HEADER_LEN) {
                    Log.w(BleManager.TAG, "onDataReceived :: data shorter than header, len=" + dataPack.length);
                    return;
                }
                byte[] header = Arrays.copyOfRange(dataPack, 0, DataHeader.HEADER_LEN);
                byte[] msg = Arrays.copyOfRange(dataPack, DataHeader.HEADER_LEN, dataPack.length);
                DataHeader dh = new DataHeader(header);
                TextBuilders.logBuilderInt(new StringBuilder("-> [").append(Utils.toSecureString(peerDevice)).append("] type=").append(dh.module).append(",len="), dh.dataLen, "bleconn");
                // Module 11 carries the reference-count JSON from notifyRemoteRefChange and is
                // consumed here rather than passed to the listener.
                if (dh.module == 11) {
                    Log.i(BleManager.TAG, "onDataReceived :: MODULE_CONNECTION");
                    BleManager.this.onRemoteRefChangeNotified(peerDevice, msg);
                    return;
                }
                BleManager.this.connectionListener.onDataReceived(peerDevice, dh.module, dh.seqNum, msg);
            }
            // Incoming data counts as traffic only on links this side opened (ROLE_SERVER peers);
            // outgoing writes restart the timer for every role.
            if (peerDevice.getRole() == BleDevice.ROLE_SERVER) {
                BleManager.this.scheduleTrafficStateChange(device);
            }
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onCharacteristicWrite(BluetoothGatt gatt, int charType, int status) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onCharacteristicWrite aborted");
                return;
            }
            Log.i(BleManager.TAG, "onCharacteristicWrite " + Utils.toSecureString(gatt.getDevice()) + ",status=" + status);
            BleManager.this.transportManager.doneSend();
        }

        @Override // com.hihonor.hwddmp.connection.bluetooth.ble.BleMsgHandler.IBleNetGattCallback
        public void onNotificationSent(BluetoothDevice device, int status) {
            if (BleManager.bleManager.status != STATE_INITIALIZED) {
                Log.w(BleManager.TAG, "BleManager version 12 not ready, onNotificationSent aborted");
                return;
            }
            Log.i(BleManager.TAG, "onNotificationSent " + Utils.toSecureString(device) + ",status=" + status);
            BleManager.this.transportManager.doneSend();
        }
    }

    /**
     * Sends {KEY_METHOD:1, KEY_DELTA, KEY_REF_NUM} as module 11 with no send listener, so a failed
     * send leaves the link up. After onConnected's first incRef this sends delta 1 with count 1.
     */
    private void notifyRemoteRefChange(BleDevice peerDevice, int delta, int remoteRefCount) {
        Log.i(TAG, CommonHelpers.newBuilder("notifyRemoteRefChange: delta=", delta, ", peerRef=", remoteRefCount, ", myRef=").append(peerDevice.getRef()).toString());
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_METHOD, METHOD_NOTIFY_REQUEST);
            object.put(KEY_DELTA, delta);
            object.put(KEY_REF_NUM, remoteRefCount);
            write(peerDevice, 11, peerDevice.getGlobalSeqNum(), 0, object.toString().getBytes(StandardCharsets.UTF_8), null);
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("notifyRemoteRefChange: "), TAG);
        }
    }

    /**
     * Only the delta is applied to the local count; KEY_REF_NUM is just logged. A remote going
     * from 2 to 1 sends delta -1, and this side's count of 2 becomes 1. Messages with any other
     * method are ignored.
     */
    private void onRemoteRefChangeNotified(BleDevice peerDevice, byte[] msg) {
        scheduleTrafficStateChange(peerDevice.getBluetoothDevice());
        try {
            JSONObject object = new JSONObject(new String(msg, StandardCharsets.UTF_8));
            if (object.optInt(KEY_METHOD, 0) == METHOD_NOTIFY_REQUEST) {
                int delta = object.optInt(KEY_DELTA, 0);
                int peerRefNum = object.optInt(KEY_REF_NUM, peerDevice.getRef());
                peerDevice.addAndGetRef(delta);
                Log.i(TAG, "onRemoteRefChangeNotified: delta=" + delta + ", peerRef=" + peerRefNum + ", selfRef=" + peerDevice.getRef());
            }
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("onRemoteRefChangeNotified: "), TAG);
        }
    }

    /**
     * Two opens give a count of 2: the first close drops it to 1 and tells the remote delta -1,
     * and the second close reaches 0 and aborts with reason 0 without a further message. A
     * negative count is only logged.
     */
    private void tryDisconnect(BleDevice peerDevice) {
        if (peerDevice == null) {
            Log.w(TAG, "tryDisconnect null inputs");
            return;
        }
        int remoteRefCount = peerDevice.decRef();
        if (remoteRefCount == 0) {
            abortConnection(peerDevice, 0);
        } else if (remoteRefCount > 0) {
            if (this.connectionListener != null && peerDevice.getBluetoothDevice() != null) {
                notifyRemoteRefChange(peerDevice, -1, remoteRefCount);
            }
        } else {
            CommonHelpers.logError("selfRefCount unavailable : ", remoteRefCount, TAG);
        }
    }

    /**
     * Debounces the idle timer: removing the pending message before posting again means the abort
     * fires only 60 s after the last activity.
     */
    private void scheduleTrafficStateChange(BluetoothDevice dev) {
        this.handler.removeMessage(BleMsgHandler.MSG_BLE_NET_ON_TRAFFIC_STATE_CHANGE, dev);
        this.handler.sendMessageDelayed(BleMsgHandler.MSG_BLE_NET_ON_TRAFFIC_STATE_CHANGE, dev, CONN_TRAFFIC_FREE, -1, null, CONN_TRAFFIC_FREE_TIMEOUT);
    }

    /**
     * A null peer, or a call before init has created gattManager, is only logged. While a connect
     * is pending, its cancel timer is dropped first; the last argument is true only for reason 17,
     * the value uninit uses.
     */
    private void abortConnection(BleDevice peerDevice, int reason) {
        if (peerDevice == null || this.gattManager == null) {
            Log.w(TAG, "abortConnection null input, reason=" + BleGattManager.getReasonString(reason));
            return;
        }
        BluetoothDevice dev = peerDevice.getBluetoothDevice();
        if (this.gattManager.isConnecting(dev)) {
            LogBuilders.logAppend(new StringBuilder("abort connecting device "), Utils.toSecureString(peerDevice), "bleconn");
            this.handler.removeMessage(BleMsgHandler.MSG_BLE_NET_CANCEL_CONNECTION);
        }
        this.gattManager.disconnect(peerDevice, reason, reason == 17);
    }

    /**
     * The local info is built from a throwaway BleDevice with no BluetoothDevice, role 2 when the
     * remote is ROLE_CLIENT and 1 otherwise. It is wrapped as type 1 and sent as module 100 with
     * sendListener, so a failed send aborts with 18.
     */
    private void sendBasicSelfInfo(BleDevice peerDevice) {
        if (peerDevice != null) {
            String devId = CommonUtils.getLocalDeviceId();
            int role = 1;
            if (peerDevice.getRole() == BleDevice.ROLE_CLIENT) {
                role = 2;
            }
            byte[] selfInfo = new BleDevice(this, null, devId, role).getBasicInfoBytes();
            write(peerDevice, 100, peerDevice.getGlobalSeqNum(), 0, this.dataManagerCompat.wrap(peerDevice, 1, selfInfo), this.sendListener);
        }
    }

    /**
     * Only an INIT peer with isGattConnected advances. Service discovery starts only on links this
     * side opened; a remote that connected to the local server runs its own discovery.
     */
    private void deviceConnected(BleDevice peerDevice) {
        if (checkDeviceState(peerDevice, BleDevice.STATE_INIT)) {
            if (peerDevice.isGattConnected()) {
                peerDevice.setState(BleDevice.STATE_GATT_CONNECTED);
                if (peerDevice.getRole() == BleDevice.ROLE_SERVER) {
                    startServiceDiscovery(peerDevice);
                }
            }
        }
    }

    /**
     * A pending connect is resolved first. For a duplicate (error 14) with a live twin, it is
     * reported as a success with the twin's device, so the caller keeps the surviving link.
     */
    private void deviceDisconnected(BleDevice peerDevice) {
        if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, deviceDisconnected aborted");
        } else if (peerDevice == null) {
            Log.w(TAG, "deviceDisconnected input null");
        } else {
            BluetoothDevice bleDevice = peerDevice.getBluetoothDevice();
            LogBuilders.logAppend(new StringBuilder("deviceDisconnected ").append(Utils.toSecureString(peerDevice)).append(",state=").append(BleDevice.getStateString(peerDevice.getState())).append(",reason="), BleGattManager.getReasonString(peerDevice.getError()), "bleconn");
            if (this.gattManager.isConnecting(bleDevice)) {
                BluetoothDevice sameDevice = bleDevice;
                boolean isDuplicated = false;
                BleDevice sameDev = this.deviceManager.findSameDevice(bleDevice, peerDevice.getPeerDeviceID());
                if (peerDevice.getError() == 14 && sameDev != null) {
                    isDuplicated = true;
                    sameDevice = sameDev.getBluetoothDevice();
                }
                this.gattManager.doneConnect(sameDevice, isDuplicated, peerDevice.getError());
            }
            // Timers, pending sends (-10) and the entry are cleared before the listener is told,
            // so no late timer or send acts on a removed device.
            this.handler.removeMessage(BleMsgHandler.MSG_BLE_NET_CANCEL_CONNECTION);
            this.handler.removeMessage(BleMsgHandler.MSG_BLE_NET_ON_TRAFFIC_STATE_CHANGE, bleDevice);
            this.transportManager.abortSend(bleDevice, -10);
            this.deviceManager.remove(bleDevice);
            // Only peers that reached BASIC_INFO_EXCHANGED or were disconnecting produce
            // onConnectionDisabled. The state then becomes -1, so any later check on a held
            // reference fails.
            if (peerDevice.getState() == BleDevice.STATE_BASIC_INFO_EXCHANGED || peerDevice.getState() == BleDevice.STATE_GATT_DISCONNECTING) {
                this.handler.post(() -> notifyDeviceChange(peerDevice, false));
            }
            peerDevice.setState(-1);
        }
    }

    /**
     * Needs GATT_CONNECTED and the gatt stored by onClientConnected; the result comes back as
     * onServicesDiscovered.
     */
    private void startServiceDiscovery(BleDevice peerDevice) {
        if (bleManager.status != STATE_INITIALIZED) {
            Log.w(TAG, "BleManager version 12 not ready, startServiceDiscovery aborted");
        } else if (checkDeviceState(peerDevice, BleDevice.STATE_GATT_CONNECTED)) {
            LogBuilders.logAppend(new StringBuilder("startServiceDiscovery "), Utils.toSecureString(peerDevice), "bleconn");
            this.gattManager.discoverServices(peerDevice.getGatt());
        }
    }

    /**
     * Callers post this to the handler, so the listener runs on the message thread and not inside
     * the synchronized public methods.
     */
    private void notifyDeviceChange(BleDevice peerDevice, boolean connection) {
        if (peerDevice == null) {
            Log.w(TAG, "input device is null");
        } else if (this.connectionListener == null) {
            Log.w(TAG, "bleDeviceListener is null");
        } else if (connection) {
            LogBuilders.logAppend(new StringBuilder("onDeviceConnected "), Utils.toSecureString(peerDevice), "bleconn");
            this.connectionListener.onConnectionEnabled(peerDevice);
        } else {
            LogBuilders.logAppend(new StringBuilder("onDeviceDisconnected "), Utils.toSecureString(peerDevice), "bleconn");
            this.connectionListener.onConnectionDisabled(peerDevice);
        }
    }
}
