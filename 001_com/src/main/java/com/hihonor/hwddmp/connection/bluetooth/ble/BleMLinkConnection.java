/*
 * Manages one BLE GATT link to a peer device. The steps are optional classic bonding, GATT connect
 * with retry and timeout, service discovery, an MTU request, notification setup, and framed or raw
 * writes and reads. Callers enter through pair, connect, postBytes and send. The GATT callback
 * object and a broadcast receiver push events onto one HandlerThread, which runs pairing,
 * connecting, timeouts and delivery of received data to the data listener. Outgoing TLV data is
 * wrapped by LinkLayerProtoImpl and written in mMtu-sized chunks, each awaited through sendDataCV.
 * Shared GATT state is guarded by mGattHandleLock, and progress is tracked in connectionStatus and
 * serviceStatus.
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

/**
 * Serves both the MBB device-service contract and the extended BLE connection contract for a
 * single ConnectionInfo. Each instance owns its own handler thread, started in the constructor and
 * used for all queued work.
 */
public class BleMLinkConnection implements IDeviceService, IConnectionExBle {
    /**
     * Upper bound on automatic reconnects after a disconnect with status 0x85. retryCount counts
     * these reconnects and is reset to 0 whenever a link reaches STATE_CONNECTED.
     */
    private static int GATT_CONNECT_RETRY_MAX_COUNT = 3;
    
    /**
     * Discovery phases held in serviceStatus: NOT_START is 0, DISCOVERING is 1 and DISCOVERED is
     * 2.
     */
    private static final int NOT_START = 0;
    private static final int DISCOVERING = NOT_START + 1;
    private static final int DISCOVERED = DISCOVERING + 1;
    /**
     * BOND_TIMEOUT (9) and CONNECT_TIMEOUT (8) are message codes in the same what-space as the
     * MSG_* codes 1 to 7 and PROFILE_TIME_OUT (10), so every value must stay distinct for
     * handleMessage to pick the right branch.
     */
    private static final int BOND_TIMEOUT = 9;
    
    private static final int CONNECT_TIMEOUT = 8;
    /**
     * Delays in milliseconds. BOND_TIMEOUT_MS bounds the wait for a classic bond after createBond.
     * connect arms CONNECT_TIMEOUT_MS (16000), or BR_BOND_TIMEOUT_MS (30000) when the connection
     * function is 1.
     */
    private static final int BOND_TIMEOUT_MS = 30000;
    private static final int BR_BOND_TIMEOUT_MS = 30000;
    private static final int CONNECT_TIMEOUT_MS = 16000;
    
    /**
     * Upper bound for the CCCD write on the TLV characteristic. Extra characteristics use the
     * timeout carried by ConnectionInfo instead.
     */
    private final int SET_NOTIFICATION_TIMEOUT_MS = 3000;
    /**
     * Per-chunk wait for onCharacteristicWrite, used by both send methods and once more after the
     * last chunk.
     */
    private final int SEND_DATA_TIMEOUT_MS = 2000;
    
    /**
     * Adjusted by addRefCount and decRefCount; decRefCount only decrements while the count is
     * above zero.
     */
    private int refCount;
    
    /**
     * Set through setHandshakeOkState and cleared by disconnect. On a final GATT disconnect, true
     * makes the data listener get onConnectionDisabled, and false makes the client listener get
     * onOpenFailed.
     */
    private boolean mHandshakeOkState = false;

    /**
     * Chunk size in bytes for each characteristic write. It starts at 244 and is replaced only by
     * updateLinkParam, which holds mGattHandleLock while writing it.
     */
    private int mMtu = 0;

    /**
     * Milliseconds slept at the end of each successful send while the lock is still held; 0 gives
     * no pause.
     */
    private int mInterval = 0;

    private int mProtoVer = 0;

    /**
     * Frame size given to LinkLayerProtoImpl.init. updateLinkParam re-initialises the protocol
     * with a new value.
     */
    private int mFrameSize = 0;

    /**
     * Counter passed to MbbCommand.encode when encryption is on. postBytes increments it before
     * each encrypted send unless it is 0.
     */
    private long mEncryptCounter = 0L;

    /**
     * When false, postBytes encodes with the plain MbbCommand.encode form and the counter is not
     * touched.
     */
    private boolean nEncryptEnable = false;
    
    /**
     * Splits outgoing data into request packets in send, and turns incoming TLV bytes into
     * payloads in handleMessage.
     */
    private LinkLayerProtoImpl mLinkProto = null;
    
    /**
     * Extra characteristics taken once from the constructor's ConnectionInfo. When non-null,
     * notifications are enabled on each entry after the TLV one. The link is reported enabled only
     * after the descriptor of the list's last entry is written.
     */
    private List<MLCharacteristic> mMLCharacteristicList = null;

    /**
     * Maps each extra characteristic whose notification was enabled to its MLCharacteristic.
     * onCharacteristicChanged uses it to route that data as transparent. It is filled on the setup
     * thread and read on the GATT callback thread, and keys are matched by reference.
     */
    private ConcurrentHashMap<BluetoothGattCharacteristic, MLCharacteristic> mNotifyMap = new ConcurrentHashMap<>();
    
    private ConnectionInfo mConnInfo = null;
    
    private IConnectionListener mDataListener = null;
    
    private IConnectionClientListener mConnListener = null;
    
    /**
     * Both points are looked up with TLV_UUID in the MBB service, so writes and notifications use
     * one characteristic. They stay null until onMtuChanged finds the service, and both send
     * methods return -1 until then.
     */
    private BluetoothGattCharacteristic mWritePoint;
    
    private BluetoothGattCharacteristic mNotifyPoint;

    /**
     * Returned by getPin and replaced by setPin; starts as an empty string.
     */
    private String mPin = "";
    
    /**
     * Values meant for mConnectType, which stays -1 until setConnectType is called.
     */
    public static final int CONNECT_TYPE_BIND = 1;
    public static final int CONNECT_TYPE_CONNECT = 2;
    private int mConnectType = -1;
    
    private String mUdid = "";
    
    /**
     * Reconnects made after status 0x85 disconnects, compared with GATT_CONNECT_RETRY_MAX_COUNT
     * before each new attempt.
     */
    private int retryCount = 0;
    
    /**
     * Profile connection-state intent actions. Only the A2DP one is added to the filter in do_pair
     * and handled by mDeviceStateReceiver.
     */
    private static final String ACTION_HEADSET_CONNECTION_STATE_CHANGED = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
    private static final String ACTION_A2DP_CONNECTION_STATE_CHANGED = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
    private static final String ACTION_HID_CONNECTION_STATE_CHANGED = "android.bluetooth.hiddevice.profile.action.CONNECTION_STATE_CHANGED";
    private static final String ACTION_INPUT_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    
    private Context mContext = null;
    
    /**
     * Bound to mHandlerThread's looper, so every queued message for this link runs on that one
     * thread in posting order.
     */
    private Handler mHandler = null;
    
    private HandlerThread mHandlerThread = null;
    
    /**
     * Message codes for pairing, connecting, sending, TLV data received and the start of service
     * discovery.
     */
    private static final int MSG_PAIR = 1;
    private static final int MSG_CONNECT = 2;
    private static final int MSG_SEND = 3;
    private static final int MSG_RECEIVE = 4;
    private static final int MSG_DISCOVER_SERVICE = 5;
    
