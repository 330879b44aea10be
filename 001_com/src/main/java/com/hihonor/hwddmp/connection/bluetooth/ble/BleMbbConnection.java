/*
 * Runs a BLE GATT link to the one peer whose MAC is held in the connection info. It covers
 * bonding, connecting, service discovery, MTU negotiation, notification setup, and framed sending
 * and receiving. connect() opens GATT, and the callbacks then move through discovery, the MTU
 * request, characteristic lookup and the descriptor write until the client listener hears
 * onConnectionEnabled. Outgoing bytes are optionally encrypted, wrapped by the link protocol, cut
 * into MTU-sized fragments and queued. One fragment at a time goes out through MSG_WRITE and
 * onCharacteristicWrite, gated by mWriteFlag under mGattHandleLock. Incoming notifications are
 * parsed on the handler thread and passed to the data listener.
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.bluetooth.BluetoothUtils;
import com.hihonor.hwddmp.connection.bluetooth.mbb.BtMbbManager;
import com.hihonor.hwddmp.connection.bluetooth.mbb.IDeviceService;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbCommand;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbLinkProtoArgv;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbLinkProtoV2Impl;
import com.hihonor.hwddmp.ddmpdfx.dfxmanager.WearDfxManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class BleMbbConnection implements IDeviceService, IConnection {
    // 配对超时, 单位：ms
    private static final int BOND_TIMEOUT_MS = 16000;

    // 连接超时, 单位：ms
    private static final int CONNECT_TIMEOUT_MS = 16000;

    /**
     * send() rejects the queue only when it holds more than this many fragments after enqueueing,
     * so 1000 pending fragments pass and 1001 clear the whole queue.
     */
    private static final int MAX_QUEUE_SIZE = 1000;

    /**
     * What-codes for messages posted to mHandler; MessageHandler switches on these values, so each
     * must stay distinct.
     */
    private static final int MSG_BOND_TIMEOUT = 9;

    private static final int MSG_BONDED = 11;

    private static final int MSG_CONNECT = 2;

    private static final int MSG_CONNECT_ENABLED = 6;

    private static final int MSG_CONNECT_TIMEOUT = 8;

    private static final int MSG_DISCOVER_SERVICE = 5;

    private static final int MSG_PAIR = 1;

    private static final int MSG_RECEIVE = 4;

    private static final int MSG_SEND = 3;

    private static final int MSG_WRITE = 7;

    /**
     * MTU requested in onServicesDiscovered; the granted value reported to onMtuChanged may be
     * smaller.
     */
    private static final int MTU_DEFAULT_SIZE = 256;

    /**
     * Subtracted from the negotiated MTU to get the payload per fragment, e.g. a granted 256 gives
     * mMtu 253.
     */
    private static final int MTU_LINK_LAYER_HEADER_LENGTH = 3;

    /**
     * Pause in ms taken on the callback thread between a successful discovery and requestMtu.
     */
    private static final int MTU_REQUEST_INTERVAL_TIME_MS = 50;

    /**
     * Asset holding a JSON array of device-name substrings, read by getMtu.
     */
    private static final String MTU_WHITE_LIST_FILE_NAME = "wear_mtu_white_list.json";

    /**
     * writeToBle retries a refused write up to this many times, REWRITE_TIME_INTERVAL_BASE ms
     * apart, so one fragment makes at most 11 attempts and sleeps about 30 ms in total.
     */
    private static final int REWRITE_COUNT = 10;

    private static final int REWRITE_TIME_INTERVAL_BASE = 3;

    private static final String TAG = "BleMbbConnection";

    /**
     * Set in onMtuChanged under mGattHandleLock and cleared in disconnect(); send() and MSG_WRITE
     * treat null as "link not ready".
     */
    private BluetoothGattCharacteristic mNotifyPoint;

    private BluetoothGattCharacteristic mWritePoint;

    /**
     * Set once the peer is bonded; on a GATT disconnect it decides between onConnectionDisabled
     * (true) and onOpenFailed (false). disconnect() resets it.
     */
    private boolean mHandshakeOkState = false;

    /**
     * True means no characteristic write is in flight, so the next send() may start a write chain.
     * It is read and changed under mGattHandleLock.
     */
    private boolean mWriteFlag = true;

    /**
     * Fragment size in bytes used by send(): 244 from the constructor, then the granted MTU minus
     * 3, then the result of getMtu in updateLinkParam.
     */
    private int mMtu = 0;

    /**
     * Milliseconds send() sleeps after queuing each fragment; 0 means no delay.
     */
    private int mInterval = 3;

    private int mProtoVer = 0;

    /**
     * Frame size handed to the link protocol; updateLinkParam sets it to the smaller of the peer's
     * frame size and MTU.
     */
    private int mFrameSize = 0;

    /**
     * Counter passed to the encrypting encoders. postBytes raises it by one before each encrypted
     * post, but only when it is already nonzero: set to 5, the next post uses 6, while 0 stays 0.
     */
    private long mEncryptCounter = 0;

    private boolean nEncryptEnable = false;

    /**
     * postBytes accepts only mode 1 (MbbCommand.encode with key material) and mode 4 (encodeGcm)
     * when encryption is enabled.
     */
    private int nEncryptMode = 0;

    private MbbLinkProtoV2Impl mLinkProto = null;

    private ConnectionInfo mConnInfo = null;

    private IConnectionListener mDataListener = null;

    private IConnectionClientListener mConnListener = null;

    private BluetoothGatt mBleGatt = null;

    /**
     * mGattHandleLock guards the GATT handle, both characteristics and mWriteFlag. mPkgLock guards
     * the fragment queue. Code that holds both always takes mGattHandleLock first and mPkgLock
     * inside it.
     */
    public final Object mGattHandleLock = new Object();
    public final Object mPkgLock = new Object();

    /**
     * FIFO of MTU-sized fragments waiting to be written; filled by send() and drained one entry
     * per write callback.
     */
    private volatile LinkedList<byte[]> mPkgQueue = new LinkedList<>();

    /**
     * Stored by setLinkParamReceived and read back by isReceivedLinkParam; nothing else here uses
     * it.
     */
    private boolean linkParamReceived = false;

    /**
     * GATT callbacks do little work themselves: receive and discovery are posted to mHandler, and
     * each step of connection setup starts the next asynchronous GATT request.
     */
    private final BluetoothGattCallback mGattCallbackReceiver = new BluetoothGattCallback() {
        /**
         * 收到设备通知的数据时调用此回调函数，应用层不需要再次调用GATT的读写功能
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Posting the raw value keeps parsing on the handler thread, so notifications are
            // handled one at a time in arrival order.
            Message msgObj = mHandler.obtainMessage(MSG_RECEIVE, data);
            mHandler.sendMessage(msgObj);
        }

        /**
         * 读到BLE返回的数据时
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int state) {
            LogUtil.d(TAG, "onCharacteristicRead: no implement!");
        }

        /**
         * 写成功后收到此回调
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // After each write callback the next queued fragment is posted, or mWriteFlag goes back
            // to true when the queue is empty so that the next send() starts a new chain. A
            // non-success status is logged and handled the same way.
            synchronized (mGattHandleLock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.d(TAG, TextBuilders.concatInt("onCharacteristicWrite: SDK-->Device success, status: ", status));
                } else {
                    LogUtil.d(TAG, TextBuilders.concatInt("onCharacteristicWrite: SDK-->Device error status: ", status));
                }
                final byte[] pkg = pollPkg();
                if (pkg == null) {
                    mWriteFlag = true;
                } else {
                    mWriteFlag = false;
                    Message msgObj = mHandler.obtainMessage(MSG_WRITE, pkg);
                    mHandler.sendMessage(msgObj);
                }
            }
        }

        /**
         * 当设备连接或者断开连接时的状态发生改变之后调用
         *
         * newState 分为四种 STATE_CONNECTED,STATE_CONNECTING, STATE_DISCONNECTED,STATE_DISCONNECTING
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.d(TAG, TextBuilders.concatIntPair("onConnectionStateChange: status: ", status, " newState: ", newState));
            // Adopts the callback's handle when none is stored, so the discovery and MTU steps
            // have a GATT object to use.
            if (mBleGatt == null) {
                LogUtil.e(TAG, "onConnectionStateChange: mBluetoothGatt is null");
                mBleGatt = gatt;
            }

            // 连接成功
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                LogUtil.d(TAG, "onConnectionStateChange: connected to GATT server.");

                // Service discovery is started from the handler thread, not from inside this
                // callback.
                mHandler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, 0);
            }
            // 断开连接
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.d(TAG, "onConnectionStateChange: disconnected from GATT server.");
                // Removing the pending connect timeout keeps it from firing a second failure
                // report after the disconnect.
                cancelConnectTimeout();
                if (mHandshakeOkState) {
                    mDataListener.onConnectionDisabled(BleMbbConnection.this);
                } else {
                    // Before bonding completes, a disconnect counts as a failed open, not as a
                    // lost connection.
                    mConnListener.onOpenFailed(mConnInfo, 402307);
                }
            }
        }

        /**
         * 往BLE写descriptor的时候收到此回调，
         * 只在注册notify的时候使用
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtil.d(TAG, TextBuilders.concatInt("onDescriptorWrite with status: ", status));
            // A failed descriptor write reports nothing here; the connect timeout, if still
            // queued, is what reports the failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, "onDescriptorWrite: Notification set success.");
                WearDfxManager.getInstance().recordConnectBtEndTime(mConnInfo.getPeerDeviceID());
                // Re-arms the write gate so the first send() on the new link starts a write chain.
                mWriteFlag = true;
                mConnListener.onConnectionEnabled(BleMbbConnection.this);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogUtil.i(TAG, TextBuilders.concatIntPair("onMtuChanged mtu: ", mtu, ", status: ", status));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d(TAG, CommonHelpers.concatIntSuffix("onServicesDiscovered status: ", status, " is not success"));
                mConnListener.onOpenFailed(mConnInfo, 402324);
                return;
            }
            // E.g. a peer granting 185 yields 182-byte fragments. updateLinkParam can later
            // replace this value.
            mMtu = mtu - MTU_LINK_LAYER_HEADER_LENGTH; // 去掉链路层头长度

            // If the service is absent, nothing is reported here and setup stalls until the
            // connect timeout fires.
            BluetoothGattService mSvc = mBleGatt.getService(UUID.fromString("c5f0ad48-cc27-48fd-9f67-8dc8e8f4a9cb"));
            if (null != mSvc) {
                LogUtil.i(TAG, "onServicesDiscovered: BLE GATT Service UUID find success.");
                // The characteristics are assigned under the lock because send() and MSG_WRITE
                // test them for null to decide whether the link is ready.
                synchronized (mGattHandleLock) {
                    mWritePoint = mSvc.getCharacteristic(UUID.fromString("2a5fc8bd-3de4-43cb-9449-354bcdeccc70"));
                    mNotifyPoint = mSvc.getCharacteristic(UUID.fromString("a563d757-b216-48bc-8a0f-e8dde1f916aa"));
                }
                // Next setup step: enable notifications; completion arrives in onDescriptorWrite.
                setCharacteristicMessage();
            }
        }

        /**
         * 读到BLE的Rssi时收到此回调
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtil.d(TAG, TextBuilders.concatIntPair("onReadRemoteRssi rssi: ", rssi, " status: ", status));
        }

        /**
         * 当调用discoverServices(),并且发现到新的远程服务此函数会被调用
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.d(TAG, TextBuilders.concatInt("onServicesDiscovered status: ", status));
            // 与BLE连接状态
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 协商mtu
                try {
                    Thread.sleep(MTU_REQUEST_INTERVAL_TIME_MS);
                } catch (Exception e) {
                    LogUtil.e(TAG, "sleep failed");
                }
                // False means the request was not started, so the open fails at once. Otherwise
                // setup continues in onMtuChanged.
                boolean result = gatt.requestMtu(MTU_DEFAULT_SIZE);
                LogUtil.i(TAG, CommonHelpers.concatBoolean("request mtu: ", result));
                if (!result) {
                    mConnListener.onOpenFailed(mConnInfo, 402323);
                }
            } else {
                LogUtil.d(TAG, CommonHelpers.concatIntSuffix("onServicesDiscovered status: ", status, " is not success"));
                mConnListener.onOpenFailed(mConnInfo, 402310);
            }
        }
    };

    /**
     * Registered by pair() for bond state changes. It acts only on events for this connection's
     * device and unregisters itself on BONDED or NONE.
     */
    private BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Intents without a device extra are ignored.
            if (device == null) {
                return;
            }
            LogUtil.d(TAG, "onReceive: " + device.getName() + " intent " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 发现设备
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 搜索结束
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // 设备配对状态改变
                if (!device.equals(getDevice())) {
                    return;
                }

                // A missing extra yields -1, which matches no branch, so the event is ignored.
                int realBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if (realBondState == BluetoothDevice.BOND_BONDED) {
                    LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_BONDED");
                    try {
                        // Unregistering can throw IllegalArgumentException when the receiver is
                        // already unregistered, e.g. by unpair() or disconnect(); that case is
                        // only logged.
                        mContext.unregisterReceiver(mDeviceStateReceiver);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e("repeat unregisterReceiver: " + e.getMessage());
                    }
                    // Marks the handshake, stops the bond timeout and then posts
                    // MSG_CONNECT_ENABLED, so BtMbbManager is told on the handler thread.
                    setHandshakeOkState(true);
                    cancelBondTimeout();
                    Message msgObj = mHandler.obtainMessage(MSG_CONNECT_ENABLED);
                    mHandler.sendMessageDelayed(msgObj, 0);
                } else if (realBondState == BluetoothDevice.BOND_BONDING) {
                    LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_BONDING");
                } else if (realBondState == BluetoothDevice.BOND_NONE) {
                    LogUtil.d(TAG, "onReceive: " + device.getName() + " BOND_NONE");
                    try {
                        mContext.unregisterReceiver(mDeviceStateReceiver);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e("repeat unregisterReceiver: " + e.getMessage());
                    }
                    // The reason is read by its string key, and Integer.MIN_VALUE means it was
                    // absent. It is kept in the connection info as BT error info before the
                    // failure is reported.
                    int unBondReason = intent.getIntExtra("android.bluetooth.device.extra.REASON", Integer.MIN_VALUE);
                    LogUtil.e(TextBuilders.concatInt("unBondReason: ", unBondReason));
                    mConnInfo.setBTErrorInfo("unBondReason: " + unBondReason);
                    cancelBondTimeout();
                    mConnListener.onOpenFailed(mConnInfo, 402113);
                }
            }
        }
    };

    private Context mContext;

    private final Handler mHandler;

    private final HandlerThread mHandlerThread;

    /**
     * 构造BleMbbConnection
     *
     * @param context  Application Context
     * @param conninfo ConnectionInfo
     * @param cliListener IConnectionClientListener
     * @param subListener IConnectionListener
     */
    public BleMbbConnection(Context context, ConnectionInfo conninfo, IConnectionClientListener cliListener,
        IConnectionListener subListener) {
        mContext = context;
        mConnInfo = conninfo;
        mConnListener = cliListener;
        mDataListener = subListener;
        // Defaults in force until onMtuChanged and updateLinkParam: 244-byte fragments and frames,
        // protocol version 2, no send delay, and encryption off with mode 1.
        mMtu = 244;
        mInterval = 0;
        mProtoVer = 2;
        mFrameSize = 244;
        nEncryptEnable = false;
        nEncryptMode = 1;

        mLinkProto = new MbbLinkProtoV2Impl();
        // The link protocol is initialised with the frame size here and re-initialised whenever
        // updateLinkParam changes it.
        mLinkProto.init(new MbbLinkProtoArgv(mFrameSize));

        // Each connection owns its own looper thread. disconnect() quits it, and messages posted
        // after that are not handled.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new MessageHandler(mHandlerThread.getLooper());
    }

    /**
     * Called when bonding ends, either way, in the broadcast receiver.
     */
    private void cancelBondTimeout() {
        LogUtil.i(TAG, "cancel bond timeout");
        if (mHandler.hasMessages(MSG_BOND_TIMEOUT)) {
            mHandler.removeMessages(MSG_BOND_TIMEOUT);
        }
    }

    /**
     * Returns false only when more than MAX_QUEUE_SIZE fragments are pending.
     */
    private boolean checkQueueSize() {
        synchronized (mPkgLock) {
            if (mPkgQueue.size() > MAX_QUEUE_SIZE) {
                LogUtil.e(TAG, "mPkgQueue size reach upper limit ");
                return false;
            }

            return true;
        }
    }

    /**
     * Drops every pending fragment, including any left from earlier send() calls.
     */
    private void clearQueue() {
        synchronized (mPkgLock) {
            mPkgQueue.clear();
        }
    }

    /**
     * Returns min(currentMtu, peerMtu) only when the device name contains one of the strings in the asset
     * JSON array. The match is a substring match. For example, with currentMtu 253 and peerMtu 300 a listed
     * device gets 253 and an unlisted one 300. A missing device, an empty name, a read failure or
     * a parse failure all return peerMtu.
     */
    private int getMtu(int currentMtu, int peerMtu) {
        // A missing asset throws IOException, which is caught below, so the peer MTU is returned.
        try (InputStream inputStream = mContext.getAssets().open(MTU_WHITE_LIST_FILE_NAME)) {
            BluetoothDevice bluetoothDevice = getDevice();
            if (bluetoothDevice == null) {
                LogUtil.e(TAG, "getMtu: Device not found.");
                return peerMtu;
            }
            String deviceName = bluetoothDevice.getName();
            if (TextUtils.isEmpty(deviceName)) {
                // When the system has no name for the device, the name from the connection's
                // DeviceInfo is tried instead.
                DeviceInfo deviceInfo = getConnectionInfo().getDeviceInfo();
                if (deviceInfo != null) {
                    deviceName = deviceInfo.getDeviceName();
                }
                if (TextUtils.isEmpty(deviceName)) {
                    LogUtil.e(TAG, "getMtu: Device name is null or empty.");
                    return peerMtu;
                }
            }
            // available() is taken as the full asset length and read in one call. A read of zero
            // bytes or fewer falls back to peerMtu.
            byte[] bytes = new byte[inputStream.available()];
            int ret = inputStream.read(bytes);
            if (ret <= 0) {
                LogUtil.e(TAG, "getMtu: Read bytes error.");
                return peerMtu;
            }
            JSONArray mysArray = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < mysArray.length(); i++) {
                if (deviceName.contains(mysArray.getString(i))) {
                    LogUtil.i(TAG, "getMtu: Device is in white list, updatedMtu = " + peerMtu);
                    return Math.min(currentMtu, peerMtu);
                }
            }
        } catch (IOException | JSONException e) {
            LogUtil.e(TAG, "updateMtu: Json parse fail: " + e.getLocalizedMessage());
        }
        return peerMtu;
    }

    /**
     * Appends at the tail, so fragments are written in the order send() queued them.
     */
    private void offerPkg(byte[] pkg) {
        synchronized (mPkgLock) {
            if (mPkgQueue != null) {
                mPkgQueue.offerLast(pkg);
            }
        }
    }

    /**
     * Removes and returns the head, or null when the queue is empty; callers use null to mean the
     * write chain has ended.
     */
    private byte[] pollPkg() {
        synchronized (mPkgLock) {
            if (mPkgQueue.isEmpty()) {
                return null;
            } else {
                return mPkgQueue.pollFirst();
            }
        }
    }

    /**
     * Stores "exception;frame;frame;...;" in the connection info as BT error info, one entry per
     * stack frame, each followed by a semicolon.
     */
    private void reportStackTrace(Exception exp) {
        StringBuilder sb = new StringBuilder();

        // get exception msg
        sb.append(exp.toString()).append(";");

        // get stack info
        StackTraceElement[] traceElements = exp.getStackTrace();

        // get classname & methodname & linenumber
        for (StackTraceElement traceElement : traceElements) {
            sb.append(traceElement.toString()).append(";");
        }

        String errorInfo = sb.toString();
        mConnInfo.setBTErrorInfo(errorInfo);
    }

    /**
     * Enables local notification on the notify characteristic, then writes the enable value to its
     * notification descriptor. The outcome arrives asynchronously in onDescriptorWrite. Without
     * the characteristic the open fails; without the descriptor nothing more happens here.
     */
    private void setCharacteristicMessage() {
        LogUtil.d(TAG, "enter setCharacteristicMessage.");
        if (mNotifyPoint == null) {
            mConnListener.onOpenFailed(mConnInfo, 402309);
            return;
        }
        int properties = mNotifyPoint.getProperties();
        if ((properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBleGatt.setCharacteristicNotification(mNotifyPoint, true);
            BluetoothGattDescriptor descriptor =
                mNotifyPoint.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                LogUtil.d(TAG, "setCharacteristicMessage: Start to set Notification.");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean writeDescriptorResult = mBleGatt.writeDescriptor(descriptor);
                LogUtil.d(TAG, CommonHelpers.concatBoolean("setCharacteristicMessage: writeDescriptorResult = ", writeDescriptorResult));
            }
        }
    }

    /**
     * Runs on the handler thread from MSG_WRITE. It returns false on null input, on a missing
     * link, or after the first attempt and all retries are refused. An interrupted sleep uses up a
     * retry without writing. While it retries, other handler messages wait.
     */
    private boolean writeToBle(byte[] pkg) {
        if (pkg == null) {
            return false;
        }

        if (mWritePoint == null || mBleGatt == null) {
            LogUtil.e(TAG, "writeToBle: mWritePoint is " + mWritePoint + ", mBleGatt is " + mBleGatt);
            return false;
        }

        mWritePoint.setValue(pkg);
        boolean flag = mBleGatt.writeCharacteristic(mWritePoint);
        if (!flag) {
            LogUtil.e(TAG, "writeToBle: flag is false, write fail");
            for (int i = 0; i < REWRITE_COUNT; i++) {
                try {
                    // 延迟3ms后重试
                    Thread.sleep(REWRITE_TIME_INTERVAL_BASE);
                    flag = mBleGatt.writeCharacteristic(mWritePoint);
                    if (flag) {
                        return true;
                    }
                    LogUtil.d(TAG, (i + 1) + ": Re-send: " + flag);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "ble send exception: " + e.getMessage());
                }
            }
            LogUtil.e(TAG, "writeToBle: writeCharacteristic failed");
            return false;
        }
        return true;
    }

    /**
     * 取消连接超时
     */
    public void cancelConnectTimeout() {
        if (mHandler.hasMessages(MSG_CONNECT_TIMEOUT)) {
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        }
    }

    /**
     * 蓝牙连接
     *
     * @return 0-连接成功; -1-连接失败
     */
    @Override
    public int connect() {
        // A stored GATT handle is taken as an attempt already in progress: connect() returns 0
        // without a second connectGatt.
        if (mBleGatt != null) {
            LogUtil.e(TAG, "connect: repeat connect " + CommonUtils.toSecureStringMAC(mConnInfo.getPeerMac()));
            return 0;
        }

        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e(TAG, "connect device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 402306);
                return -1;
            }

            LogUtil.d(TAG, "start to connect device.");

            // 建立连接, 里面会多次回调onConnectionStateChange
            mBleGatt = device.connectGatt(mContext, false, mGattCallbackReceiver);
            if (mBleGatt == null) {
                LogUtil.e(TAG, "connect gatt return null");
                mConnListener.onOpenFailed(mConnInfo, 402308);
                return -1;
            }

            // add timeout msg
            Message msgObj = mHandler.obtainMessage(MSG_CONNECT_TIMEOUT);
            mHandler.sendMessageDelayed(msgObj, CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            LogUtil.e(TAG, "connect exception: " + e.toString());
            reportStackTrace(e);
            mConnListener.onOpenFailed(mConnInfo, 402311);
            return -1;
        }

        return 0;
    }

    @Override
    public void disconnect() {
        // Clears the GATT handle, characteristics and write gate under the same lock send() uses,
        // so a concurrent send() sees either the old link or none.
        synchronized (mGattHandleLock) {
            if (mBleGatt != null) {
                mBleGatt.disconnect();
                mBleGatt.close();
                LogUtil.e(TAG, "disconnect: close gatt success");
            }
            mBleGatt = null;
            mWritePoint = null;
            mNotifyPoint = null;
            mWriteFlag = true;
        }
        mHandshakeOkState = false;
        try {
            mContext.unregisterReceiver(mDeviceStateReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "repeat unregisterReceiver: " + e.getMessage());
        }
        // Drops every pending message, including timeouts and queued writes, then ends the looper
        // thread, so this object does no more handler work.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return mConnInfo;
    }

    @Override
    public BluetoothDevice getDevice() {
        // Looks the device up from the stored MAC on every call; returns null when the platform
        // has no Bluetooth adapter.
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
    public boolean getHandshakeOkState() {
        return mHandshakeOkState;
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
        return 150994944;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isReceivedLinkParam() {
        return linkParamReceived;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    /**
     * 蓝牙配对
     *
     * @return 配对
     */
    @Override
    public boolean pair() {
        // Clears the need-bond flag before any outcome is known, so it stays cleared even if
        // pairing fails.
        mConnInfo.setIsNeedBond(false);

        LogUtil.d(TAG, "bluetooth system pair in");

        // 配对前先不进行连接超时监控
        cancelConnectTimeout();

        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e(TAG, "pair device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 402111);
                return false;
            }

            // Already bonded: connection enabled is signalled at once on the caller's thread.
            // Otherwise the receiver is registered, a bond is started only from BOND_NONE
            // (BOND_BONDING just waits), and the 16 s bond timeout is armed.
            int bondState = device.getBondState();
            LogUtil.d(TAG, "device bond state: " + bondState);
            if (bondState == BluetoothDevice.BOND_BONDED) { // 配对成功 则通知连接使能
                setHandshakeOkState(true);
                BtMbbManager.getInstance().handleConnectEnabled(this);
            } else {
                IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                // 注册状态改变广播
                mContext.registerReceiver(mDeviceStateReceiver, mFilter);
                if (bondState == BluetoothDevice.BOND_NONE) {
                    // If the bond request is refused, the receiver is removed again so no stale
                    // registration is left.
                    boolean createBondRet = BluetoothUtils.createBond(device);
                    if (!createBondRet) {
                        LogUtil.e(TAG, "pair device but createBond false.");
                        try {
                            mContext.unregisterReceiver(mDeviceStateReceiver);
                        } catch (IllegalArgumentException e) {
                            LogUtil.e(TAG, "repeat unregisterReceiver: " + e.getMessage());
                        }
                        mConnListener.onOpenFailed(mConnInfo, 402112);
                        return false;
                    }
                }

                // add bond timeout msg
                Message msgObj = mHandler.obtainMessage(MSG_BOND_TIMEOUT);
                // MSG_BOND_TIMEOUT fires only if the receiver has not cancelled it on BONDED or
                // NONE first.
                mHandler.sendMessageDelayed(msgObj, BOND_TIMEOUT_MS);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "pair exception: " + e.toString());
            reportStackTrace(e);
            mConnListener.onOpenFailed(mConnInfo, 402113);
            return false;
        }

        return true;
    }

    @Override
    public void postBytes(int channelId, long sessionId, int opt, byte[] data, ISendListener listener) {
        // data must hold at least two bytes, since the log reads data[0] and data[1].
        LogUtil.i(TAG, "send: " + data[0] + "-" + data[1]);

        MbbCommand cmd = null;

        // Plain encoding is used when encryption is off or opt is 1. With encryption on and opt 0,
        // mode 1 and mode 4 pick the encoder. Any other combination, e.g. encryption on with opt
        // 2, is logged and returns without calling the listener.
        if (!nEncryptEnable || opt == 1) {
            cmd = MbbCommand.encode(data);
        } else if (nEncryptEnable && opt == 0 && nEncryptMode == 1) {
            try {
                // The counter only advances once it has been set nonzero by setEncryptCounter.
                if (mEncryptCounter != 0) {
                    mEncryptCounter = mEncryptCounter + 1;
                }
                cmd = MbbCommand.encode(data, mContext, mConnInfo.getPeerMac(), mEncryptCounter);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(TAG, "postBytes exception " + e.toString());
                listener.onResult(sessionId, -1);
                return;
            }
        } else if (nEncryptEnable && opt == 0 && nEncryptMode == 4) {
            try {
                if (mEncryptCounter != 0) {
                    mEncryptCounter = mEncryptCounter + 1;
                }
                cmd = MbbCommand.encodeGcm(data, mContext, mConnInfo.getPeerMac(), mEncryptCounter);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(TAG, "postBytes exception " + e.toString());
                listener.onResult(sessionId, -1);
                return;
            }
        } else {
            LogUtil.e(TAG, "postBytes: invalid parameter, encryptMode:" + nEncryptMode);
            return;
        }

        // The listener gets 0 after the encoded bytes are passed to send(), and -1 when encoding
        // produced nothing.
        if (cmd != null && cmd.getMbbData() != null) {
            send(cmd.getMbbData());
            listener.onResult(sessionId, 0);
        } else {
            LogUtil.e(TAG, "postBytes: encode data return null");
            listener.onResult(sessionId, -1);
        }
    }

    @Override
    public int send(byte[] data) {
        // The whole method runs under mGattHandleLock, so one call's fragments stay contiguous in
        // the queue and the mWriteFlag test cannot race onCharacteristicWrite.
        synchronized (mGattHandleLock) {
            // mbb链路准备不好不能发数据
            if ((mBleGatt == null) || (mWritePoint == null)) {
                LogUtil.e(TAG, "mBleGatt is " + mBleGatt + " mWritePoint is " + mWritePoint);
                return -1;
            }

            // The link protocol splits data into frames no larger than mFrameSize; null aborts
            // before anything is queued.
            ArrayList<byte[]> pkgList = mLinkProto.wrapRequestPacket(data);
            if (pkgList == null) {
                LogUtil.e(TAG, "send device: wrapRequestPacket return null.");
                return -1;
            }

            for (int k = 0; k < pkgList.size(); k++) {
                byte[] pkg = pkgList.get(k);
                int readPosition = 0;
                int mMtuSize = mMtu;

                // Each frame is cut into mMtu-byte fragments. E.g. a 600-byte frame with mMtu 253
                // gives 253, 253 and 94 bytes.
                while (readPosition < pkg.length) {
                    int nextPosition = readPosition + mMtuSize;
                    if (nextPosition > pkg.length) {
                        nextPosition = pkg.length;
                    }

                    byte[] onePkg = Arrays.copyOfRange(pkg, readPosition, nextPosition);

                    offerPkg(onePkg);

                    try {
                        // 按发送间隔延迟
                        Thread.sleep(mInterval);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "send thread sleep exception: " + e.getMessage());
                    }

                    readPosition += mMtu;
                }
            }

            // The limit is checked after enqueueing. On overflow all pending fragments are
            // discarded and an open failure is reported, not just a send error.
            if (!checkQueueSize()) {
                clearQueue();
                mConnListener.onOpenFailed(mConnInfo, 402403);
                return -1;
            }

            // Starts a chain only when no write is in flight; otherwise onCharacteristicWrite will
            // reach these fragments when earlier ones complete.
            if (mWriteFlag) {
                LogUtil.d(TAG, " send: mWriteFlag is true, do writeToBle");
                final byte[] pkg = pollPkg();
                if (pkg != null) {
                    mWriteFlag = false;
                    Message msgObj = mHandler.obtainMessage(MSG_WRITE, pkg);
                    mHandler.sendMessage(msgObj);
                } else {
                    LogUtil.d(TAG, " send: pkg is null, dont do writeToBle");
                }
            }

            return 0;
        }
    }

    @Override
    public void setConnectionInfo(ConnectionInfo conninfo) {
        mConnInfo = conninfo;
    }

    @Override
    public void setEncryptCounter(long counter) {
        mEncryptCounter = counter;
    }

    @Override
    public void setEncryptEnable(boolean enable) {
        nEncryptEnable = enable;
    }

    @Override
    public void setHandshakeOkState(boolean okstate) {
        mHandshakeOkState = okstate;
    }

    @Override
    public void setLinkParamReceived(boolean received) {
        linkParamReceived = received;
    }

    /**
     * 蓝牙解配
     *
     * @return 解配
     */
    @Override
    public boolean unpair() {
        // Cancels any bonding in progress, removes an existing bond, or does nothing when
        // unbonded, which counts as success. Only on success are the receiver and the link torn
        // down; disconnect() also ends the handler thread.
        LogUtil.d(TAG, "start to unpair device.");
        cancelConnectTimeout();

        boolean result = false;
        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e(TAG, "pair device but get device is null.");
                mConnListener.onOpenFailed(mConnInfo, 402208);
                return false;
            }
            int bondstate = device.getBondState();
            LogUtil.i(TAG, "unpair(): device state: " + bondstate);
            if (BluetoothDevice.BOND_BONDING == bondstate) {
                result = BluetoothUtils.cancelBondProcess(device);
                LogUtil.i(TAG, "BONDING, device remove bond " + result);
            } else if (BluetoothDevice.BOND_BONDED == bondstate) {
                result = BluetoothUtils.removeBond(device);
                LogUtil.i(TAG, "BONDED, device remove bond " + result);
            } else {
                LogUtil.d(TAG, "bond none, do nothing");
                result = true;
            }

            if (result) {
                try {
                    // 解配成功则注销广播
                    mContext.unregisterReceiver(mDeviceStateReceiver);
                } catch (IllegalArgumentException e) {
                    LogUtil.e("repeat unregisterReceiver: " + e.getMessage());
                }

                // 与设备断开连接
                disconnect();
            }

            return result;
        } catch (Exception e) {
            LogUtil.e(TAG, "unpair exception: " + e.toString());
            return false;
        }
    }

    @Override
    public void updateLinkParam(int version, int mtu, int interval, int frameSize) {
        // 更新mtu
        mMtu = getMtu(mMtu, mtu);
        // 更新协议版本
        mProtoVer = version;
        // 更新mbb数据收发间隔
        mInterval = interval;
        // 取两者的最小值作为实际使用的组帧大小
        frameSize = Math.min(frameSize, mtu);
        mFrameSize = frameSize;

        // 更新组帧大小
        mLinkProto.init(new MbbLinkProtoArgv(mFrameSize));
    }

    @Override
    public void updateSendInterval(int interval) {
        mInterval = interval;
    }

    /**
     * 蓝牙mbb解配
     *
     * @param address bt address
     * @return 解配
     */
    public static boolean unpair(String address) {
        // Works only from the address, without any connection state. BOND_BONDING runs both
        // removeBond and cancelBondProcess, since the non-short-circuit & evaluates both. Any
        // other bond state returns false.
        boolean result = false;
        String operation = "start to unpair device by address";
        LogUtil.i(TAG, operation);
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return false;
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                LogUtil.e(TAG, "unbind device but get device is null.");
                return false;
            }

            int bondstate = device.getBondState();
            if (BluetoothDevice.BOND_BONDED == bondstate) {
                result = BluetoothUtils.removeBond(device);
                LogUtil.i(TAG, "device remove bond " + result);
            } else if (BluetoothDevice.BOND_BONDING == bondstate) {
                result = BluetoothUtils.removeBond(device) & BluetoothUtils.cancelBondProcess(device);
                LogUtil.i(TAG, "device remove bond " + result);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "unpair exception: " + e.toString());
            return false;
        }
        return result;
    }

    @Override
    public void postBytes(int channelId, long sessionId, int opt, byte[] data, ISendListener listener, Map<String, Object> extra) {
        // The extra map is ignored.
        this.postBytes(channelId, sessionId, opt, data, listener);
    }

    /**
     * All messages run in turn on mHandlerThread, so writes, received data and setup steps never
     * overlap each other.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage received msg: " + msg.what);
            switch (msg.what) {
                case MSG_CONNECT:
                    connect();
                    break;

                case MSG_WRITE: {
                    byte[] pData = (byte[]) msg.obj;
                    // A message without a payload is ignored.
                    if (pData == null) {
                        return;
                    }

                    // On a refused write the gate is reopened so the next send() starts a new
                    // chain. The refused fragment is lost, and the fragments behind it wait for
                    // that next send().
                    if ((mWritePoint == null) || (mBleGatt == null)) {
                        LogUtil.e(TAG, "handleMessage: write data failed");
                    } else if (!writeToBle(pData)) {
                        synchronized (mGattHandleLock) {
                            mWriteFlag = true;
                        }
                    }
                    break;
                }

                case MSG_RECEIVE: { // 收到mbb数据
                    byte[] data = (byte[]) msg.obj;
                    if (data == null) {
                        return;
                    }

                    LogUtil.d(TAG, "handleMessage: MSG_RECEIVE: Device-->SDK");
                    // Each entry of the parsed list goes to the data listener in order, with
                    // channel 0 and session 0; a null result delivers nothing.
                    ArrayList<byte[]> parseResult = mLinkProto.parseResponsePacket(data);
                    if (parseResult == null) {
                        LogUtil.e(TAG, "handleMessage: MSG_RECEIVE: parseResponsePacket return null");
                        return;
                    }
                    for (int index = 0; index < parseResult.size(); index++) {
                        mDataListener.onDataReceived(BleMbbConnection.this, 0, 0, parseResult.get(index));
                    }
                    break;
                }

                case MSG_DISCOVER_SERVICE:
                    // The handle can be null here if disconnect() ran before this message was
                    // handled.
                    if (mBleGatt == null) {
                        LogUtil.e(TAG, "handleMessage: MSG_DISCOVER_SERVICE gatt is null");
                        mConnListener.onOpenFailed(mConnInfo, 402308);
                        return;
                    }
                    // The result arrives in onServicesDiscovered.
                    boolean flag = mBleGatt.discoverServices();
                    LogUtil.d(TAG, CommonHelpers.concatBoolean("handleMessage: MSG_DISCOVER_SERVICE: discoverServices: flag is ", flag));
                    break;

                case MSG_CONNECT_ENABLED:
                    // 通知连接使能
                    BtMbbManager.getInstance().handleConnectEnabled(BleMbbConnection.this);
                    break;

                // Connect timeout: closes GATT, cancels any unfinished bonding with the device,
                // and reports the failure to the client listener.
                case MSG_CONNECT_TIMEOUT:
                    if (mBleGatt != null) {
                        mBleGatt.close();
                        LogUtil.i(TAG, "close GATT");
                    }
                    BluetoothDevice device = getDevice();
                    if ((device != null) && (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
                        BluetoothUtils.cancelBondProcess(getDevice());
                    }
                    mConnListener.onOpenFailed(mConnInfo, 402326);
                    LogUtil.e(TAG, "connect timeout");
                    break;

                // Bond timeout: the same teardown as the connect timeout, with its own failure
                // code.
                case MSG_BOND_TIMEOUT:
                    if (mBleGatt != null) {
                        mBleGatt.close();
                        LogUtil.i(TAG, "close GATT");
                    }
                    device = getDevice();
                    if ((device != null) && (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
                        BluetoothUtils.cancelBondProcess(getDevice());
                    }
                    mConnListener.onOpenFailed(mConnInfo, 402139);
                    LogUtil.e(TAG, "bond timeout");
                    break;

                default:
                    break;
            }
        }
    }
}
