/*
 * Runs outgoing BLE GATT connection attempts one at a time and handles teardown and link tuning
 * for connected devices. queueConnect either makes a request the current item (currConnItem) and
 * starts it through scheduleConnect, or appends it to connQueue; a request for a device that is
 * already current or queued only adds its callback to that item. doneConnect ends the current
 * attempt, posts every collected callback through the handler, and promotes the next queued item.
 * connectServer, disconnect and setConnectionParameter act on BluetoothGatt and
 * BluetoothGattServer objects, with delayed handler messages scheduled alongside connect and
 * disconnect.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;

import unnamed.CommonHelpers;
import unnamed.LogUtils;

class BleGattManager {

    /**
     * Reason codes passed to doneConnect, disconnect and BleDevice.setError; getReasonString maps
     * each to its own constant name for logs. The numbering skips 10 and 11, and
     * BLE_CONN_DISCONNECT_BY_USER takes 0.
     */
    static final int BLE_CONN_SERVICE_NOT_FOUND = 1;

    static final int BLE_CONN_REQUEST_MTU_FAIL = 2;

    static final int BLE_CONN_SERVICE_DISCOVER_FAIL = 3;

    static final int BLE_CONN_CONNECT_TIMEOUT = 4;

    static final int BLE_CONN_INCOMPLETE_PEER_INFO = 5;

    static final int BLE_CONN_DISCONNECT_BY_REMOTE = 6;

    static final int BLE_CONN_PEER_ADV_NOT_STOPPED = 7;

    static final int BLE_CONN_CONNECT_ONGOING = 8;

    static final int BLE_CONN_ADD_DEVICE_FAIL = 9;

    static final int BLE_CONN_DEVICE_EXIST = 12;

    static final int BLE_CONN_CHARACTERISTIC_NOT_FOUND = 13;

    static final int BLE_CONN_DUPLICATE_CONNECTION = 14;

    static final int BLE_CONN_GATT_CONNECT_FAIL = 15;

    static final int BLE_CONN_UNCONNECTABLE = 16;

    static final int BLE_CONN_FORCE_DISCONNECT = 17;

    static final int BLE_CONN_SEND_TIMEOUT = 18;

    static final int BLE_CONN_PEER_ADV_STOPPED = 19;

    static final int BLE_CONN_CONNECTION_DILE = 20;

    static final int BLE_CONN_DISCONNECTING = 21;

    static final int BLE_CONN_DISCONNECT_BY_USER = 0;

    /**
     * Presets chosen in setConnectionParameter; they form a separate set of values from the reason
     * codes, so 0 here does not clash with BLE_CONN_DISCONNECT_BY_USER.
     */
    static final int BLE_CONN_PARA_BALANCED = 0;

    static final int BLE_CONN_PARA_FAST = 1;

    static final int BLE_CONN_PARA_LOW_POWER = 2;

    /**
     * Connection interval in Bluetooth LE units of 1.25 ms: 6 gives 7.5 ms, and
     * CONN_CONNECT_INTERVAL 800 gives 1000 ms.
     */
    static final int CONN_CONNECT_INTERVAL_FAST = 6;

    private static final String TAG = "bleconn";

    private Context context;

    /**
     * Requests waiting behind currConnItem, served first in, first out by doneConnect.
     */
    private LinkedList<ConnItem> connQueue = new LinkedList<ConnItem>();

    /**
     * Used for delayed messages and for posting connect callbacks; its gattCallback field is also
     * where scheduleConnect hands off each attempt.
     */
    private BleMsgHandler handler;

    /**
     * Passed to connectGatt, so the results of client connections started by connectServer arrive
     * here.
     */
    private BluetoothGattCallback gattCallback;

    private BluetoothGattServer bluetoothGattServer;

    /**
     * The attempt in progress, or null when idle; queueConnect starts work at once only while this
     * is null.
     */
    private ConnItem currConnItem;

    static final int CONN_CONNECT_INTERVAL = 800;

    /**
     * Supervision timeouts in Bluetooth LE units of 10 ms: 100 gives 1 s and 500 gives 5 s.
     */
    static final int CONN_SUPERV_TIMEOUT_FAST = 100;

    static final int CONN_SUPERV_TIMEOUT = 500;

    /**
     * 23 is the LE default ATT MTU; setConnectionParameter drops back to it from GATT_MTU for the
     * balanced and low-power presets.
     */
    static final int GATT_DEFAULT_MTU = 23;

    static final int GATT_MTU = 512;

    /**
     * Delay for message 20, which connectServer posts with the target device.
     */
    static final int CONN_TIMEOUT_MILLIS = 10000;

    /**
     * Delay for message 11, which disconnectClient posts before cancelling the server-side link.
     */
    static final int DISCONN_CLIENT_TIMEOUT = 30000;

    /**
     * Callbacks collected per ConnItem and posted by doneConnect; queueMs counts from when the
     * request was queued, so it includes time spent waiting behind other devices.
     */
    interface IBleConnectCallbackInner {

        void onConnected(

                BluetoothDevice device,

                long queueMs);

        void onConnectFailed(

                BluetoothDevice device,

                int reason);

    }

    BleGattManager(

            Context context,

            BluetoothGattServer bluetoothGattServer,

            BluetoothGattCallback gattCallback,

            BleMsgHandler bleConnectionManager) {

        Log.v(TAG, "BleConnectionManager init");

        this.handler = bleConnectionManager;

        this.context = context;

        this.gattCallback = gattCallback;

        this.bluetoothGattServer = bluetoothGattServer;

    }

    /**
     * close() releases the BluetoothGatt object, whereas disconnectServer only drops the link and
     * keeps the object; disconnect picks between them with isClose.
     */
    static void closeServerConnection(BluetoothGatt serverGatt) {

        if (serverGatt == null) {

            Log.w(TAG, "closeServerConnection null input");

            return;

        }

        Log.v(TAG, "closeServerConnection " + Utils.toSecureString(serverGatt.getDevice()));

        serverGatt.close();

    }

    /**
     * Any code outside the defined set, such as 10 or 11, yields BLE_CONN_CONNECT_UNKNOWN.
     */
    static String getReasonString(

            int reason) {

        String reasonStr;

        switch (reason) {

            case BLE_CONN_SERVICE_NOT_FOUND:

                reasonStr = "BLE_CONN_SERVICE_NOT_FOUND";

                break;

            case BLE_CONN_REQUEST_MTU_FAIL:

                reasonStr = "BLE_CONN_REQUEST_MTU_FAIL";

                break;

            case BLE_CONN_SERVICE_DISCOVER_FAIL:

                reasonStr = "BLE_CONN_SERVICE_DISCOVER_FAIL";

                break;

            case BLE_CONN_CONNECT_TIMEOUT:

                reasonStr = "BLE_CONN_CONNECT_TIMEOUT";

                break;

            case BLE_CONN_INCOMPLETE_PEER_INFO:

                reasonStr = "BLE_CONN_INCOMPLETE_PEER_INFO";

                break;

            case BLE_CONN_DISCONNECT_BY_REMOTE:

                reasonStr = "BLE_CONN_DISCONNECT_BY_REMOTE";

                break;

            case BLE_CONN_DISCONNECT_BY_USER:

                reasonStr = "BLE_CONN_DISCONNECT_BY_USER";

                break;

            case BLE_CONN_PEER_ADV_NOT_STOPPED:

                reasonStr = "BLE_CONN_PEER_ADV_NOT_STOPPED";

                break;

            case BLE_CONN_CONNECT_ONGOING:

                reasonStr = "BLE_CONN_CONNECT_ONGOING";

                break;

            case BLE_CONN_ADD_DEVICE_FAIL:

                reasonStr = "BLE_CONN_ADD_DEVICE_FAIL";

                break;

            case BLE_CONN_DEVICE_EXIST:

                reasonStr = "BLE_CONN_DEVICE_EXIST";

                break;

            case BLE_CONN_CHARACTERISTIC_NOT_FOUND:

                reasonStr = "BLE_CONN_CHARACTERISTIC_NOT_FOUND";

                break;

            case BLE_CONN_DUPLICATE_CONNECTION:

                reasonStr = "BLE_CONN_DUPLICATE_CONNECTION";

                break;

            case BLE_CONN_GATT_CONNECT_FAIL:

                reasonStr = "BLE_CONN_GATT_CONNECT_FAIL";

                break;

            case BLE_CONN_UNCONNECTABLE:

                reasonStr = "BLE_CONN_UNCONNECTABLE";

                break;

            case BLE_CONN_FORCE_DISCONNECT:

                reasonStr = "BLE_CONN_FORCE_DISCONNECT";

                break;

            case BLE_CONN_SEND_TIMEOUT:

                reasonStr = "BLE_CONN_SEND_TIMEOUT";

                break;

            case BLE_CONN_PEER_ADV_STOPPED:

                reasonStr = "BLE_CONN_PEER_ADV_STOPPED";

                break;

            case BLE_CONN_CONNECTION_DILE:

                reasonStr = "BLE_CONN_CONNECTION_DILE";

                break;

            case BLE_CONN_DISCONNECTING:

                reasonStr = "BLE_CONN_DISCONNECTING";

                break;

            default:

                reasonStr = "BLE_CONN_CONNECT_UNKNOWN";

                break;

        }

        return reasonStr;

    }

    /**
     * One pending connection; connectCallback holds every caller merged for the same device,
     * queueTime is set at creation and startTime when the attempt begins.
     */
    private static class ConnItem {

        BluetoothDevice bluetoothDevice;

        Queue<IBleConnectCallbackInner> connectCallback = new LinkedList<>();

        String shortDeviceId;

        long startTime = 0;

        long queueTime;

        ConnItem(

                BluetoothDevice bluetoothDevice,

                IBleConnectCallbackInner connectCallback,

                String shortDeviceId) {

            this.bluetoothDevice = bluetoothDevice;

            this.connectCallback.offer(connectCallback);

            this.shortDeviceId = shortDeviceId;

            this.queueTime = System.currentTimeMillis();

        }

    }

    /**
     * Called only from the synchronized queueConnect and doneConnect, so it runs under this
     * object's lock; it hands the actual connect to handler.gattCallback.onDoConnect.
     */
    private void scheduleConnect() {

        if (currConnItem == null) {

            Log.i(TAG, "scheduleConnect: currConnItem is null");

            return;

        }

        if (currConnItem.shortDeviceId == null) {

            Log.e(TAG, "scheduleConnect: shortDeviceId is null");

            return;

        }

        if (handler.gattCallback == null) {

            Log.e(TAG, "scheduleConnect: gattCallback is null");

            return;

        }

        LogUtils.logWithTag(new StringBuilder("scheduleConnect ").append(CommonUtils.getShortDeviceId(

                CommonUtils.getLocalDeviceId())).append(" -> "),

                Utils.toSecureStringDeviceID(currConnItem.shortDeviceId),

                TAG);

        // Stamped before the hand-off so the "time used" figure in doneConnect covers the whole
        // attempt.
        currConnItem.startTime = System.currentTimeMillis();

        handler.gattCallback.onDoConnect

                (currConnItem.bluetoothDevice, currConnItem.shortDeviceId);

    }

    /**
     * Connects from the GATT server side with autoConnect false, so the stack makes a direct
     * connection attempt rather than waiting for the device.
     */
    void connectClient(BluetoothDevice bluetoothDevice) {

        if (bluetoothDevice == null) {

            Log.w(TAG, "connectClient device is null");

            return;

        }

        LogUtils.logWithTag(new StringBuilder("connectClient "), Utils.toSecureString(bluetoothDevice), TAG);

        bluetoothGattServer.connect(bluetoothDevice, false);

    }

    /**
     * Starts a GATT client connection for currConnItem; a null device ends the attempt through
     * doneConnect with BLE_CONN_DEVICE_EXIST, which also moves the queue on.
     */
    void connectServer() {

        if (currConnItem == null) {

            Log.i(TAG, "currConnItem is null");

            return;

        }

        if (currConnItem.bluetoothDevice == null) {

            doneConnect(null, false, BLE_CONN_DEVICE_EXIST);

            return;

        }

        Log.i(TAG, "connectServer " + Utils.toSecureString(currConnItem.bluetoothDevice)

                + ",2M=" + BleManager.gattPhy2M);

        // Posted before connectGatt, so the delayed message is already pending by the time any
        // connection callback can arrive.
        handler.sendMessageDelayed(20,

                currConnItem.bluetoothDevice, -1, -1, null, CONN_TIMEOUT_MILLIS);

        currConnItem.startTime = System.currentTimeMillis();

        // Direct LE connection; with gattPhy2M set the mask allows both 1M and 2M PHYs, otherwise
        // only 1M.
        currConnItem.bluetoothDevice.connectGatt(

                context, false, gattCallback, BluetoothDevice.TRANSPORT_LE,

                BleManager.gattPhy2M

                        ? BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK

                        : BluetoothDevice.PHY_LE_1M_MASK

        );

    }

    /**
     * Records the reason and state 7 on the device before any teardown. Role 1 with a server-side
     * link is cancelled through the GATT server; role 2 with a client link is closed or
     * disconnected depending on isClose. A device matching neither case only has its error and
     * state updated.
     */
    synchronized void disconnect(BleDevice device, int reason, boolean isClose) {

        if (device == null) {

            Log.w(TAG, "disconnect input device is null, reason=" + getReasonString(reason));

            return;

        }

        Log.i(TAG, "disconnecting " + Utils.toSecureString(device) +

                ", reason=" + getReasonString(reason));

        device.setError(reason);

        device.setState(7);

        if (device.getRole() == 1 &&

                device.isServerConnected()) {

            disconnectClient(device.getBluetoothDevice());

        }

        if (device.getRole() == 2 &&

                device.isClientConnected()) {

            BluetoothGatt gatt = device.getGatt();

            if (isClose) {

                closeServerConnection(gatt);

            } else {

                disconnectServer(device.getGatt());

            }

        }

    }

    /**
     * Schedules message 11 with the device (30000 ms) and then asks the GATT server to cancel the
     * link.
     */
    void disconnectClient(BluetoothDevice bluetoothDevice) {

        if (bluetoothDevice == null) {

            Log.w(TAG, "disconnectClient null input");

            return;

        }

        Log.v(TAG, "disconnectClient " + Utils.toSecureString(bluetoothDevice));

        handler.sendMessageDelayed(11,

                bluetoothDevice, 0, 0, null, DISCONN_CLIENT_TIMEOUT);

        bluetoothGattServer.cancelConnection(bluetoothDevice);

    }

    /**
     * Only drops the link; the BluetoothGatt object stays open until closeServerConnection closes
     * it.
     */
    void disconnectServer(BluetoothGatt gatt) {

        if (gatt == null) {

            Log.w(TAG, "disconnectServer null input");

            return;

        }

        Log.v(TAG, "disconnectServer " + Utils.toSecureString(gatt.getDevice()));

        gatt.disconnect();

    }

    /**
     * The discovered services arrive later through the GATT callback; the boolean returned by
     * discoverServices is not checked.
     */
    void discoverServices(BluetoothGatt serverGatt) {

        if (serverGatt == null) {

            Log.w(TAG, "input gatt is null");

            return;

        }

        Log.i(TAG, "discoverServices " + Utils.toSecureString(serverGatt.getDevice()));

        serverGatt.discoverServices();

    }

    /**
     * Ends whichever item is current, whatever device is passed, then starts the next queued item
     * or goes idle. Callbacks are posted rather than called, so they run later on the handler's
     * thread and not inside this synchronized block.
     */
    synchronized void doneConnect(BluetoothDevice bluetoothDevice,

                                  boolean connSucc, int failReason) {

        if (currConnItem == null) {

            return;

        }

        if (connSucc) {

            // Example: queued at t=0, started at t=2000, finished at t=2500 gives used=500 ms here
            // and qTime=2500 ms below.
            long used = System.currentTimeMillis() - currConnItem.startTime;

            Log.i(TAG, "connect to " + Utils.toSecureString(bluetoothDevice)

                    + ",time used " + used + "ms");

            long qTime = System.currentTimeMillis() - currConnItem.queueTime;

            for (IBleConnectCallbackInner callback : currConnItem.connectCallback) {

                handler.post(() -> callback.onConnected(bluetoothDevice, qTime));

            }

        } else {

            Log.e(TAG, "connect fail reason: " + getReasonString(failReason) +

                    "," + Utils.toSecureString(bluetoothDevice));

            for (IBleConnectCallbackInner callback : currConnItem.connectCallback) {

                handler.post(() -> callback.onConnectFailed(bluetoothDevice, failReason));

            }

        }

        // Promote the next queued request and start it right away; otherwise clear the slot so the
        // next queueConnect starts immediately.
        if (connQueue.peek() != null) {

            Log.i(TAG, "conn next");

            currConnItem = connQueue.poll();

            scheduleConnect();

        } else {

            Log.i(TAG, "connqueue empty");

            currConnItem = null;

        }

    }

    /**
     * Checks only the current attempt; a device that is still waiting in connQueue returns false.
     */
    synchronized boolean isConnecting(BluetoothDevice device) {

        if (currConnItem != null &&

                currConnItem.bluetoothDevice != null &&

                currConnItem.bluetoothDevice.equals(device)) {

            return true;

        }

        return false;

    }

    /**
     * Example: A is connecting and the queue is [B]; a request for A or B adds its callback to
     * that item, while a request for C gives [B, C]. A null device never merges and is always
     * appended.
     */
    synchronized void queueConnect(BluetoothDevice bluetoothDevice,

                                   IBleConnectCallbackInner connectCallback,

                                   String shortDeviceId) {

        ConnItem connItem = new ConnItem(bluetoothDevice, connectCallback, shortDeviceId);

        if (currConnItem == null) {

            currConnItem = connItem;

            scheduleConnect();

            return;

        }

        if (bluetoothDevice != null) {

            if (bluetoothDevice.equals(currConnItem.bluetoothDevice)) {

                Log.i(TAG, "merge item to currConnItem");

                currConnItem.connectCallback.offer(connectCallback);

                return;

            }

            for (ConnItem item : connQueue) {

                if (bluetoothDevice.equals(item.bluetoothDevice)) {

                    Log.i(TAG, "merge item to conn queue");

                    item.connectCallback.offer(connectCallback);

                    return;

                }

            }

        }

        Log.i(TAG, "queueConnect " + Utils.toSecureString(bluetoothDevice));

        connQueue.offer(connItem);

    }

    /**
     * Looks up BluetoothGatt's requestLeConnectionUpdate taking six ints by reflection, since it
     * is not part of the public API. Returns false if the method is missing or the call throws;
     * true means only that the call was made, and the boolean the method returns is ignored.
     */
    boolean requestLeConnectionUpdate(BluetoothGatt gatt,

                                      int minInterval,

                                      int maxInterval,

                                      int latency,

                                      int timeout,

                                      int minCeLength,

                                      int maxCeLength) {

        Method method;

        try {

            method = BluetoothGatt.class.getMethod("requestLeConnectionUpdate", int.class, int.class,

                    int.class, int.class, int.class, int.class);

        } catch (NoSuchMethodException e) {

            Log.e(TAG, "cannot find requestLeConnectionUpdate");

            return false;

        }

        try {

            method.invoke(gatt, minInterval, maxInterval, latency, timeout, minCeLength, maxCeLength);

        } catch (IllegalAccessException | InvocationTargetException e) {

            Log.e(TAG, "cannot invoke requestLeConnectionUpdate");

            return false;

        }

        return true;

    }

    /**
     * Does nothing when the device has no BluetoothGatt. Connection event lengths and latency are
     * passed as 0 in both interval requests.
     */
    void setConnectionParameter(BleDevice bleDevice, int para) {

        BluetoothGatt gatt = bleDevice.getGatt();

        if (gatt == null) {

            return;

        }

        Log.i(TAG, "setConnectionParameter " + Utils.toSecureString(bleDevice) + " " + para);

        switch (para) {

            case BLE_CONN_PARA_BALANCED:

                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

                // The MTU is lowered only when it is exactly GATT_MTU, so an MTU already
                // negotiated at another value is left as it is.
                if (bleDevice.getMtu() == GATT_MTU) {

                    gatt.requestMtu(GATT_DEFAULT_MTU);

                }

                break;

            case BLE_CONN_PARA_LOW_POWER:

                requestLeConnectionUpdate(gatt,

                        CONN_CONNECT_INTERVAL, CONN_CONNECT_INTERVAL, 0,

                        CONN_SUPERV_TIMEOUT, 0, 0);

                if (bleDevice.getMtu() == GATT_MTU) {

                    gatt.requestMtu(GATT_DEFAULT_MTU);

                }

                break;

            case BLE_CONN_PARA_FAST:

                requestLeConnectionUpdate(gatt,

                        CONN_CONNECT_INTERVAL_FAST, CONN_CONNECT_INTERVAL_FAST, 0,

                        CONN_SUPERV_TIMEOUT_FAST, 0, 0);

                // Unlike the other presets, fast always requests the 512-byte MTU, whatever the
                // current value.
                gatt.requestMtu(GATT_MTU);

                break;

            default:

                CommonHelpers.logError("unknown conn parameter ", para, TAG);

                break;

        }

    }

}