    /**
     * MLC_MSG_RECEIVE carries a ReceivedData that goes through the link parser.
     * MLC_TRANSPARENT_MSG_RECEIVE carries raw data from an extra or read characteristic and is
     * delivered unparsed.
     */
    private static final int MLC_MSG_RECEIVE = 6;
    private static final int MLC_TRANSPARENT_MSG_RECEIVE = 7;
    
    private static final String TAG = "BleMLinkConnection";
    
    /**
     * Closed before every characteristic write and opened by onCharacteristicWrite. This lets send
     * block until the stack reports the previous chunk done.
     */
    private ConditionVariable sendDataCV = new ConditionVariable(false);
    
    /**
     * Opened by BondTimerTask once the device reports BOND_BONDED. The thread started in
     * reportConnectionEnabled blocks on it before announcing the link.
     */
    private ConditionVariable bondStateDataCV = new ConditionVariable(false);
    
    /**
     * Closed before each CCCD write and opened by onDescriptorWrite on success, so
     * setCharacteristicMessage can wait for the write to finish.
     */
    private ConditionVariable setNotificationCV = new ConditionVariable(false);
    
    /**
     * Pair mode value for which a finished bond goes straight to the BLE connect, without waiting
     * for A2DP to come up.
     */
    private static final int PAIR_MODE_BLE_NEED = 2;
    /**
     * PROFILE_TIME_OUT is a message code. PROFILE_BUFFER is the 5000 ms wait after bonding for
     * A2DP to connect; when it runs out, the BLE connect starts anyway.
     */
    private static final int PROFILE_TIME_OUT = 10;
    private static final int PROFILE_BUFFER = 5000;
    
    /**
     * Current GATT client. Each connect call replaces it, and onConnectionStateChange adopts the
     * callback's client if it is still null.
     */
    private BluetoothGatt mBleGatt = null;
    
    /**
     * Link phases held in connectionStatus. CONNECTING is set on STATE_CONNECTED, and CONNECTED
     * after the last notification is enabled.
     */
    private static final int DISCONNECT = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    
    /**
     * MTU requested in onServicesDiscovered. The granted value is only logged in onMtuChanged;
     * mMtu changes only through updateLinkParam.
     */
    private static final int MAX_REQUEST_MTU = 256;

    /**
     * Client Characteristic Configuration descriptor, written with ENABLE_NOTIFICATION_VALUE to
     * turn notifications on.
     */
    private static final UUID CLIENT_CHARACTER_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic used for both TLV writes and notifications. The callbacks compare incoming
     * UUIDs with the same value as upper-case text.
     */
    private static final UUID TLV_UUID = UUID.fromString("00002B01-0000-1000-8000-00805F9B34FB");

    /**
     * Service that must hold the TLV characteristic for setup to continue.
     */
    private static final UUID MBB_SERVICE_UUID = UUID.fromString(
            "11c8b310-80e4-4276-afc0-f81590b2177f");
    
    /**
     * Guards closing mBleGatt, the write and notify points, mMtu updates, extra-notification setup
     * and the whole of each send. As a result, only one send writes chunks at a time.
     */
    public final Object mGattHandleLock = new Object();
    
    /**
     * Set by send(mlc, data) when it starts a type-0 read, and cleared by onCharacteristicRead
     * when the matching value arrives. Only one transparent read is tracked at a time.
     */
    private MLCharacteristic mMLReadCharacteristic = null;
    
    /**
     * Pairs received bytes with the characteristic they belong to, so a single Message object can
     * carry both to the handler thread.
     */
    private class ReceivedData {
        public MLCharacteristic mMLCharacteristic;
        public byte[] mData;
        
        ReceivedData(MLCharacteristic characteristic, byte[] data) {
            this.mMLCharacteristic = characteristic;
            this.mData = data;
        }
    }
    
