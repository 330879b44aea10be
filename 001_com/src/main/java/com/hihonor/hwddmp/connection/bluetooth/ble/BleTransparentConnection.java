/*
 * Maintains one Bluetooth LE GATT client link to the peer whose MAC is held in ConnectionInfo: it
 * bonds first when asked, then connects, discovers services, requests an MTU and subscribes to the
 * characteristics listed in ConnectionInfo before it reports the link as enabled. Setup is a chain
 * of asynchronous steps: pair() or a bond broadcast leads to connect(), the GATT connection
 * callback posts discovery to the handler thread, discovery requests the MTU, and the MTU callback
 * starts a thread that writes one descriptor at a time. A delayed CONNECT_TIMEOUT message bounds
 * the whole setup and is removed when the last subscription succeeds or a subscription fails.
 * Outgoing data goes through send(MLCharacteristic, byte[]), which reads, subscribes or writes in
 * MTU-sized chunks under mGattHandleLock, waiting on condition variables that the GATT callbacks
 * open. Incoming notifications and reads are posted to the handler thread and handed to a data
 * listener that implements IConnectonListenerExBle.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionExBle;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.IConnectonListenerExBle;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.bluetooth.BluetoothUtils;
import com.hihonor.hwddmp.connection.bluetooth.magiclink.LinkLayerProtoImpl;
import com.hihonor.hwddmp.connection.bluetooth.mbb.IDeviceService;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbCommand;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SafetyUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BleTransparentConnection implements IDeviceService, IConnectionExBle {
    private static final String TAG = "BleTransparentConnection";
    /**
     * Values held in connectionStatus: DISCONNECT before any link, CONNECTING once GATT reports
     * connected, CONNECTED once the last listed characteristic is subscribed, and CONNECTED_ERROR
     * after the setup timeout has fired.
     */
    private static final int DISCONNECT = 0;
    private static final int CONNECTED_ERROR = 3;
    /**
     * Setup limits used by connect(). The longer one applies when the device is not yet bonded at
     * the time of the call, because bonding may still run during the connection.
     */
    private static final int BOND_TIMEOUT_MS = 15000;
    private static final int CONNECT_TIMEOUT_MS = 8000;
    /**
     * Limit on reconnects after an established link drops with status 133. retryCount is reset on
     * every successful GATT connection, so it counts only consecutive failures.
     */
    private static int GATT_CONNECT_RETRY_MAX_COUNT = 3;
    /**
     * What codes for MessageHandler. CONNECT_TIMEOUT (8) is in the same numbering, so its value
     * must stay distinct from these.
     */
    private static final int MSG_PAIR = 1;
    private static final int MSG_CONNECT = 2;
    private static final int MSG_SEND = 3;
    private static final int MSG_RECEIVE = 4;
    private static final int MSG_DISCOVER_SERVICE = 5;
    private static final int MLC_MSG_RECEIVE = 6;
    private static final int MLC_TRANSPARENT_MSG_RECEIVE = 7;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CONNECT_TIMEOUT = 8;
    public static final int CONNECT_TYPE_BIND = 1;
    public static final int CONNECT_TYPE_CONNECT = 2;
    /**
     * Changed only by addRefCount and decRefCount. decRefCount keeps it from going below zero.
     */
    private int refCount;
    /**
     * Decides whether a later drop of an established link is reported as onConnectionDisabled
     * (true) or as onOpenFailed (false). disconnect() clears it.
     */
    private boolean mHandshakeOkState = false;
    /**
     * Chunk size for writes in send(). The constructor sets it to 244 and updateLinkParam replaces
     * it under mGattHandleLock. onMtuChanged does not copy the negotiated value into it.
     */
    private int mMtu = 0;
    /**
     * Pause in milliseconds after each successful chunked send, taken while the lock is still
     * held.
     */
    private int mInterval = 10;
    private int mProtoVer = 0;
    private int mFrameSize = 0;
    /**
     * Used only by the encrypting path of postBytes. It is advanced before each use unless it is
     * zero.
     */
    private long mEncryptCounter = 0;
    private boolean nEncryptEnable = false;
    private LinkLayerProtoImpl mLinkProto = null;
    private List<MLCharacteristic> mMLCharacteristicList = null;
    /**
     * Maps each subscribed GATT characteristic object to its MLCharacteristic.
     * onCharacteristicChanged finds entries by object identity, not by UUID.
     */
    private ConcurrentHashMap<BluetoothGattCharacteristic, MLCharacteristic> mNotifyMap = new ConcurrentHashMap<>();
    private ConnectionInfo mConnInfo = null;
    private IConnectionListener mDataListener = null;
    private IConnectionClientListener mConnListener = null;
    private String mPin = "";
    private int mConnectType = -1;
    private String mUdid = "";
    private int retryCount = 0;
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Closed before each write or subscription descriptor write on the send path. It is opened by
     * onCharacteristicWrite, or by onDescriptorWrite once the link is CONNECTED. Each wait is
     * bounded by TIMEOUT_MS.
     */
    private ConditionVariable sendDataCV = new ConditionVariable(false);
    private final int TIMEOUT_MS = 2000;
    private ConditionVariable bondStateDataCV = new ConditionVariable(false);
    /**
     * Used only during setup: setCharacteristicMessage waits on it, and onDescriptorWrite opens it
     * while the link is not yet CONNECTED.
     */
    private ConditionVariable setNotificationCV = new ConditionVariable(false);
    private final int SET_NOTIFICATION_TIMEOUT_MS = 3000;
    /**
     * The current GATT handle. Null means no link exists, and connect() will create one. The
     * connection callback, the subscription thread, send and disconnect touch it under
     * mGattHandleLock.
     */
    private BluetoothGatt mBleGatt = null;
    public final Object mGattHandleLock = new Object();
    private Context mContext;
    /**
     * Characteristic of the read in flight. send sets it for type 0 and onCharacteristicRead
     * clears it on a match. A second read started before the callback replaces it.
     */
    private MLCharacteristic mMLReadCharacteristic = null;
    /**
     * Atomic because the GATT callback thread, the handler thread, the subscription thread and
     * senders all read or set it. It starts at DISCONNECT.
     */
    private AtomicInteger connectionStatus = new AtomicInteger(0);
    /**
     * Cancelled in disconnect(). Cancelling a Timer ends its background thread.
     */
    private Timer mBondTimer = new Timer();

    /**
     * Sets fixed link defaults (MTU and frame size 244, protocol 2, no send interval, encryption
     * off) until updateLinkParam replaces them, and sizes the link-layer parser to that frame
     * size. Nothing connects until pair() or connect() is called.
     */
    public BleTransparentConnection(Context context, ConnectionInfo connectionInfo, IConnectionClientListener iConnectionClientListener, IConnectionListener iDataListener) {
        mContext = context;
        mConnInfo = connectionInfo;
        mConnListener = iConnectionClientListener;
        mDataListener = iDataListener;
        mMtu = 244;
        mInterval = 0;
        mProtoVer = 2;
        mFrameSize = 244;
        mMLCharacteristicList = connectionInfo.getMLCharacteristicList();
        nEncryptEnable = false;
        mLinkProto = new LinkLayerProtoImpl();
        mLinkProto.init(mFrameSize);

        // The handler thread named TAG serialises pairing, service discovery, timeouts and
        // received data. It is quit in disconnect().
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new MessageHandler(mHandlerThread.getLooper());
    }


    /**
     * Runs on mHandlerThread, so pairing, discovery, the setup timeout and delivery of received
     * data are handled one at a time, in the order they were posted.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage received msg: " + msg.what);
            switch (msg.what) {
                case MSG_PAIR:
                    do_pair();
                    break;
                case MSG_CONNECT:
                    connect();
                    break;
                case MSG_RECEIVE:
                    // Raw link-layer bytes: parseResponsePacket may turn one arrival into several
                    // packets or none. Each packet is delivered separately with a null
                    // characteristic.
                    byte[] p = (byte[]) (msg.obj);
                    if (p == null) return;
                    LogUtil.d(TAG, "Device-->Link: " + HexUtils.byteToHex(p));
                    ArrayList<byte[]> dlist = mLinkProto.parseResponsePacket(p);
                    if (dlist == null) {
                        LogUtil.e(TAG, "onDataReceived: parseResponsePacket return null");
                        return;
                    }
                    // Only listeners that implement IConnectonListenerExBle receive data. For any
                    // other listener the packets are dropped after a log line.
                    if (IConnectonListenerExBle.class.isAssignableFrom(mDataListener.getClass())) {
                        IConnectonListenerExBle mConnExBle = (IConnectonListenerExBle) mDataListener;
                        for (int i = 0; i < dlist.size(); i++) {
                            mConnExBle.onDataReceived(BleTransparentConnection.this, 0, 0, null, dlist.get(i));
                        }
                    } else {
                        LogUtil.e(TAG, "onDataReceived: not support");
                        return;
                    }
                    break;
                case MLC_MSG_RECEIVE:
                    // Same parsing as MSG_RECEIVE, but each packet is tagged with the
                    // characteristic it came from.
                    ReceivedData rdata = (ReceivedData) (msg.obj);
                    byte[] mlcData = rdata.mData;
                    MLCharacteristic mlc = rdata.mMLCharacteristic;
                    if (mlcData == null || mlc == null) {
                        return;
                    }
                    LogUtil.d(TAG, "ExBle Device-->Link: " + HexUtils.byteToHex(mlcData));
                    ArrayList<byte[]> mlcPackets = mLinkProto.parseResponsePacket(mlcData);
                    if (mlcPackets == null) {
                        LogUtil.e(TAG, "onDataReceived: parseResponsePacket return null");
                        return;
                    }
                    if (IConnectonListenerExBle.class.isAssignableFrom(mDataListener.getClass())) {
                        IConnectonListenerExBle mConnExBle = (IConnectonListenerExBle) mDataListener;
                        for (int i = 0; i < mlcPackets.size(); i++) {
                            mConnExBle.onDataReceived(BleTransparentConnection.this, 0, 0, mlc, mlcPackets.get(i));
                        }
                    } else {
                        LogUtil.e(TAG, "not support");
                        return;
                    }
                    break;
                case MLC_TRANSPARENT_MSG_RECEIVE:
                    // Transparent data is delivered as received from a read or notification,
                    // unparsed and in a single callback.
                    ReceivedData amlp = (ReceivedData) (msg.obj);
                    byte[] transparentData = amlp.mData;
                    MLCharacteristic transparentMlc = amlp.mMLCharacteristic;
                    if (transparentData == null || transparentMlc == null) {
                        return;
                    }
                    LogUtil.d(TAG, "ExBle Device-->Link: " + HexUtils.byteToHex(transparentData));
                    if (IConnectonListenerExBle.class.isAssignableFrom(mDataListener.getClass())) {
                        IConnectonListenerExBle mConnExBle = (IConnectonListenerExBle) mDataListener;
                        mConnExBle.onDataReceived(BleTransparentConnection.this, 0, 0, transparentMlc, transparentData);
                    } else {
                        LogUtil.e(TAG, "not support");
                        return;
                    }
                    break;
                case MSG_DISCOVER_SERVICE:
                    // The handle can already be gone by the time this runs, for example after the
                    // setup timeout or a failed subscription closed it.
                    if (mBleGatt == null) {
                        LogUtil.e(TAG, "handleMessage: MSG_DISCOVER_SERVICE gatt is null");
                        mConnListener.onOpenFailed(mConnInfo, 403308);
                        return;
                    }
                    // The result arrives in onServicesDiscovered. A false return here is only
                    // logged.
                    boolean flag = mBleGatt.discoverServices();
                    LogUtil.d(TAG, "discoverServices: flag is " + flag);
                    break;
                case CONNECT_TIMEOUT:
                    // Reached only if setup did not finish in time, since success, failure and
                    // disconnect remove this message. It runs under the lock so it cannot
                    // interleave with the connection callback or the subscription thread.
                    synchronized (mGattHandleLock) {
                        close();
                        // A bond still in progress is cancelled so the device does not stay
                        // half-paired after the failure.
                        if (getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                            BluetoothUtils.cancelBondProcess(getDevice());
                        }
                        mConnListener.onOpenFailed(mConnInfo, 403325);
                        // CONNECTED_ERROR makes later connection callbacks only close the handle
                        // instead of reconnecting.
                        connectionStatus.set(CONNECTED_ERROR);
                        LogUtil.e(TAG, "connect timeout");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * GATT callbacks arrive on a Bluetooth binder thread, not on the handler thread. Most of them
     * forward work to the handler or open a condition variable that a blocked sender or the
     * subscription thread waits on.
     */
    private final BluetoothGattCallback mGattCallbackReceiver = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.i(TAG, "onConnectionStateChange: status: " + status + " newState: " + newState);
            // Adopts the callback's handle when the field was cleared, so the cleanup below still
            // has a handle to close.
            if (null == mBleGatt) {
                LogUtil.e(TAG, "mBluetoothGatt is null");
                mBleGatt = gatt;
            }
            synchronized (mGattHandleLock) {
                // Before any link was established (status still DISCONNECT), any failure or
                // non-connected state closes the handle, waits 3 s on this callback thread while
                // holding the lock, and connects again. This repeats until a connection succeeds
                // or CONNECT_TIMEOUT moves the status to CONNECTED_ERROR.
                if (((status != BluetoothGatt.GATT_SUCCESS) || (newState != BluetoothProfile.STATE_CONNECTED)) && DISCONNECT == connectionStatus.get()) {
                    if (mBleGatt != null) {
                        LogUtil.d(TAG, "disconnect device to reconnect");
                        refreshDeviceCache();
                        mBleGatt.close();
                    }
                    mBleGatt = null;
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "sleep failed");
                    }
                    connect();
                    LogUtil.i(TAG, "reconnect");
                    return;
                }
                // After the setup timeout, each further state change only drops the handle. The
                // timeout handler has already reported the failure, so nothing is reported or
                // retried here.
                if (connectionStatus.get() == CONNECTED_ERROR) {
                    if (mBleGatt != null) {
                        refreshDeviceCache();
                        LogUtil.d(TAG, "disconnect device to reconnect");
                        mBleGatt.close();
                    }
                    LogUtil.e(TAG, "CONNECTED_ERROR");
                    return;
                }
            }
            // A GATT connection alone counts only as CONNECTING. CONNECTED is set in
            // onDescriptorWrite once the subscriptions are done.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionStatus.set(CONNECTING);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop during setup closes the handle and reconnects at once, without counting
                // against retryCount. The pending CONNECT_TIMEOUT messages still bound these
                // attempts.
                if (CONNECTING == connectionStatus.get()) {
                    synchronized (mGattHandleLock) {
                        if (null != mBleGatt) {
                            LogUtil.d(TAG, "disconnect device.");
                            refreshDeviceCache();
                            mBleGatt.disconnect();
                            mBleGatt.close();
                        }
                        mBleGatt = null;
                        connect();
                    }
                    return;
                }
            } else {
                LogUtil.e(TAG, "unknown status");
            }
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                LogUtil.d(TAG, "connected to GATT server.");
                retryCount = 0;
                // Discovery is posted to the handler thread rather than started inside this
                // callback.
                mHandler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, 0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.d(TAG, "disconnected from GATT server.");
                // A disconnect reaches here only from an established link (status CONNECTED),
                // because the DISCONNECT, CONNECTED_ERROR and CONNECTING cases returned above. For
                // example, with status 133 and retryCount at 0, 1 and 2 it reconnects; the fourth
                // consecutive drop is reported.
                close();
                if (status == 133 && retryCount < GATT_CONNECT_RETRY_MAX_COUNT) {
                    connect();
                    retryCount++;
                } else if (mHandshakeOkState) {
                    mDataListener.onConnectionDisabled(BleTransparentConnection.this);
                } else {
                    mConnListener.onOpenFailed(mConnInfo, 403307);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.i(TAG, "onCharacteristicRead");
            // A failed read is only logged, and the pending read characteristic stays set.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.e(TAG, "onCharacteristicRead: status not success");
                return;
            }
            // Only the read started by send for a type-0 characteristic is delivered, matched by
            // characteristic UUID ignoring case. A fresh MLCharacteristic copy is posted so the
            // pending field can be cleared right away.
            if (mMLReadCharacteristic != null && mMLReadCharacteristic.getCUUID().toLowerCase().equals(characteristic.getUuid().toString().toLowerCase())) {
                LogUtil.i(TAG, "onCharacteristicRead: Transparent");
                byte[] p = characteristic.getValue();
                MLCharacteristic mc = new MLCharacteristic(mMLReadCharacteristic.getSUUID(), mMLReadCharacteristic.getCUUID(), mMLReadCharacteristic.getType());
                ReceivedData rd = new ReceivedData(mc, p);
                Message msg = mHandler.obtainMessage(MLC_TRANSPARENT_MSG_RECEIVE, rd);
                mHandler.sendMessage(msg);
                mMLReadCharacteristic = null;
            } else {
                LogUtil.d(TAG, "onCharacteristicRead: characteristic err, "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(characteristic.getUuid().toString()));
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is only logged. sendDataCV is opened either way, so a waiting sender
            // treats the write as complete whatever its status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "Link-->Device success: " + HexUtils.byteToHex(characteristic.getValue()));
            } else {
                LogUtil.d(TAG, "Link-->Device error status: " + status);
            }
            sendDataCV.open();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtil.i(TAG, "onCharacteristicChanged invoked");

            // Notifications that arrive before setup reaches CONNECTED are dropped.
            if (connectionStatus.get() != CONNECTED) {
                LogUtil.i(TAG, "onCharacteristicChanged not connect");
                return;
            }
            byte[] p = characteristic.getValue();
            // Matches by object identity against the recorded characteristics. The value is
            // forwarded unparsed, on the transparent receive path.
            for(BluetoothGattCharacteristic notifyCharacteristic: mNotifyMap.keySet()) {
                if (notifyCharacteristic != null && notifyCharacteristic == characteristic) {
                    ReceivedData receivedData = new ReceivedData(mNotifyMap.get(notifyCharacteristic), p);
                    Message m = mHandler.obtainMessage(MLC_TRANSPARENT_MSG_RECEIVE, receivedData);
                    mHandler.sendMessage(m);
                    break;
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtil.i(TAG, "onDescriptorWrite with status: " + status);
            // Once CONNECTED, a descriptor write comes from sendNotifyData, which waits on
            // sendDataCV. Its status is not checked in this branch.
            if (connectionStatus.get() == CONNECTED) {
                LogUtil.i(TAG, "connectionStatus is connected.");
                sendDataCV.open();
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "Notification set success.");
                // During setup, the link becomes CONNECTED when the write for the last list entry
                // succeeds, compared by characteristic UUID ignoring case. If that entry has a
                // type other than 3 or 4 it is never subscribed, and CONNECT_TIMEOUT ends the
                // setup instead.
                String cuuid = mMLCharacteristicList.get(mMLCharacteristicList.size() - 1).getCUUID();
                LogUtil.i(TAG, "onDescriptorWrite invoked: " + DeviceInfoUtils.toBehindHalfStrForPrint(cuuid) + " D: " +
                        DeviceInfoUtils.toBehindHalfStrForPrint(descriptor.getCharacteristic().getUuid().toString()));
                if (cuuid.equalsIgnoreCase(descriptor.getCharacteristic().getUuid().toString())) {
                    connectionStatus.set(CONNECTED);
                    reportConnectionEnabled();
                }
                // Releases the subscription thread so it can move on to the next entry.
                setNotificationCV.open();
            } else {
                // failSubscription closes the handle, so the subscription loop stops at its next
                // null check of mBleGatt.
                failSubscription();
                setNotificationCV.open();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtil.i(TAG, "onReadRemoteRssi rssi: " + rssi + " status: " + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onServicesDiscovered status: " + status);
            // A failed discovery is reported, but the pending CONNECT_TIMEOUT is left in place.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "onServicesDiscovered status: " + status + " is not success");
                mConnListener.onOpenFailed(mConnInfo, 403310);
                return;
            }
            try{
                Thread.sleep(500);
            }catch (Exception e){
                LogUtil.e(TAG, "sleep failed");
            }
            // Subscriptions start only from onMtuChanged, so an MTU exchange that never completes
            // leaves CONNECT_TIMEOUT to end the setup.
            boolean isRequested = gatt.requestMtu(256);
            LogUtil.i(TAG, "request mtu: " + isRequested);
            if (!isRequested){
                mConnListener.onOpenFailed(mConnInfo, 403322);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogUtil.i(TAG, "onMtuChanged mtu: " + mtu + ", status: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS){
                LogUtil.d(TAG, "onServicesDiscovered status: " + status + " is not success");
                mConnListener.onOpenFailed(mConnInfo, 403310);
                return;
            }
            // Services are read from mBleGatt rather than the callback's gatt. An empty list
            // returns without a report, and the setup timeout reports it later.
            List<BluetoothGattService> discoverServices = mBleGatt.getServices();
            if (discoverServices == null || discoverServices.size() == 0) {
                LogUtil.i(TAG, "serviceList is null");
                return;
            }
            for (BluetoothGattService service : discoverServices) {
                LogUtil.i(TAG, "service: " + DeviceInfoUtils.toBehindHalfStrForPrint(service.getUuid().toString()));
                List<BluetoothGattCharacteristic> list = service.getCharacteristics();
                for (int i = 0; i < list.size(); i++) {
                    LogUtil.i(TAG, "characteristic: " + DeviceInfoUtils.toBehindHalfStrForPrint(list.get(i).getUuid().toString()));
                }
            }
            // With no configured characteristics nothing is subscribed, and setup can only end by
            // timeout.
            if (mMLCharacteristicList == null) {
                LogUtil.i(TAG, "mMLCharacteristicList null");
                return;
            }

            // Subscribing blocks on each descriptor write, so it runs off the callback thread
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Entries are handled in list order, one descriptor write at a time, because
                    // setCharacteristicMessage waits for onDescriptorWrite before it returns. The
                    // lock is held across that wait and released between entries.
                    for (MLCharacteristic mlc : mMLCharacteristicList) {
                        String serviceUuid = mlc.getSUUID();
                        String charUuid = mlc.getCUUID();
                        // Entries lacking a service or characteristic UUID are skipped without a
                        // report.
                        if (serviceUuid == null || serviceUuid.isEmpty() || charUuid == null || charUuid.isEmpty()) {
                            continue;
                        }
                        LogUtil.i(TAG, "select service: " + serviceUuid);
                        synchronized (mGattHandleLock) {
                            // The handle may have been closed by an earlier failed or timed-out
                            // subscription, or by CONNECT_TIMEOUT. The loop then stops quietly,
                            // since the failure was reported elsewhere.
                            if (mBleGatt == null) {
                                LogUtil.e(TAG, "mBleGatt null");
                                return;
                            }
                            BluetoothGattService service = mBleGatt.getService(UUID.fromString(serviceUuid));
                            if (service == null) {
                                LogUtil.e(TAG, "serviceEx null");
                                mConnListener.onOpenFailed(mConnInfo, 403324);
                                return;
                            }
                            LogUtil.i(TAG, "BLE GATT Service find success. C: " + DeviceInfoUtils.toBehindHalfStrForPrint(charUuid));
                            BluetoothGattCharacteristic point = service.getCharacteristic(UUID.fromString(charUuid));
                            if (point == null) {
                                LogUtil.e(TAG, "point null");
                                mConnListener.onOpenFailed(mConnInfo, 403321);
                                return;
                            }
                            if (mNotifyMap == null) {
                                LogUtil.e(TAG, "mNotifyMap null");
                                mConnListener.onOpenFailed(mConnInfo, 403323);
                                return;
                            }
                            LogUtil.i(TAG, "type: " + mlc.getType());
                            // Type 3 enables notification and type 4 enables indication. Entries
                            // of any other type are neither subscribed nor recorded in mNotifyMap.
                            if (mlc.getType() == 3) {
                                setCharacteristicMessage(point, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if (mlc.getType() == 4) {
                                setCharacteristicMessage(point, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            } else {
                                continue;
                            }
                            // Recorded only after the descriptor write has returned. Notifications
                            // are dropped until CONNECTED in any case.
                            mNotifyMap.put(point, mlc);
                        }
                    }
                }
            };
            thread.start();
        }
    };


    /**
     * Carries a characteristic together with its payload through the handler for the MLC receive
     * messages.
     */
    private class ReceivedData {
        public MLCharacteristic mMLCharacteristic;
        public byte[] mData;

        ReceivedData(MLCharacteristic mlc, byte[] data) {
            mMLCharacteristic = mlc;
            mData = data;
        }
    }

    /**
     * Registered by do_pair only while a bond is pending. Only bond-state changes for the peer
     * act; the discovery actions are ignored.
     */
    private BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            LogUtil.d(TAG, "onReceive: " + device.getName() + " intent " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Broadcasts for other devices are ignored, comparing MAC addresses without regard
                // to case.
                if (!device.getAddress().equalsIgnoreCase(mConnInfo.getPeerMac())) {
                    return;
                }
                if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                    LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_BONDED");
                    // Starts the connection from the receiver's thread, not the handler thread.
                    // Bonding is finished, so the receiver is no longer needed.
                    connect();
                    mContext.unregisterReceiver(mDeviceStateReceiver);
                } else if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
                    LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_BONDING");
                } else if (BluetoothDevice.BOND_NONE == device.getBondState()) {
                    LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_NONE");
                    // A bond that ends in BOND_NONE fails the open without a connection attempt.
                    mContext.unregisterReceiver(mDeviceStateReceiver);
                    mConnListener.onOpenFailed(mConnInfo, 403113);
                }
            }
        }
    };

    /**
     * Polls the bond state of one device. When the device is bonded, it opens the given condition
     * variable and cancels its own schedule so it stops repeating.
     */
    private class BondTimerTask extends TimerTask {
        private BluetoothDevice mDevice;
        private ConditionVariable mBondStateCV;

        public BondTimerTask(BluetoothDevice dev, ConditionVariable cv) {
            mDevice = dev;
            mBondStateCV = cv;
        }

        @Override
        public void run() {
            if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                mBondStateCV.open();
                this.cancel();
            }
        }
    }

    /**
     * Called from send with mGattHandleLock held and mBleGatt non-null. It returns 0 and records
     * the characteristic only if the descriptor write was accepted and confirmed within
     * TIMEOUT_MS; otherwise it returns -1. The notification value is written whatever the
     * characteristic's type.
     */
    private int sendNotifyData(BluetoothGattCharacteristic reportCharacteristic, MLCharacteristic mlc) {
        boolean success = false;
        mBleGatt.setCharacteristicNotification(reportCharacteristic, true);
        // The standard Client Characteristic Configuration Descriptor. Writing it tells the peer
        // to start sending updates.
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = reportCharacteristic.getDescriptor(uuid);
        if (descriptor != null) {
            LogUtil.d(TAG, "send NotifyData, start to set Notification.");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Closed before the write so that an opening left over from an earlier write is not
            // taken as this write's confirmation. onDescriptorWrite opens it only in CONNECTED
            // state, so outside that state this returns -1 after the wait.
            sendDataCV.close();
            success = mBleGatt.writeDescriptor(descriptor);
            if(success && sendDataCV.block(TIMEOUT_MS)){
                mNotifyMap.put(reportCharacteristic, mlc);
                return 0;
            }
        }
        return -1;
    }

    /**
     * Failures are reported through onOpenFailed but the method returns normally. A refused or
     * failed descriptor write also releases the handle, which ends the subscription loop.
     */
    private void setCharacteristicMessage(BluetoothGattCharacteristic reportCharacteristic, byte[] valueBuf) {
        // Runs on the subscription thread with mGattHandleLock held. It returns once the
        // descriptor write is confirmed or refused, or once SET_NOTIFICATION_TIMEOUT_MS has
        // passed.
        LogUtil.d(TAG, "enter setCharacteristicMessage ex.");
        boolean writeDescriptorResult = false;
        if (reportCharacteristic == null) {
            mConnListener.onOpenFailed(mConnInfo, 403309);
            return;
        }
        if ((reportCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBleGatt.setCharacteristicNotification(reportCharacteristic, true);
            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = reportCharacteristic.getDescriptor(uuid);

            if (descriptor == null) {
                LogUtil.e(TAG, "point get descriptor null");
                mConnListener.onOpenFailed(mConnInfo, 403321);
                return;
            }
            LogUtil.d(TAG, "Start to set Notification.");
            descriptor.setValue(valueBuf);
            // Closed before the write so only this descriptor's callback can release the wait.
            setNotificationCV.close();
            writeDescriptorResult = mBleGatt.writeDescriptor(descriptor);
            if(!writeDescriptorResult){
                failSubscription();
                return;
            }
            // A timeout fails the setup only while the handle still exists. If onDescriptorWrite's
            // failure path has already closed it, the failure was reported there.
            if (!setNotificationCV.block(SET_NOTIFICATION_TIMEOUT_MS) && mBleGatt != null) {
                failSubscription();
            }
            LogUtil.d(TAG, "writeDescriptorResult = " + writeDescriptorResult);
        }
    }

    /**
     * Drops the pending timeout, releases the handle and reports the open failure once.
     */
    private void failSubscription() {
        // Without this removal, the timeout handler would later report a second failure and set
        // CONNECTED_ERROR.
        mHandler.removeMessages(CONNECT_TIMEOUT);
        close();
        mConnListener.onOpenFailed(mConnInfo, -1);
    }

    private void close() {
        // Clears the cached services through refreshDeviceCache before closing, so the next
        // connection discovers them again. It does not take mGattHandleLock itself.
        if (null != mBleGatt) {
            refreshDeviceCache();
            mBleGatt.close();
            mBleGatt = null;
        }
    }

    /**
     * Reports success only while a CONNECT_TIMEOUT is still pending. If the timeout has already
     * fired and reported failure, a late success is not reported.
     */
    private void reportConnectionEnabled() {
        LogUtil.i(TAG, "reportConnectionEnabled");
        if (null == mConnListener) {
            LogUtil.e(TAG, "mConnListener null");
            return;
        }
        if (mHandler.hasMessages(CONNECT_TIMEOUT)) {
            mHandler.removeMessages(CONNECT_TIMEOUT);
            // The listener is called on a new thread, so its work does not run on the GATT
            // callback thread.
            Thread mNotifyConnThread = new Thread() {
                @Override
                public void run() {
                    mConnListener.onConnectionEnabled(BleTransparentConnection.this);
                }
            };
            mNotifyConnThread.start();
        }

    }

    @Override
    public int getType() {
        return 218103808;
    }

    @Override
    public String getPeerDeviceID() {
        return mConnInfo.getPeerDeviceID();
    }

    @Override
    public String getPeerIP() {
        return null;
    }

    @Override
    public String getPeerMac() {
        return mConnInfo.getPeerMac();
    }

    public void setPeerUdid(String udid) {
        LogUtil.i(TAG, "setPeerUdid " + udid);
        mUdid = udid;
    }

    public String getPeerUdid() {
        LogUtil.i(TAG, "getPeerUdid " + mUdid);
        return mUdid;
    }

    @Override
    public String getPeerSsid() {
        return null;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    @Override
    public int getFd() {
        return 0;
    }

    @Override
    public void addRefCount() {
        refCount++;
        LogUtil.i(TAG, "refCount: " + refCount);
    }

    public int decRefCount() {
        // Returns the count after the decrement. At zero it stays at zero and nothing else
        // happens.
        if (refCount > 0) {
            refCount--;
        }
        LogUtil.i(TAG, "refCount: " + refCount);
        return refCount;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    @Override
    public int getProtoVersion() {
        return mProtoVer;
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection and returns its result, or
     * false when the method cannot be found or called. mBleGatt must be non-null, because a
     * NullPointerException is not caught here.
     */
    public boolean refreshDeviceCache() {
        try {
            LogUtil.i(TAG, "clear gatt cache");
            BluetoothGatt localBluetoothGatt = mBleGatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.setAccessible(true);
                Boolean bool = (Boolean) localMethod.invoke(localBluetoothGatt);
                localMethod.setAccessible(false);
                return bool;
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public int connect() {
        // A non-null handle means a connection is in progress or established, so a repeated call
        // returns 0 without scheduling another timeout.
        if (mBleGatt != null) {
            LogUtil.e(TAG, "connect: repeat connect " + CommonUtils.toSecureStringMAC(mConnInfo.getPeerMac()));
            return 0;
        }
        try {
            BluetoothDevice device = getDevice();
            // 8000 ms if the device is already bonded, 15000 ms if bonding may still be needed.
            int timeout = 0;
            if (device == null) {
                LogUtil.e(TAG, "connect device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 403306);
                return -1;
            }
            if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                timeout = CONNECT_TIMEOUT_MS;
            } else {
                timeout = BOND_TIMEOUT_MS;
            }
            LogUtil.d(TAG, "start to connect device");
            // autoConnect false asks for a direct connection, and the LE transport is forced. The
            // outcome arrives in onConnectionStateChange.
            mBleGatt = device.connectGatt(mContext, false, mGattCallbackReceiver, BluetoothDevice.TRANSPORT_LE);

            if (mBleGatt == null) {
                LogUtil.e(TAG, "connect gatt return null");
                mConnListener.onOpenFailed(mConnInfo, 403306);
                return -1;
            }
            // Each successful call schedules its own CONNECT_TIMEOUT, and reconnects from the
            // callbacks add more. removeMessages in reportConnectionEnabled and failSubscription
            // clears all of them at once.
            Message msg = mHandler.obtainMessage(CONNECT_TIMEOUT);
            mHandler.sendMessageDelayed(msg, timeout);
        } catch (Exception e) {
            LogUtil.e(TAG, "connect exception: " + e.toString());
            mConnListener.onOpenFailed(mConnInfo, 403311);
            return -1;
        }
        return 0;
    }

    @Override
    public void disconnect() {
        synchronized (mGattHandleLock) {
            if (null != mBleGatt) {
                refreshDeviceCache();
                LogUtil.d(TAG, "disconnect device.");
                mBleGatt.disconnect();
                mBleGatt.close();
            }
            mBleGatt = null;
        }
        // A later connection must be marked as handshaken again before its drops count as
        // onConnectionDisabled.
        mHandshakeOkState = false;
        mBondTimer.cancel();
        try {
            // The receiver is registered only while a bond is pending, so unregistering here may
            // throw, and that is tolerated.
            mContext.unregisterReceiver(mDeviceStateReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "repeat unregisterReceiver: " + e.getMessage());
        }
        // Also drops a pending CONNECT_TIMEOUT and any queued received data. The connection is
        // not used again after this, so its thread ends.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
    }

    @Override
    public int send(byte[] data) {
        return -1;
    }

    /**
     * Runs on the handler thread. An already bonded device returns true with nothing else done, so
     * the connection must be started separately. Otherwise the bond receiver calls connect() once
     * bonding succeeds.
     */
    public boolean do_pair() {
        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e(TAG, "pair device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 403111);
                return false;
            }
            if (BluetoothDevice.BOND_BONDED != device.getBondState()) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                mContext.registerReceiver(mDeviceStateReceiver, filter);
                // A refused createBond is reported through onOpenFailed, yet the method still
                // returns true. False comes only from a missing device or an exception.
                boolean isSuccess = BluetoothUtils.createBond(device);
                if (!isSuccess) {
                    LogUtil.e(TAG, "pair device but createBond false.");
                    mContext.unregisterReceiver(mDeviceStateReceiver);
                    mConnListener.onOpenFailed(mConnInfo, 403112);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "pair exception: " + e.toString());
            return false;
        }
        return true;
    }


    @Override
    public boolean pair() {
        // The need-bond flag is cleared before pairing is queued. The return value only says
        // whether the message was queued, not whether pairing succeeded.
        mConnInfo.setIsNeedBond(false);
        Message msg = mHandler.obtainMessage(MSG_PAIR);
        return mHandler.sendMessageDelayed(msg, 0);
    }

    @Override
    public boolean unpair() {
        LogUtil.d(TAG, "start to unpair device.");
        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e(TAG, "pair device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 403208);
                return false;
            }
            // The bond is removed only if one exists or is in progress.
            if (BluetoothDevice.BOND_NONE != device.getBondState()) {
                boolean removeResult = BluetoothUtils.removeBond(device);
                LogUtil.d(TAG, "device remove bond " + removeResult);
            }
            // Overwrites the key stored under this device's address.
            SafetyUtils.setKeyToSharedpreferences(device.getAddress(), "", mContext);
            // disconnect also stops the handler thread, so this instance cannot pair or receive
            // again afterwards.
            disconnect();
        } catch (Exception e) {
            LogUtil.e(TAG, "unpair exception: " + e.toString());
            return false;
        }
        return true;
    }

    public void setPin(String pin) {
        mPin = pin;
        LogUtil.i(TAG, "setPin");
    }

    public String getPin() {
        LogUtil.i(TAG, "getPin");
        return mPin;
    }

    @Override
    public void postBytes(int channel, long cmdId, int flags, byte[] data, ISendListener listener) {
        int ret = -1;
        MbbCommand mbbCmd = null;
        if (nEncryptEnable == false) {
            mbbCmd = MbbCommand.encode(data);
        } else {
            try {
                // A counter of 0 stays 0. Otherwise it is advanced before use, so after
                // setEncryptCounter(5) the next two calls encode with 6 and 7.
                if (mEncryptCounter != 0) {
                    mEncryptCounter += 1;
                }
                mbbCmd = MbbCommand.encode(data, mContext, mConnInfo.getPeerMac(), mEncryptCounter);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(TAG, "postBytes exception " + e.toString());
                listener.onResult(cmdId, ret);
                return;
            }
        }
        // An encoding failure is reported to the listener as -1, and nothing is sent.
        if (mbbCmd == null || mbbCmd.getMbbData() == null) {
            LogUtil.e(TAG, "postBytes: encode data return null");
            listener.onResult(cmdId, ret);
            return;
        }
        // The listener receives 0 once encoding succeeds, whatever send returns.
        send(mbbCmd.getMbbData());
        listener.onResult(cmdId, 0);
    }


    @Override
    public void postBytes(int channel, long cmdId, int flags, byte[] data, ISendListener listener, Map<String, Object> extenders) {
        // The extenders map is ignored.
        postBytes(channel, cmdId, flags, data, listener);
    }

    public void setConnectType(int type) {
        mConnectType = type;
    }

    @Override
    public int getConnectType() {
        return mConnectType;
    }

    @Override
    public void setHandshakeOkState(boolean handshakeState) {
        mHandshakeOkState = handshakeState;
    }

    @Override
    public void setEncryptEnable(boolean encryptEnable) {
        nEncryptEnable = encryptEnable;
    }

    @Override
    public void setEncryptCounter(long counter) {
        mEncryptCounter = counter;
    }

    @Override
    public BluetoothDevice getDevice() {
        // Returns null only when the device has no Bluetooth adapter. Otherwise it returns the
        // remote device for the stored MAC.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(mConnInfo.getPeerMac());
    }

    @Override
    public void updateLinkParam(int linkVersion, int mtu, int interval, int fragSize) {
        // mMtu is set under the lock so it cannot change while send holds the lock in the middle
        // of a chunked transfer. The other fields are set without it.
        synchronized (mGattHandleLock) {
            mMtu = mtu;
        }
        mProtoVer = linkVersion;
        mInterval = interval;
        mFrameSize = fragSize;
        // Re-sizes the link-layer parser to the new fragment size for later received data.
        mLinkProto.init(fragSize);
    }

    @Override
    public void updateSendInterval(int interval) {
        mInterval = interval;
    }

    @Override
    public long getGlobalSeqNum() {
        return 0;
    }

    @Override
    public long getSeqNum() {
        return 0;
    }

    @Override
    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        mConnInfo = connectionInfo;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return mConnInfo;
    }

    /**
     * Dispatches on the characteristic's type: 0 starts a read, 3 subscribes, anything else writes
     * the payload. The lock is held for the whole operation, including every wait and the final
     * pause, so sends run one after another and also exclude the subscription thread and
     * disconnect. Returns 0 or -1.
     */
    public int send(MLCharacteristic mlc, byte[] data) {
        int ret = -1;
        synchronized (mGattHandleLock) {
            // With no GATT handle nothing is attempted.
            if (mBleGatt == null) {
                LogUtil.e(TAG, "mBleGatt is " + mBleGatt);
                return -1;
            }
            BluetoothGattCharacteristic point = null;
            // A null characteristic leaves point null and yields -1.
            if (mlc != null) {
                BluetoothGattService service = mBleGatt.getService(UUID.fromString(mlc.getSUUID()));
                if (service == null) {
                    LogUtil.e(TAG, "sevice null");
                    return -1;
                }
                LogUtil.e(TAG, "BLE GATT Service UUID find success.");
                point = service.getCharacteristic(UUID.fromString(mlc.getCUUID()));
            }
            if (point == null) {
                LogUtil.e(TAG, "characteristic null");
                return -1;
            }
            // Set before issuing the read so onCharacteristicRead can match it. For a read, data
            // is unused and 0 only means the read was started; the value arrives later on the
            // handler.
            if (null != mlc && mlc.getType() == 0) {
                LogUtil.i(TAG, "read Transparent");
                mMLReadCharacteristic = mlc;
                boolean ok = mBleGatt.readCharacteristic(point);
                return ok ? 0 : -1;
            } else if (mlc.getType() == 3) {
                LogUtil.i(TAG, "subscribe data");
                return sendNotifyData(point, mlc);
            } else {
                // Write the payload in MTU-sized chunks
                int i = 0;
                // For example, with mMtu 244 and 500 bytes, the chunks cover 0–244, 244–488 and
                // 488–500. The first two are awaited inside the loop and the last after it.
                int start = 0;
                int end = mMtu;
                int length = data.length;
                while (i < length) {
                    // Trims the final chunk to the end of the payload.
                    if (end > data.length) {
                        end = data.length;
                    }
                    byte[] p = Arrays.copyOfRange(data, i, end);
                    point.setValue(p);
                    // Closed before every chunk, and each chunk's completion is waited for before
                    // the next one. A refused write gets one retry after 10 ms, and a second refusal
                    // fails the whole send.
                    sendDataCV.close();
                    boolean flag = mBleGatt.writeCharacteristic(point);
                    if (!flag) {
                        LogUtil.d(TAG, "send data flag is " + flag);
                        try {
                            Thread.sleep(10);
                            flag = mBleGatt.writeCharacteristic(point);
                        } catch (InterruptedException e) {
                            LogUtil.e(TAG, "ble send exception: " + e.getMessage());
                        }
                    }
                    if (!flag) {
                        LogUtil.e(TAG, "send data failed");
                        return -1;
                    }
                    // Every chunk except the last must be confirmed by onCharacteristicWrite
                    // within TIMEOUT_MS, or the send fails.
                    if (end < length && !sendDataCV.block(TIMEOUT_MS)) {
                        LogUtil.e(TAG, "send data failed");
                        return -1;
                    }
                    start = end;
                    end += mMtu;
                    i = start;
                }
                // Waits for the last chunk's confirmation. With an empty payload no write is
                // issued, and the result depends on the state sendDataCV was left in.
                if (sendDataCV.block(TIMEOUT_MS)) {
                    LogUtil.d(TAG, "success Link-->Device: " + HexUtils.byteToHex(data));
                    try {
                        // The pacing pause runs while the lock is still held, so the next send on
                        // any thread also waits for it.
                        Thread.sleep(mInterval);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "send thread sleep exception: " + e.getMessage());
                    }
                    return 0;
                }
                LogUtil.d(TAG, "failed Link-->Device: " + HexUtils.byteToHex(data));
                return -1;
            }
        }
    }

    @Override
    public void postBytes(int channel, long cmdId, int flags, MLCharacteristic mlc, byte[] data, ISendListener listener) {
        // The listener gets the result of send, or -1 when the service UUID is missing.
        int ret = -1;
        // A type-0 read goes straight to send, without the service UUID check below.
        if (mlc != null && mlc.getType() == 0) {
            LogUtil.i(TAG, "postBytes: Transparent read");
            listener.onResult(cmdId, send(mlc, data));
            return;
        }
        // A missing or empty service UUID reports -1 to the listener without sending anything.
        if (mlc == null || mlc.getSUUID() == null || mlc.getSUUID().isEmpty()) {
            LogUtil.i(TAG, "postBytes: TLV ERROR");
        } else {
            LogUtil.i(TAG, "postBytes: Transparent");
            ret = send(mlc, data);
        }
        listener.onResult(cmdId, ret);
    }

    /**
     * Returns send's result directly. Types 0 and 3 skip the service UUID check, while every other
     * type needs a non-empty service UUID.
     */
    public int postBytes(MLCharacteristic mlc, byte[] data) {
        if ((mlc != null) && (mlc.getType() == 0
                    || mlc.getType() == 3)) {
            LogUtil.i(TAG, "postBytes: Transparent read with characteristic and raw");
            return send(mlc, data);
        }
        if (mlc == null || mlc.getSUUID() == null || mlc.getSUUID().isEmpty()) {
            LogUtil.i(TAG, "postBytes: TLV ERROR");
            return -1;
        } else {
            LogUtil.i(TAG, "postBytes: Transparent");
            return send(mlc, data);
        }
    }
}