    /**
     * Runs on mHandlerThread, so pairing, connecting, discovery start, timeouts and listener
     * callbacks for received data never overlap.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Dispatches on msg.what. Received data reaches the listener only when mDataListener
         * implements IConnectonListenerExBle; otherwise it is logged and dropped.
         */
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
                case MSG_RECEIVE: {
                    byte[] data = (byte[]) msg.obj;
                    if (data == null) {
                        return;
                    }
                    LogUtil.d(TAG, "Device-->Link: " + HexUtils.byteToHex(data));
                    // parseResponsePacket turns one notification or read into a list of payloads,
                    // and null ends handling. Each payload is delivered separately with msgType 0,
                    // session 0 and a null characteristic.
                    ArrayList<byte[]> arr = mLinkProto.parseResponsePacket(data);
                    if (arr == null) {
                        LogUtil.e(TAG, "onDataReceived: parseResponsePacket return null" );
                        return;
                    }
                    int len = arr.size();
                    if (!IConnectonListenerExBle.class.isAssignableFrom(mDataListener.getClass())) {
                        LogUtil.e(TAG, "onDataReceived: not support");
                        return;
                    }

                    IConnectonListenerExBle listener =
                            (IConnectonListenerExBle) mDataListener;
                    for (int i = 0; i < len; i++) {
                        listener.onDataReceived(BleMLinkConnection.this, 0, 0L, null, arr.get(i));
                    }
                    break;
                }
                case MSG_DISCOVER_SERVICE:{
                    if (mBleGatt == null) {
                        LogUtil.e(TAG, "handleMessage: MSG_DISCOVER_SERVICE gatt is null");
                        mConnListener.onOpenFailed(mConnInfo, 403308);
                        return;
                    }
                    // discoverServices only starts discovery; the result arrives later in
                    // onServicesDiscovered. This message is posted from the GATT callback, so
                    // discovery is started off that thread.
                    LogUtil.d(TAG, "discoverServices: flag is " + mBleGatt.discoverServices());
                    break;
                }
                case MLC_MSG_RECEIVE:{
                    // Same as MSG_RECEIVE except the characteristic is passed to the listener with
                    // each parsed payload.
                    ReceivedData info = (ReceivedData) msg.obj;
                    byte[] data = info.mData;
                    MLCharacteristic mlc = info.mMLCharacteristic;
                    if (data == null || mlc == null) {
                        return;
                    }
                    LogUtil.d(TAG, "ExBle Device-->Link: " + HexUtils.byteToHex(data));
                    ArrayList<byte[]> arr = mLinkProto.parseResponsePacket(data);
                    if (arr == null) {
                        LogUtil.e(TAG, "onDataReceived: parseResponsePacket return null" );
                        return;
                    }
                    int len = arr.size();
                    if (!IConnectonListenerExBle.class.isAssignableFrom(mDataListener.getClass())) {
                        LogUtil.e(TAG, "not support");
                        return;
                    }

                    IConnectonListenerExBle listener =
                            (IConnectonListenerExBle)mDataListener;
                    for (int i = 0; i < len; i++) {
                        listener.onDataReceived(BleMLinkConnection.this, 0, 0L, mlc, arr.get(i));
                    }
                    break;
                }
                // Transparent data skips the link protocol and is delivered as one unparsed block,
                // with its characteristic.
                case MLC_TRANSPARENT_MSG_RECEIVE:{
                    ReceivedData info = (ReceivedData) msg.obj;
                    byte[] data = info.mData;
                    MLCharacteristic mlc = info.mMLCharacteristic;
                    if (data == null || mlc == null) {
                        return;
                    }
                    LogUtil.d(TAG, "ExBle Device-->Link: " + HexUtils.byteToHex(data));

                    if (!IConnectonListenerExBle.class.isAssignableFrom(mDataListener.getClass())) {
                        LogUtil.e(TAG, "not support");
                        return;
                    }

                    IConnectonListenerExBle listener =
                            (IConnectonListenerExBle) mDataListener;
                    listener.onDataReceived(BleMLinkConnection.this, 0, 0L, mlc, data);
                    break;
                }
                // Raised when connect's timer was not removed in time. Example: a bonded device
                // with connectionStatus still CONNECTING gets 403335. An unbonded device has its
                // bond cancelled and gets 403334. If no STATE_CONNECTED ever arrived (status
                // DISCONNECT), 403325 replaces both.
                case CONNECT_TIMEOUT: {
                    int reason;
                    if (getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        reason = 403335;
                    } else {
                        BluetoothUtils.cancelBondProcess(getDevice());
                        reason = 403334;
                    }

                    if (connectionStatus.get() == DISCONNECT) {
                        reason = 403325;
                    }
                    close();
                    mBondTimer.cancel();
                    mConnListener.onOpenFailed(mConnInfo, reason);
                    LogUtil.e(TAG, "connect timeout");
                    break;
                }
                // Posted by do_pair with the device as obj. It stops bond and A2DP broadcasts and
                // cancels the bond before reporting 403115.
                case BOND_TIMEOUT: {
                    LogUtil.e(TAG, "MSG_BOND_TIME_OUT in");
                    BluetoothDevice dev = (BluetoothDevice) msg.obj;
                    if (dev != null) {
                        unRegisterBtReceiver();
                        BluetoothUtils.cancelBondProcess(dev);
                        if (mConnListener != null) {
                            LogUtil.e(TAG, "cancelBondProcess fail, report time out");
                            mConnListener.onOpenFailed(mConnInfo, 403115);
                        }
                    }
                    break;
                }
                // A2DP did not connect within PROFILE_BUFFER after bonding, so the receiver is
                // dropped and the BLE connect goes ahead anyway.
                case PROFILE_TIME_OUT: {
                    LogUtil.e(TAG, "PROFILE_TIME_OUT in");
                    unRegisterBtReceiver();
                    connect();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Several paths unregister the receiver, and unregisterReceiver throws
     * IllegalArgumentException when it is not registered. Such repeated calls are caught and only
     * logged.
     */
    private void unRegisterBtReceiver() {
        try {
            LogUtil.d(TAG, "try to cancel and unregisterReceiver");
            mContext.unregisterReceiver(mDeviceStateReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e(("repeat unregisterReceiver: " + e.getMessage()));
        }
    }

    /**
     * Timer on which BondTimerTask polls the bond state for reportConnectionEnabled.
     */
    private Timer mBondTimer = new Timer();
    
    /**
     * Scheduled every 100 ms from reportConnectionEnabled. It opens the given condition once the
     * device is bonded and cancels itself, so it opens the condition only once.
     */
    private class BondTimerTask extends TimerTask {

        private ConditionVariable mBondStateCV;

        private BluetoothDevice mDevice;

        public BondTimerTask(BluetoothDevice device, ConditionVariable bondStateCV) {
            mDevice = device;
            mBondStateCV = bondStateCV;
        }

        @Override
        public void run() {
            int state = mDevice.getBondState();
            if (state == BluetoothDevice.BOND_BONDED) {
                mBondStateCV.open();
                cancel();
            }
        }
    }

    /**
     * Removes a pending BOND_TIMEOUT once the bond has reached BONDED or NONE, so a late timeout
     * cannot report failure.
     */
    private void cancelBondTimeout() {
        if (mHandler.hasMessages(BOND_TIMEOUT)) {
            LogUtil.d(TAG, "remove BOND_TIMEOUT msg");
            mHandler.removeMessages(BOND_TIMEOUT);
        }
    }

    /**
     * Called when A2DP connects during the post-bond wait. It drops the PROFILE_TIME_OUT fallback
     * and the receiver, so connect is posted only from the A2DP path.
     */
    private void cancelProfileTimeout() {
        if (mHandler.hasMessages(PROFILE_TIME_OUT)) {
            LogUtil.d(TAG, "remove PROFILE_TIME_OUT msg");
            mHandler.removeMessages(PROFILE_TIME_OUT);
        }
        unRegisterBtReceiver();
    }

    /**
     * Releases the GATT client without calling disconnect; mBleGatt still refers to the closed
     * client afterwards.
     */
    private void close() {
        if (mBleGatt != null) {
            mBleGatt.close();
        }
        LogUtil.i(TAG, "close GATT");
    }

    /**
     * Registered only by do_pair while a classic bond is pending. Events for other devices are
     * ignored by comparing their address with the BR MAC.
     */
    private BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            LogUtil.d(TAG, "onReceive: " + device.getName() + " intent " + action);

            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    // Bonded: connect now if A2DP is already connected or the pair mode is
                    // PAIR_MODE_BLE_NEED (2). Otherwise wait up to PROFILE_BUFFER ms for an A2DP
                    // connection event, falling back to PROFILE_TIME_OUT.
                    if (mConnInfo.getBrMac().equals(device.getAddress())) {
                        if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                            LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_BONDED");

                            // getProfileConnectionState reports the adapter-wide A2DP state, so an
                            // A2DP link to any device also counts here.
                            int a2dpState = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
                            cancelBondTimeout();

                            if (a2dpState == BluetoothProfile.STATE_CONNECTED || mConnInfo.getPairMode() == PAIR_MODE_BLE_NEED) {
                                unRegisterBtReceiver();
                                LogUtil.i(TAG, "profile has been connected. do the ble connect");
                                Message newmsg = mHandler.obtainMessage(MSG_CONNECT);
                                mHandler.sendMessageDelayed(newmsg, 0);
                            } else {
                                LogUtil.i(TAG, "profile not connected. wait 5 sec");
                                final Message timeout = mHandler.obtainMessage(PROFILE_TIME_OUT);
                                mHandler.sendMessageDelayed(timeout, PROFILE_BUFFER);
                            }
                        } else if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
                            LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_BONDING");
                        } else if (BluetoothDevice.BOND_NONE == device.getBondState()) {
                            LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_NONE");

                            cancelBondTimeout();
                            unRegisterBtReceiver();
                            mConnListener.onOpenFailed(mConnInfo, 403113);
                        }
                    }
                    break;
                }
                // A2DP connected for this device while waiting after the bond: cancel the fallback
                // timeout and connect.
                case ACTION_A2DP_CONNECTION_STATE_CHANGED: {
                    if (mConnInfo.getBrMac().equals(device.getAddress())) {
                        final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                        LogUtil.i(TAG, "onReceive:  " + action + " state: " + state);
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            cancelProfileTimeout();
                            LogUtil.i(TAG, "profile has been connected. do the ble connect");
                            Message msg = mHandler.obtainMessage(MSG_CONNECT);
                            mHandler.sendMessageDelayed(msg, 0);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            
        }
        
    };
    
    /**
     * Written from the GATT callback thread and read from the handler and caller threads, so it is
     * atomic.
     */
    private AtomicInteger connectionStatus = new AtomicInteger(BleMLinkConnection.DISCONNECT);
    
    /**
     * DISCOVERING keeps a repeated STATE_CONNECTED from posting a second discovery while one is
     * running.
     */
    private AtomicInteger serviceStatus = new AtomicInteger(BleMLinkConnection.NOT_START);

    /**
     * Sets defaults that hold until updateLinkParam: MTU 244, interval 0, protocol 2, frame 244.
     * The extra characteristic list is read once from this ConnectionInfo, so setConnectionInfo
     * later does not change it. The handler thread starts at once and runs for the object's life.
     */
    public BleMLinkConnection(Context context,
                              ConnectionInfo info,
                              IConnectionClientListener clientListener,
                              IConnectionListener listener) {
        mContext = context;
        mConnInfo = info;
        mConnListener = clientListener;
        mDataListener = listener;
        mMtu = 244;
        mInterval = 0;
        mProtoVer = 2;
        mFrameSize = 244;
        mMLCharacteristicList = mConnInfo.getMLCharacteristicList();
        nEncryptEnable = false;
        
        mLinkProto = new LinkLayerProtoImpl();
        mLinkProto.init(mFrameSize);
        
        mHandlerThread = new HandlerThread("BleMLinkConnection");
        mHandlerThread.start();
        mHandler = new MessageHandler(mHandlerThread.getLooper());
    }
    
    /**
     * Setup steps that block on a condition variable run in separate threads rather than in these
     * callbacks. This is needed because the callbacks that open those conditions, such as
     * onDescriptorWrite, arrive on the same callback thread.
     */
    private final BluetoothGattCallback mGattCallbackReceiver = new BluetoothGattCallback() {
        
        // Called from onDescriptorWrite once the last notification is on. It closes
        // bondStateDataCV and starts polling the bond state every 100 ms from now, before starting
        // the waiting thread.
        private void reportConnectionEnabled() {
            if (mConnListener == null) {
                LogUtil.e(TAG, "mConnListener null");
                return;
            }
            LogUtil.i(TAG, "reportConnectionEnabled");
            bondStateDataCV.close();
            mBondTimer.schedule(new BondTimerTask(getDevice(), bondStateDataCV), 0, 100);
            
            // The bond wait has no timeout and, like onConnectionEnabled, runs on its own thread,
            // so neither blocks the GATT callback thread. The connection is not reported enabled
            // until bonding finishes.
            new Thread() {
                @Override
                public void run() {
                    bondStateDataCV.block();
                    mBondTimer.cancel();
                    LogUtil.i(TAG, "onConnectionEnabled");
                    mConnListener.onConnectionEnabled(BleMLinkConnection.this);
                }
            }.start();
        }

        // Enables notifications on mNotifyPoint. It sets the local notification flag, writes
        // ENABLE_NOTIFICATION_VALUE to the CCCD, then waits up to SET_NOTIFICATION_TIMEOUT_MS for
        // onDescriptorWrite. Errors reported: 403309 (no point), 403321 (no descriptor), 403326
        // (timeout), each returning false. It must not run on the GATT callback thread, since the
        // wait needs a later callback.
        private boolean setCharacteristicMessage() {
            LogUtil.d(TAG, "enter setCharacteristicMessage.");
            if (mNotifyPoint == null) {
                mConnListener.onOpenFailed(mConnInfo, 403309);
                return false;
            }
            int prop = 0;
            prop = mNotifyPoint.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            if (prop > 0) {
                mBleGatt.setCharacteristicNotification(mNotifyPoint, true);
                BluetoothGattDescriptor descriptor = mNotifyPoint.getDescriptor(CLIENT_CHARACTER_CONFIG);
                if (descriptor == null) {
                    LogUtil.e(TAG, "mNotifyPoint get descriptor null");
                    mConnListener.onOpenFailed(mConnInfo, 403321);
                    return false;
                }
                LogUtil.d(TAG, "Start to set Notification.");
                // Closed before the write so that an open left by an earlier descriptor write
                // cannot end this wait early.
                setNotificationCV.close();
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean writeDescriptorResult = mBleGatt.writeDescriptor(descriptor);
                LogUtil.d(TAG, "writeDescriptorResult = " + writeDescriptorResult);
                if (!setNotificationCV.block(SET_NOTIFICATION_TIMEOUT_MS)) {
                    LogUtil.e(TAG, "set Notification timeout");
                    mConnListener.onOpenFailed(mConnInfo, 403326);
                    return false;
                }
            }

            return true;
        }

        // Same steps for an extra characteristic, with the wait taken from
        // ConnectionInfo.getExNotificationTimeout. It is called while mGattHandleLock is held, so
        // any send waits until this setup finishes.
        private boolean setCharacteristicMessage(BluetoothGattCharacteristic point) {
            LogUtil.d(TAG, "enter setCharacteristicMessage ex.");
            if (point == null) {
                mConnListener.onOpenFailed(mConnInfo, 403309);
                return false;
            }
            int prop = 0;
            prop = point.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            if (prop > 0) {
                mBleGatt.setCharacteristicNotification(point, true);
                BluetoothGattDescriptor descriptor = point.getDescriptor(CLIENT_CHARACTER_CONFIG);
                if (descriptor == null) {
                    LogUtil.e(TAG, "point get descriptor null");
                    mConnListener.onOpenFailed(mConnInfo, 403321);
                    return false;
                }
                LogUtil.d(TAG, "Start to set ex Notification." + mConnInfo.getExNotificationTimeout());
                setNotificationCV.close();
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean writeDescriptorResult = mBleGatt.writeDescriptor(descriptor);
                LogUtil.d(TAG, "writeDescriptorResult = " + writeDescriptorResult);
                if (!setNotificationCV.block(mConnInfo.getExNotificationTimeout())) {
                    LogUtil.e(TAG, "set ex Notification timeout");
                    mConnListener.onOpenFailed(mConnInfo, 403326);
                    return false;
                }
            }

            return true;
        }

        // Extra characteristics are checked first, by reference, and their data is posted as
        // transparent. Otherwise only the TLV characteristic is forwarded as MSG_RECEIVE for
        // parsing; anything else is logged and dropped.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            LogUtil.i(TAG, "onCharacteristicChanged invoked");
            byte[] data = characteristic.getValue();

            for (BluetoothGattCharacteristic key : mNotifyMap.keySet()) {
                if (key != null && key == characteristic) {
                    ReceivedData info = new ReceivedData(mNotifyMap.get(key), data);
                    Message msg = mHandler.obtainMessage(MLC_TRANSPARENT_MSG_RECEIVE, info);
                    mHandler.sendMessage(msg);
                    return;
                }
            }

            // The UUID is upper-cased before comparing, so the letter case produced by toString
            // does not affect the match.
            if (!"00002B01-0000-1000-8000-00805F9B34FB".equals(characteristic.getUuid().toString().toUpperCase())) {
                LogUtil.i(TAG, "not match uuid");
                return;
            }
            
            final Message msg = mHandler.obtainMessage(MSG_RECEIVE, data);
            mHandler.sendMessage(msg);
        }
        
        // Ignores reads that did not succeed. A pending transparent read, matched against the
        // recorded characteristic UUID string, is delivered with a fresh MLCharacteristic copying
        // service, characteristic and type, then cleared. A TLV read goes to the link parser like
        // a notification.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.i(TAG, "onCharacteristicRead");
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.e(TAG, "onCharacteristicRead: status not success");
                return;
            }

            if (mMLReadCharacteristic != null &&
                    mMLReadCharacteristic.getCUUID().equals(characteristic.getUuid().toString())) {
                LogUtil.i(TAG, "onCharacteristicRead: Transparent");
                byte[] data = characteristic.getValue();

                MLCharacteristic mlCharacteristic = new MLCharacteristic(
                        mMLReadCharacteristic.getSUUID(),
                        mMLReadCharacteristic.getCUUID(),
                        mMLReadCharacteristic.getType());

                ReceivedData info = new ReceivedData(mlCharacteristic, data);
                Message msg = mHandler.obtainMessage(MLC_TRANSPARENT_MSG_RECEIVE, info);
                mHandler.sendMessage(msg);

                mMLReadCharacteristic = null;
            } else if ("00002B01-0000-1000-8000-00805F9B34FB".equals(characteristic.getUuid().toString().toUpperCase())) {
                LogUtil.i(TAG, "onCharacteristicRead: TLV");
                byte[] data = characteristic.getValue();
                if (data == null) {
                    LogUtil.d(TAG, "onCharacteristicRead data null");
                    return;
                }

                final Message msg = mHandler.obtainMessage(MSG_RECEIVE, data);
                mHandler.sendMessage(msg);
            } else {
                LogUtil.d(TAG, "onCharacteristicRead: characteristic err, " +
                        DeviceInfoUtils.toBehindHalfStrForPrint(
                                characteristic.getUuid().toString()));
            }
        }

        // Opens sendDataCV for success and failure alike; the status is only logged, and send just
        // waits for this signal.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "Link-->Device success: " + HexUtils.byteToHex(characteristic.getValue()));
            } else {
                LogUtil.d(TAG, "Link-->Device error status: " + status);
            }
            sendDataCV.open();
        }
        
        // A disconnect while CONNECTING closes the client and reconnects at once, without counting
        // a retry. Otherwise, STATE_CONNECTED starts discovery. A later disconnect retries for
        // status 0x85 while retryCount is below the maximum, else reports onConnectionDisabled
        // after a handshake or onOpenFailed(403307) before one.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.i(TAG, "onConnectionStateChange: status: " + status + " newState: " + newState);
            // The callback's client is adopted only when none is stored yet.
            if (mBleGatt == null) {
                LogUtil.e(TAG, "mBluetoothGatt is null");
                mBleGatt = gatt;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionStatus.set(CONNECTING);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Reached when the link dropped after STATE_CONNECTED but before the last
                // notification set CONNECTED. The lock keeps send from using the client while it
                // is closed.
                if (connectionStatus.get() == CONNECTING) {
                    synchronized (mGattHandleLock) {
                        if (mBleGatt != null) {
                            LogUtil.d(TAG, "disconnect device.");
                            mBleGatt.disconnect();
                            mBleGatt.close();
                        }
                        serviceStatus.set(NOT_START);
                        connect();
                        return;
                    }
                }
            } else {
                LogUtil.e(TAG, "unknown status");
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && serviceStatus.get() != DISCOVERING) {
                LogUtil.d(TAG, "connected to GATT server.");
                retryCount = 0;
                serviceStatus.set(DISCOVERING);
                mHandler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, 0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.d(TAG, "disconnected from GATT server.");
                close();
                // Example with a maximum of 3: disconnects with status 0x85 and retryCount 0, 1
                // and 2 each reconnect. A fourth, with retryCount 3 and no STATE_CONNECTED in
                // between to reset it, is reported as a failure.
                if (status == (0x85) && retryCount < GATT_CONNECT_RETRY_MAX_COUNT) {
                    serviceStatus.set(NOT_START);
                    connect();
                    retryCount ++;
                } else {
                    if (mHandshakeOkState) {
                        mDataListener.onConnectionDisabled(BleMLinkConnection.this);
                    } else {
                        mConnListener.onOpenFailed(mConnInfo, 403307);
                    }
                }
            }
        }
        
        // Only success opens setNotificationCV; after a failure the waiting thread times out and
        // reports 403326. With no extra list, the TLV descriptor finishes setup. With a list, each
        // write releases the waiter, but only the descriptor of the list's last entry, compared
        // case-insensitively, marks CONNECTED and reports the link enabled.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            LogUtil.i(TAG, "onDescriptorWrite with status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "Notification set success.");
                if (mMLCharacteristicList == null) {
                    setNotificationCV.open();
                    LogUtil.i(TAG, "mMLCharacteristicList null");
                    connectionStatus.set(CONNECTED);
                    reportConnectionEnabled();
                } else {
                    LogUtil.i(TAG, "mMLCharacteristicList not null");
                    MLCharacteristic mlc =
                            mMLCharacteristicList.get(mMLCharacteristicList.size() - 1);
                    String uuid = mlc.getCUUID();
                    LogUtil.d(TAG, "onDescriptorWrite invoked: " +
                            DeviceInfoUtils.toBehindHalfStrForPrint(uuid) +
                            ", D: " +
                            DeviceInfoUtils.toBehindHalfStrForPrint(
                                    descriptor.getCharacteristic().getUuid().toString()));

                    if (uuid.equalsIgnoreCase(descriptor.getCharacteristic().getUuid().toString())) {
                        connectionStatus.set(CONNECTED);
                        setNotificationCV.open();
                        reportConnectionEnabled();
                    } else {
                        setNotificationCV.open();
                    }
                }
            }
        }
        
        // Continues setup after the MTU reply, reporting 403310 on a non-success status. Otherwise
        // it logs every service and characteristic. It then starts a thread that finds the MBB
        // service, enables TLV notifications, and enables each extra characteristic in list order,
        // stopping at the first failure. A missing MBB service is only logged.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
            LogUtil.i(TAG, "onMtuChanged mtu: " + mtu + ", status: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "onServicesDiscovered status: " + status + " is not success");
                mConnListener.onOpenFailed(mConnInfo, 403310);
                return;
            }
            for (BluetoothGattService item : mBleGatt.getServices()) {
                LogUtil.i(TAG, "service: " + DeviceInfoUtils.toBehindHalfStrForPrint(item.getUuid().toString()));

                for (BluetoothGattCharacteristic itm : item.getCharacteristics()) {
                    LogUtil.i(TAG, "characteristic: " + DeviceInfoUtils.toBehindHalfStrForPrint(itm.getUuid().toString()));
                }
            }
            
            // Needs its own thread because each setCharacteristicMessage call blocks until
            // onDescriptorWrite, which arrives on the callback thread.
            new Thread() {
                @Override
                public void run() {
                    BluetoothGattService service = mBleGatt
                            .getService(MBB_SERVICE_UUID);
                    if (service != null) {
                        LogUtil.e(TAG, "BLE GATT Service find success.");
                        synchronized (mGattHandleLock) {
                            mWritePoint = service
                                    .getCharacteristic(TLV_UUID);
                            mNotifyPoint = service
                                    .getCharacteristic(TLV_UUID);
                        }
                        if (!setCharacteristicMessage()) {
                            LogUtil.e(TAG, "set notification failed");
                            return;
                        }
                        if (mMLCharacteristicList == null) {
                            LogUtil.i(TAG, "mMLCharacteristicList null");
                            return;
                        }

                        for (MLCharacteristic mllc : mMLCharacteristicList) {
                            String sUUID = mllc.getSUUID();
                            String cUUID = mllc.getCUUID();
                            // Entries with a missing or empty service or characteristic UUID are
                            // skipped rather than failing setup.
                            if (sUUID == null || sUUID.isEmpty() || cUUID == null || cUUID.isEmpty()) {
                                continue;
                            }

                            LogUtil.i(TAG, "select service: " + sUUID);

                            BluetoothGattService serviceEx = mBleGatt
                                    .getService(UUID.fromString(sUUID));
                            if (serviceEx == null) {
                                LogUtil.e(TAG, "serviceEx null");
                                mConnListener.onOpenFailed(mConnInfo, 403324);
                                return;
                            } else {
                                LogUtil.i(TAG, "BLE GATT Service find success.");
                                synchronized (mGattHandleLock) {
                                    BluetoothGattCharacteristic point = serviceEx
                                            .getCharacteristic(UUID.fromString(cUUID));
                                    if (point == null) {
                                        LogUtil.e(TAG, "point null");
                                        mConnListener.onOpenFailed(mConnInfo, 403321);
                                        return;
                                    } else if (mNotifyMap == null) {
                                        LogUtil.e(TAG, "mNotifyMap null");
                                        mConnListener.onOpenFailed(mConnInfo, 403323);
                                        return;
                                    }

                                    if (!setCharacteristicMessage(point)) {
                                        LogUtil.e(TAG, "set ex notification failed");
                                        return;
                                    }

                                    // Added only after its notification is enabled, so
                                    // onCharacteristicChanged routes this point's data as
                                    // transparent from then on.
                                    mNotifyMap.put(point, mllc);
                                }
                            }
                        }
                    } else {
                        LogUtil.e(TAG, "get service fail");
                    }
                }
            }.start();
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtil.i(TAG, "onReadRemoteRssi rssi: " + rssi + " status: " + status);
        }
        
        // Marks discovery finished even on failure, so a later STATE_CONNECTED can start discovery
        // again. On success it pauses 500 ms and requests the MTU; the rest of setup continues in
        // onMtuChanged.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onServicesDiscovered status: " + status);
            serviceStatus.set(DISCOVERED);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "onServicesDiscovered status: " + status + " is not success");
                mConnListener.onOpenFailed(mConnInfo, 403310);
                return;
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
                LogUtil.e(TAG, "sleep failed");
            }
            
            // A false return means the request was not started, so no onMtuChanged will follow and
            // 403322 is reported.
            boolean flag = gatt.requestMtu(MAX_REQUEST_MTU);
            LogUtil.i(TAG, "request mtu: " + flag);
            if (!flag) {
                mConnListener.onOpenFailed(mConnInfo, 403322);
            }
        }
    };

    @Override
    public void addRefCount() {
        refCount++;
        LogUtil.i(TAG, "refCount: " + refCount);
    }

    public void cancelConnectTimeout() {
        if (mHandler.hasMessages(CONNECT_TIMEOUT)) {
            LogUtil.d(TAG, "remove CONNECT_TIMEOUT msg");
            mHandler.removeMessages(CONNECT_TIMEOUT);
        }
    }

    /**
     * Returns 0 without work once CONNECTED. Otherwise opens a new LE GATT client with autoConnect
     * false and arms CONNECT_TIMEOUT. Errors reported, each returning -1: 403306 (no adapter),
     * 403308 (connectGatt returned null), 403311 (exception, stack trace stored in
     * ConnectionInfo). Reconnects from the GATT callback also come here, and each arms another
     * timeout.
     */
    @Override
    public int connect() {
        if (connectionStatus.get() == CONNECTED) {
            LogUtil.e(TAG, "connect: repeat connect " + CommonUtils.toSecureStringMAC(mConnInfo.getPeerMac()));
            return 0;
        }

        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e(TAG, "connect device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 403306);
                return -1;
            }

            int timeout = CONNECT_TIMEOUT_MS;
            // Example: connection function 1 gives a 30000 ms timeout; any other value gives 16000
            // ms.
            if (mConnInfo.getConnectionFunction() == 1) {
                timeout = BR_BOND_TIMEOUT_MS;
            }

            LogUtil.d(TAG, "start to connect device");
            mBleGatt = device.connectGatt(mContext,
                    false, mGattCallbackReceiver, BluetoothDevice.TRANSPORT_LE);

            if (mBleGatt == null) {
                LogUtil.e(TAG, "connect gatt return null");
                mConnListener.onOpenFailed(mConnInfo, 403308);
                return -1;
            }
            // Armed only after connectGatt succeeds. Nothing in this class removes it when setup
            // completes, so it stays queued for CONNECT_TIMEOUT to handle.
            Message msg = mHandler.obtainMessage(CONNECT_TIMEOUT);
            mHandler.sendMessageDelayed(msg, timeout);
        } catch (Exception e) {
            LogUtil.e(TAG, "connect exception: " + e.toString());
            reportStackTrace(e);
            mConnListener.onOpenFailed(mConnInfo, 403311);
            return -1;
        }

        return 0;
    }

    /**
     * Returns the count after the decrement; a count already at 0 stays 0.
     */
    public int decRefCount() {
        if (refCount > 0) {
            refCount--;
        }
        LogUtil.i(TAG, "refCount: " + refCount);

        return refCount;
    }

    /**
     * Disconnects and closes the client under the lock, clears the handshake flag and stops the
     * receiver. It also drops every queued handler message, including pending timeouts and
     * received data not yet delivered.
     */
    @Override
    public void disconnect() {
        synchronized (mGattHandleLock) {
            if (mBleGatt != null) {
                LogUtil.d(TAG, "disconnect device.");
                mBleGatt.disconnect();
                mBleGatt.close();
            }
        }
        mHandshakeOkState = false;
        unRegisterBtReceiver();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the handler thread from MSG_PAIR and works on the classic (BR) address. If not
     * bonded, it listens for bond and A2DP events, starts createBond and arms BOND_TIMEOUT (30000
     * ms), after which the receiver takes over. If already bonded, it posts MSG_CONNECT and
     * returns whether that was queued. Errors reported: 403111 (no device), 403112 (createBond
     * refused), 403113 (exception).
     */
    public boolean do_pair() {
        try {
            LogUtil.i(TAG, "do_pair");
            BluetoothDevice device = getBrDevice();
            if (device == null) {
                LogUtil.e(TAG, "pair device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 403111);
                return false;
            }
            if (BluetoothDevice.BOND_BONDED != device.getBondState()) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                filter.addAction(ACTION_A2DP_CONNECTION_STATE_CHANGED);
                // Registered before createBond so that the first bond-state broadcast cannot be
                // missed.
                mContext.registerReceiver(mDeviceStateReceiver, filter);

                if (BluetoothUtils.createBond(device)) {
                    /* wait device bond callback */
                    Message msg = mHandler.obtainMessage(BOND_TIMEOUT, device);
                    mHandler.sendMessageDelayed(msg, BOND_TIMEOUT_MS);
                } else {
                    LogUtil.e(TAG, "pair device but createBond false.");
                    mContext.unregisterReceiver(mDeviceStateReceiver);
                    mConnListener.onOpenFailed(mConnInfo, 403112);
                    return false;
                }
            } else {
                LogUtil.i(TAG, "device has been bonded. just connect");
                Message msg = mHandler.obtainMessage(MSG_CONNECT);
                return mHandler.sendMessageDelayed(msg, 0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "pair exception: " + e.toString());
            reportStackTrace(e);
            mConnListener.onOpenFailed(mConnInfo, 403113);
            return false;
        }

        return true;
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    /**
     * Uses the classic address from ConnectionInfo, while getDevice uses the peer address for the
     * LE link; the two may differ.
     */
    public BluetoothDevice getBrDevice() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return null;
        }

        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mConnInfo.getBrMac());
    }

    @Override
    public int getConnectType() {
        return mConnectType;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return mConnInfo;
    }

    /**
     * Returns null only when there is no default adapter; getRemoteDevice throws for a malformed
     * address.
     */
    @Override
    public BluetoothDevice getDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }

        return adapter.getRemoteDevice(mConnInfo.getPeerMac());
    }

    @Override
    public int getFd() {
        return 0;
    }

    @Override
    public long getGlobalSeqNum() {
        return 0;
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

    @Override
    public String getPeerSsid() {
        return null;
    }

    public String getPeerUdid() {
        LogUtil.i(TAG, "getPeerUdid " + DeviceInfoUtils.highAnonymousPrint(mUdid));
        return mUdid;
    }

    public String getPin() {
        LogUtil.i(TAG, "getPin");
        return mPin;
    }

    @Override
    public int getProtoVersion() {
        return mProtoVer;
    }

    @Override
    public long getSeqNum() {
        return 0;
    }

    @Override
    public int getType() {
        return 0xb000000;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    /**
     * Clears the need-bond flag in ConnectionInfo and posts MSG_PAIR, so do_pair runs on the
     * handler thread. The result says whether the message was queued, not whether pairing worked.
     */
    @Override
    public boolean pair() {
        mConnInfo.setIsNeedBond(false);
        Message msg = mHandler.obtainMessage(MSG_PAIR);
        return mHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * Encodes data as an MbbCommand, with the peer MAC and counter when encryption is on, and
     * sends it on the TLV path. The listener receives send's 0 or -1. An algorithm exception or a
     * null encoding reports -1 without sending. msgType and flags are not used.
     */
    @Override
    public void postBytes(int msgType, long sessionOid, int flags, byte[] data,
                          ISendListener listener) {
        MbbCommand msg = null;
        if (!nEncryptEnable) {
            msg = MbbCommand.encode(data);
        } else {
            try {
                // Example: a counter of 5 becomes 6 before encoding, while a counter of 0 stays 0
                // and is passed as 0.
                if (mEncryptCounter != 0) {
                    mEncryptCounter++;
                }
                msg = MbbCommand.encode(data, mContext, mConnInfo.getPeerMac(), mEncryptCounter);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(TAG, "postBytes exception " + e.toString());
                listener.onResult(sessionOid, -1);
                return;
            }
        }
        if (msg == null || msg.getMbbData() == null) {
            LogUtil.e(TAG, "postBytes: encode data return null");
            listener.onResult(sessionOid, -1);
            return;
        }
        // The listener is told what send returns.
        int ret = send(msg.getMbbData());
        listener.onResult(sessionOid, ret);
    }

    /**
     * The args map is ignored; the call goes to the five-argument form.
     */
    @Override
    public void postBytes(int msgType, long sessionOid, int flags, byte[] data, ISendListener listener, Map<String, Object> args) {
        postBytes(msgType, sessionOid, flags, data, listener);
    }

    /**
     * Wraps data into link packets and writes each packet in mMtu-byte chunks, one write
     * outstanding at a time, all under mGattHandleLock. Returns -1 if the client or write point is
     * missing, wrapping fails, a write is refused twice, or a callback does not arrive within
     * SEND_DATA_TIMEOUT_MS. Otherwise returns 0 after sleeping mInterval ms. Must not run on the
     * GATT callback thread, whose callback it waits for.
     */
    @Override
    public int send(byte[] data) {
        synchronized (mGattHandleLock) {
            if (mBleGatt == null || mWritePoint == null) {
                LogUtil.e(TAG, "mBleGatt is " + mBleGatt + " mWritePoint is " + mWritePoint);
                return -1;
            }
            // Read inside the lock that updateLinkParam also takes, so the chunk size cannot
            // change partway through a send.
            int size = mMtu;
            ArrayList<byte[]> arr = mLinkProto.wrapRequestPacket(data);
            if (arr == null) {
                LogUtil.e(TAG, "send device: wrapRequestPacket return null.");
                return -1;
            }
            
            int count = arr.size();
            
            for (int k = 0; k < count; k++) {
                byte[] sendData = arr.get(k);
                // i and j mark the chunk [i, j). Example with size 244: a 500-byte packet goes out
                // as [0,244), [244,488) and [488,500), where the last j is clamped from 732 to
                // 500.
                int i = 0, j = size;
                while (i < sendData.length) {
                    if (j > sendData.length) {
                        j = sendData.length;
                    }
    
                    byte[] item = Arrays.copyOfRange(sendData, i, j);
                    mWritePoint.setValue(item);
                    // The condition is closed before every write, and each chunk waits for its
                    // onCharacteristicWrite before the next one is written.
                    sendDataCV.close();
                    boolean flag = mBleGatt.writeCharacteristic(mWritePoint);
                    // A refused write is tried once more after 10 ms before the whole send fails.
                    if (!flag) {
                        LogUtil.d(TAG, "send data flag is " + flag);
                        try {
                            Thread.sleep(10);
                            flag = mBleGatt.writeCharacteristic(mWritePoint);
                        } catch (InterruptedException e) {
                            LogUtil.e(TAG, "ble send exception: " + e.getMessage());
                        }
                    }
                    if (!flag) {
                        LogUtil.e(TAG, "send data failed");
                        return -1;
                    }
                    if (!sendDataCV.block(SEND_DATA_TIMEOUT_MS)) {
                        LogUtil.d(TAG, "TLV failed Link-->Device: " + HexUtils.byteToHex(data));
                        return -1;
                    }
    
                    i = j;
                    j += size;
                }
                LogUtil.d(TAG, "Link-->Device: " + HexUtils.byteToHex(sendData));
            }
            // Every chunk has already waited up to SEND_DATA_TIMEOUT_MS (2000 ms) for its write
            // callback, so this wait only runs out when nothing was written.
            if (sendDataCV.block(SEND_DATA_TIMEOUT_MS)) {
                LogUtil.d(TAG, "TLV success Link-->Device: " + HexUtils.byteToHex(data));
            } else {
                LogUtil.d(TAG, "TLV failed Link-->Device: " + HexUtils.byteToHex(data));
                return -1;
            }
            try {
                // Spaces this send from the next. The lock is still held during the sleep, so
                // other senders wait as well.
                Thread.sleep(mInterval);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "send thread sleep exception: " + e.getMessage());
            }
        }
        return 0;
    }

    public void setConnectType(int type) {
        mConnectType = type;
    }

    /**
     * Replaces the ConnectionInfo used for addresses, error reports and timeouts. The extra
     * characteristic list read in the constructor is kept.
     */
    @Override
    public void setConnectionInfo(ConnectionInfo info) {
        mConnInfo = info;
    }

    /**
     * Example: setting 5 makes the next encrypted postBytes use 6, because postBytes increments
     * any non-zero counter before encoding.
     */
    @Override
    public void setEncryptCounter(long counter) {
        mEncryptCounter = counter;
    }

    @Override
    public void setEncryptEnable(boolean flag) {
        nEncryptEnable = flag;
    }

    @Override
    public void setHandshakeOkState(boolean flag) {
        mHandshakeOkState = flag;
    }

    /**
     * The udid is logged only in anonymised form.
     */
    public void setPeerUdid(String udid) {
        LogUtil.i(TAG, "setPeerUdid " + DeviceInfoUtils.highAnonymousPrint(udid));
        mUdid = udid;
    }

    public void setPin(String pin) {
        mPin = pin;
        LogUtil.i(TAG, "setPin");
    }
    
    /**
     * Joins the exception text and every stack frame, each followed by ';', into one string, logs
     * it and stores it in ConnectionInfo as the BT error info.
     */
    private void reportStackTrace(Exception e) {
        StringBuilder info = new StringBuilder();
        info.append(e.toString());
        info.append(";");

        StackTraceElement[] stackElements = e.getStackTrace();
        for (StackTraceElement element : stackElements) {
            info.append(element.toString());
            info.append(";");
        }

        String result = info.toString();
        LogUtil.d(TAG, " " + result);
        mConnInfo.setBTErrorInfo(result);
    }
    
    /**
     * Removes the classic bond if there is one, stores an empty key for the device address through
     * SafetyUtils, then disconnects. Returns false only when the device is missing (reporting
     * 403208) or an exception is thrown; the removeBond result is only logged.
     */
    @Override
    public boolean unpair() {
        LogUtil.d(TAG, "start to unpair device.");
        try {
            BluetoothDevice device = getBrDevice();
            if (device == null) {
                LogUtil.e(TAG, "pair device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 403208);
                return false;
            }

            if (BluetoothDevice.BOND_NONE != device.getBondState()) {
                boolean flag = BluetoothUtils.removeBond(device);
                LogUtil.d(TAG, "device remove bond " + flag);
            }
            SafetyUtils.setKeyToSharedpreferences(device.getAddress(), "",
                    mContext);
            disconnect();
        } catch (Exception e) {
            LogUtil.e(TAG, "unpair exception: " + e.toString());
            return false;
        }
        return true;
    }
    
    /**
     * mMtu is written under the lock, so a send in progress keeps its chunk size. The protocol is
     * re-initialised with the new frame size for later wrapping and parsing.
     */
    @Override
    public void updateLinkParam(int protoVersion, int mtu, int interval, int frameSize) {
        synchronized (mGattHandleLock) {
            mMtu = mtu;
        }
        mProtoVer = protoVersion;
        mInterval = interval;
        mFrameSize = frameSize;
        mLinkProto.init(frameSize);
    }

    /**
     * Takes effect at the end of the next send or transparent write.
     */
    @Override
    public void updateSendInterval(int interval) {
        mInterval = interval;
    }

    /**
     * Chooses the path by characteristic. Type 0 is a read through send(mlc, data). No
     * characteristic, or an empty service UUID, means TLV framing through send(data). Anything
     * else is a raw write to that characteristic. For a read, 0 only means the read started; the
     * value arrives later as MLC_TRANSPARENT_MSG_RECEIVE.
     */
    @Override
    public void postBytes(int msgType, long sessionOid, int flags, MLCharacteristic mlc, byte[] data, ISendListener listener) {
        if (mlc != null && mlc.getType() == 0) {
            LogUtil.i(TAG, "postBytes: Transparent read");
            listener.onResult(sessionOid, send(mlc, data));
            return;
        }

        int ret;
        if (mlc == null || mlc.getSUUID() == null || mlc.getSUUID().isEmpty()) {
            LogUtil.i(TAG, "postBytes: TLV");

            ret = send(data);
        } else {
            LogUtil.i(TAG, "postBytes: Transparent");
            ret = send(mlc, data);
        }
        listener.onResult(sessionOid, ret);
    }

    /**
     * Same routing as the listener form, but the result goes back to the caller. A type-0 read
     * returns 0 once send(mlc, data) has been called.
     */
    public int postBytes(MLCharacteristic mlc, byte[] data) {
        if (mlc != null && mlc.getType() == 0) {
            LogUtil.i(TAG, "postBytes: Transparent read");
            send(mlc, data);
            return 0;
        }

        if (mlc == null || mlc.getSUUID() == null || mlc.getSUUID().isEmpty()) {
            LogUtil.i(TAG, "postBytes: TLV");

            return send(data);
        } else {
            LogUtil.i(TAG, "postBytes: Transparent");
            return send(mlc, data);
        }
    }

    /**
     * Raw path: no link-layer framing, but the same mMtu chunking and per-chunk completion wait
     * as send. It still requires the TLV write point to have been found.
     */
    public int send(MLCharacteristic mlc, byte[] data) {
        synchronized (mGattHandleLock) {
            if (mBleGatt == null || mWritePoint == null) {
                LogUtil.e(TAG, "mBleGatt is " + mBleGatt + " mWritePoint is " + mWritePoint);
                return -1;
            }

            // A null mlc writes raw bytes to the TLV point. A non-null mlc with a null service
            // UUID takes the branch that reads the TLV characteristic.
            if (mlc == null || mlc.getSUUID() != null) {
                int size = mMtu;

                // Starts as the TLV point and is replaced by the characteristic named in mlc when
                // one is given.
                BluetoothGattCharacteristic writePoint = mWritePoint;
                if (mlc != null) {
                    BluetoothGattService service = mBleGatt
                            .getService(UUID.fromString(mlc.getSUUID()));
                    if (service == null) {
                        LogUtil.e(TAG, "sevice null");
                        return -1;
                    } else {
                        LogUtil.e(TAG, "BLE GATT Service find success.");
                        writePoint = service
                                .getCharacteristic(UUID.fromString(mlc.getCUUID()));
                    }
                }
                if (writePoint == null) {
                    LogUtil.e(TAG, "characteristic null");
                    return -1;
                }

                // Records mlc so onCharacteristicRead can match and deliver the value; 0 here
                // means only that the read was queued.
                if (mlc != null && mlc.getType() == 0) {
                    LogUtil.i(TAG, "read Transparent");
                    mMLReadCharacteristic = mlc;
                    return mBleGatt.readCharacteristic(writePoint) ? 0 : -1;
                }

                // Same chunking as the framed send, without link-layer wrapping. Example with size
                // 20: 45 bytes are written as 20, 20 and 5.
                int i =  0, j = size;
                while (i < data.length) {
                    if (j > data.length) {
                        j = data.length;
                    }

                    byte[] item = Arrays.copyOfRange(data, i, j);
                    writePoint.setValue(item);
                    sendDataCV.close();
                    boolean flag = mBleGatt.writeCharacteristic(writePoint);
                    if (!flag) {
                        LogUtil.d(TAG, "send data flag is " + flag);
                        try {
                            Thread.sleep(10);
                            flag = mBleGatt.writeCharacteristic(writePoint);
                        } catch (InterruptedException e) {
                            LogUtil.e(TAG, "ble send exception: " + e.getMessage());
                        }
                    }
                    if (!flag) {
                        LogUtil.e(TAG, "send data failed");
                        return -1;
                    }
                    if (!sendDataCV.block(SEND_DATA_TIMEOUT_MS)) {
                        LogUtil.d(TAG, "failed Link-->Device: " + HexUtils.byteToHex(data));
                        return -1;
                    }

                    i = j;
                    j += size;
                }
                if (sendDataCV.block(SEND_DATA_TIMEOUT_MS)) {
                    LogUtil.d(TAG, "success Link-->Device: " + HexUtils.byteToHex(data));
                } else {
                    LogUtil.d(TAG, "failed Link-->Device: " + HexUtils.byteToHex(data));
                    return -1;
                }
                try {
                    Thread.sleep(mInterval);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "send thread sleep exception: " + e.getMessage());
                }
                return 0;
            } else {
                LogUtil.i(TAG, "read TLV");
                // The value comes back through onCharacteristicRead and is posted as MSG_RECEIVE
                // for parsing.
                boolean flag = mBleGatt.readCharacteristic(mWritePoint);
                return !flag ? -1 : 0;
            }
        }
    }
}
