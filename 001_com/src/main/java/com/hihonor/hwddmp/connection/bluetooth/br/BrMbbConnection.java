/*
 * Manages one Bluetooth BR/EDR RFCOMM link to the peer whose MAC address is held in the connection
 * info, from bonding through connecting, sending, receiving and reporting failures. Control runs
 * pair, then bond and headset broadcasts, then connect, then ConnectThread, then DataThread, with
 * each wait guarded by a delayed message on a private HandlerThread. Outgoing bytes are wrapped by
 * the link protocol object and written in mMtu-sized chunks, and incoming reads are parsed by the
 * same object into messages for the data listener. Failures pass through connectFail, which can
 * wait briefly for a reason code from the extended socket callback before telling the client
 * listener. disconnect stops both threads and quits the handler thread.
 */
package com.hihonor.hwddmp.connection.bluetooth.br;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.hihonor.android.bluetooth.socket.BluetoothSocketCallback;
import com.hihonor.android.bluetooth.socket.BluetoothSocketEx;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.bluetooth.BluetoothUtils;
import com.hihonor.hwddmp.connection.bluetooth.mbb.IDeviceService;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbCommand;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbConstants;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbLinkProtoArgv;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbLinkProtoV2Impl;
import com.hihonor.hwddmp.ddmpdfx.dfxmanager.WearDfxManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * Bluetooth link implementation used both as a device service and as a generic connection; one
 * instance serves one peer MAC, read from mConnInfo each time it is needed.
 */
public class BrMbbConnection implements IDeviceService, IConnection {
    /**
     * Delay before MSG_CONNECT_TIME_OUT fires; connect() posts it and setHandshakeOkState or a
     * failure path removes it.
     */
    private static final int CONNECT_TIMEOUT_MS = 18000;

    /**
     * Delay before MSG_BOND_TIME_OUT fires after createBond; a bonded or unbonded broadcast
     * removes it first.
     */
    private static final int BOND_TIMEOUT_MS = 35000;

    /**
     * Must stay sorted ascending because handleConnectFail searches it with Arrays.binarySearch.
     */
    private static final int[] BT_ERROR_CODE = new int[]{4, 8, 19, 22, 65535};

    /**
     * How long to wait after bonding for the headset profile to connect before the socket connect
     * is started anyway.
     */
    private static final int HFP_CONNECT_TIMEOUT_MS = 1500;

    /**
     * Message codes handled by MessageHandler; several are checked with hasMessages and removed by
     * what, so each code must stay distinct.
     */
    private static final int MSG_PAIR = 1;

    private static final int MSG_CONNECT = 2;

    private static final int MSG_SEND = 3;

    private static final int MSG_BOND_TIME_OUT = 4;

    private static final int MSG_CONNECT_TIME_OUT = 5;

    private static final int MSG_HFP_CONNECT_TIME_OUT = 7;

    /**
     * Single shared thread for every instance; it runs the socket error timeout, so that runnable
     * never runs on the handler thread.
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(1);

    private static final String TAG = "BrMbbConnection";

    private Context mContext;

    /**
     * Set from outside once the upper layer finishes its handshake; DataThread uses it to choose
     * between reporting a lost connection and reporting a failed open.
     */
    private boolean mHandshakeOkState = false;

    private Object mConnectThreadLock = new Object();

    /**
     * Chunk size used by send; set to 244 in the constructor and replaced by updateLinkParam.
     */
    private int mMtu = 0;

    /**
     * Milliseconds send sleeps after each chunk; 0 means Thread.sleep returns at once.
     */
    private int mInterval = 0;

    private int mProtoVer = 0;

    /**
     * Frame size handed to the link protocol in MbbLinkProtoArgv; changing it needs a new init
     * call, as updateLinkParam does.
     */
    private int mFrameSize = 0;

    private boolean nEncryptEnable = false;

    private MbbLinkProtoV2Impl mLinkProto = null;

    private ConnectionInfo mConnInfo = null;

    private IConnectionListener mDataListener = null;

    private IConnectionClientListener mConnListener = null;

    private ConnectThread mConnectThread = null;

    /**
     * Only stored and returned through setLinkParamReceived and isReceivedLinkParam.
     */
    private boolean linkParamReceived = false;

    /**
     * Last reason code from the socket callback; the socket error timeout passes it on when no new
     * event arrives in time.
     */
    private int mSocketErrorReason;

    /**
     * Result of the class probe run in the constructor; when false, socket callbacks are skipped
     * and failures are reported without waiting.
     */
    private boolean mIsSocketClassExist;

    /**
     * True while a failure is waiting for a socket error reason; takeSocketErrorPending reads and
     * clears it atomically, so only one reporter wins.
     */
    private volatile boolean sIsSocketErrorException = false;

    /**
     * Target of the pending failure; replaced on each registerSocketErrorListen and called by the
     * timeout or by the socket callback.
     */
    private SocketErrorCallback mSocketErrorCallback;

    /**
     * Runs about 200 ms after registerSocketErrorListen; if the socket callback has not taken the
     * pending flag yet, it reports with the last stored reason.
     */
    private Runnable mSocketErrorTimeout = new Runnable() {
        public void run() {
            // Taking the flag here, under the same lock the socket callback uses, stops the
            // failure from being reported twice.
            if (BrMbbConnection.this.takeSocketErrorPending()) {
                LogUtil.i("BrMbbConnection", new String[] { "no socket error in 150ms" });
                BrMbbConnection.this.sIsSocketErrorException = false;
                BrMbbConnection.this.mSocketErrorCallback.socketErrorChange(BrMbbConnection.this
                        .getSocketErrorReason());
            }
        }
    };

    private DataThread mDataThread = null;

    /**
     * Guards mDataThread against races between send, StartDataThread and disconnect;
     * mConnectThreadLock does the same for mConnectThread.
     */
    private Object mDataThreadLock = new Object();

    /**
     * Owns the looper for mHandler; every delayed pair, connect and timeout message runs on this
     * one thread, so they never run at the same time.
     */
    private final HandlerThread mHandlerThread;

    private final Handler mHandler;

    /**
     * Stores the listeners and sets the default link values: 244-byte chunks, 244-byte frames,
     * protocol version 2 and no delay between chunks.
     */
    public BrMbbConnection(Context context, ConnectionInfo connInfo, IConnectionClientListener connListener, IConnectionListener dataListener) {
        this.mContext = context;
        this.mConnInfo = connInfo;
        this.mConnListener = connListener;
        this.mDataListener = dataListener;
        this.mMtu = 244;
        this.mInterval = 0;
        this.mProtoVer = 2;
        this.mFrameSize = 244;
        this.nEncryptEnable = false;
        // The link protocol is set up with the default frame size now so send and receive work
        // before any updateLinkParam call.
        this.mLinkProto = new MbbLinkProtoV2Impl();
        this.mLinkProto.init(new MbbLinkProtoArgv(this.mFrameSize));
        // The thread has to be started before getLooper is called, otherwise there is no looper to
        // build the handler on.
        this.mHandlerThread = new HandlerThread("BrMbbConnection");
        this.mHandlerThread.start();
        this.mHandler = new MessageHandler(this.mHandlerThread.getLooper());
        // Sets mIsSocketClassExist; the boolean it returns is not used here.
        isSocketClassExist();
    }

    /**
     * Static entry point to handleConnectFail for code outside this instance, such as a socket
     * error callback.
     */
    public static void notifyConnectFail(BrMbbConnection connection, int openErrCode, Exception e, int btErrorCode) {
        connection.handleConnectFail(openErrCode, e, btErrorCode);
    }

    /**
     * Does not report straight away: the failure is wrapped with its exception and code and handed
     * to registerSocketErrorListen, which may first wait for a socket reason.
     */
    private void connectFail(Exception e, int openErrCode) {
        LogUtil.e("BrMbbConnection", TextBuilders.concatInt("connect fail:", openErrCode));
        registerSocketErrorListen(new SocketErrorForwarder(this, e, openErrCode));
    }

    /**
     * Any earlier ConnectThread is cancelled first, which closes its socket, so only one connect
     * attempt is active. Always returns 0; connect failures come later through connectFail.
     */
    private int connectThread() {
        LogUtil.d("BrMbbConnection", "enter connectThread.");
        synchronized (mConnectThreadLock) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
            LogUtil.d("BrMbbConnection", "Start ConnectThread.");
            mConnectThread = new ConnectThread();
            mConnectThread.start();
            return 0;
        }
    }

    private int getSocketErrorReason() {
        return this.mSocketErrorReason;
    }

    /**
     * Synchronized test-and-clear of the pending flag; whichever of the timeout and the socket
     * callback calls it first gets true and the other gets false.
     */
    private synchronized boolean takeSocketErrorPending() {
        if (!this.sIsSocketErrorException) {
            return false;
        }
        this.sIsSocketErrorException = false;
        return true;
    }

    /**
     * Reached when the headset profile did not connect within 1.5 s of bonding; the socket connect
     * goes ahead without it.
     */
    private void handleHfpConnectTimeout() {
        LogUtil.i("BrMbbConnection",
                new String[] { "MSG_HFP_CONNECT_TIME_OUT in, hfp profile connect timeout, start connect" });
        // After disconnect the handler thread has quit, so posting is skipped.
        if (this.mHandlerThread.isAlive()) {
            this.mHandler.obtainMessage(MSG_CONNECT).sendToTarget();
        }
        // The receiver may already be gone, for example after a headset connect or disconnect;
        // unregisterReceiver then throws IllegalArgumentException, which is logged and ignored
        // here and at each other unregister site.
        try {
            this.mContext.unregisterReceiver(this.mDeviceStateReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e("BrMbbConnection", "repeat unregisterReceiver: " + e.getLocalizedMessage());
        }
    }

    /**
     * Probes by reflection for the extended socket and error code classes; both must load, and a
     * missing class gives ClassNotFoundException or NoClassDefFoundError, which leaves the flag
     * false.
     */
    private boolean isSocketClassExist() {
        try {
            Class.forName("com.hihonor.android.bluetooth.socket.BluetoothSocketEx");
            Class.forName("com.hihonor.android.bluetooth.BluetoothErrorCodeEx");
            this.mIsSocketClassExist = true;
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            LogUtil.e("BrMbbConnection", "is not magic 8.0 or up:" + e.getMessage());
            this.mIsSocketClassExist = false;
            return false;
        }
    }

    /**
     * Turns a failure into one onOpenFailed call, recording the Bluetooth error code or the
     * exception's stack trace in the connection info first.
     */
    private void handleConnectFail(int openErrCode, Exception e, int btErrorCode) {
        if (btErrorCode != 0) {
            this.mConnInfo.setBTErrorInfo(String.valueOf(btErrorCode));
            // Only listed codes replace the caller's code. For example, btErrorCode 8 is in the
            // table, so the listener gets 8. A code of 5 is not, so binarySearch returns a
            // negative index and the original openErrCode is kept, though 5 is still recorded as
            // error info.
            if (Arrays.binarySearch(BT_ERROR_CODE, btErrorCode) >= 0) {
                openErrCode = btErrorCode;
            }
        } else if (e != null) {
            reportStackTrace(e);
        } else {
            LogUtil.e("BrMbbConnection", "no exception info");
        }
        if (this.mConnListener != null)
            this.mConnListener.onOpenFailed(this.mConnInfo, openErrCode);
        // Cleared here too, so a failure reported by any path ends the wait and a late socket
        // event does not report again.
        this.sIsSocketErrorException = false;
    }

    /**
     * Registers the extended socket callback before connect so that errors raised during connect
     * can record a reason; it does nothing when the extended classes are missing.
     */
    private void registerSocketCallBack(BluetoothSocket bluetoothSocket) {
        LogUtil.e("BrMbbConnection", "RegisterSocketCallBack enter");
        if (this.mIsSocketClassExist) {
            BluetoothSocketEx.registerCallback(bluetoothSocket, new BluetoothSocketCallback() {
                public void onConnectionStateChanged(BluetoothSocket bluetoothSocket, int eventType, int reason) {
                    if (bluetoothSocket == null) {
                        LogUtil.e("BrMbbConnection", "onConnectionStateChanged: bluetoothSocket is null");
                        return;
                    }
                    LogUtil.e("BrMbbConnection",
                            CommonHelpers.newBuilder("onConnectionStateChanged: eventType: ", eventType,
                                    ", reason: ", reason, ", socket ")
                                    .append(Integer.toHexString(bluetoothSocket.hashCode())).toString());
                    if (bluetoothSocket.getRemoteDevice() == null) {
                        LogUtil.e("BrMbbConnection", "onConnectionStateChanged: device is null");
                        return;
                    }
                    // Event 1 only stores the reason. Event 2 reports at once with its reason, but
                    // only while a failure is pending and the flag is won here; otherwise the
                    // socket error timeout reports. Any other event is just logged.
                    if (eventType == 1) {
                        BrMbbConnection.this.setSocketErrorReason(reason);
                    } else if (eventType == 2 && BrMbbConnection.this.mSocketErrorCallback != null
                            && BrMbbConnection.this.takeSocketErrorPending()) {
                        BrMbbConnection.this.mSocketErrorCallback.socketErrorChange(reason);
                        BrMbbConnection.this.setSocketErrorReason(reason);
                        BrMbbConnection.this.sIsSocketErrorException = false;
                    } else {
                        LogUtil.i("BrMbbConnection", new String[] { "eventType invalid" });
                    }
                }
            });
            LogUtil.i("BrMbbConnection", new String[] { "register socketCallback success" });
        }
    }

    /**
     * With the extended classes, marks a failure as pending and schedules the 200 ms fallback;
     * without them it reports at once with reason 0.
     */
    private void registerSocketErrorListen(BrMbbConnection.SocketErrorCallback socketErrorListenStatus) {
        if (this.mIsSocketClassExist) {
            this.sIsSocketErrorException = true;
            this.mSocketErrorCallback = socketErrorListenStatus;
            EXECUTOR_SERVICE.schedule(this.mSocketErrorTimeout, 200L, TimeUnit.MILLISECONDS);
        } else {
            socketErrorListenStatus.socketErrorChange(0);
        }
    }

    /**
     * Joins the exception text and every stack frame, each ended with a semicolon, into one string
     * and stores it as the Bluetooth error info.
     */
    private void reportStackTrace(Exception e) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(e.toString());
        stringBuilder.append(";");
        StackTraceElement[] stackTrace = e.getStackTrace();
        int frameCount = stackTrace.length;
        for (int i = 0; i < frameCount; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            stringBuilder.append(stackTraceElement.toString());
            stringBuilder.append(";");
        }
        String btInfo = stringBuilder.toString();
        LogUtil.d("BrMbbConnection", TextBuilders.concatString(" ", btInfo));
        this.mConnInfo.setBTErrorInfo(btInfo);
    }

    private void setSocketErrorReason(int socketErrorReason) {
        this.mSocketErrorReason = socketErrorReason;
    }

    /**
     * Called before the socket is closed so the callback is not left on a dead socket.
     */
    private void unRegisterSocketCallBack(BluetoothSocket bluetoothSocket) {
        LogUtil.i("BrMbbConnection", new String[] { "unRegisterSocketCallBack enter" });
        if (this.mIsSocketClassExist)
            BluetoothSocketEx.unregisterCallback(bluetoothSocket);
    }

    /**
     * Replaces any running DataThread; a null socket is reported as a failure and leaves no data
     * thread, so send then returns -1.
     */
    public void StartDataThread(BluetoothSocket socket) {
        LogUtil.d("BrMbbConnection", "StartDataThread: in");
        synchronized (mDataThreadLock) {
            if (mDataThread != null) {
                mDataThread.cancel();
                mDataThread = null;
            }
            if (null == socket) {
                connectFail(null, 402304);
                LogUtil.e("BrMbbConnection", "StartDataThread in but socket is null");

                return;
            }
            mDataThread = new DataThread(socket);
            mDataThread.start();
        }
        LogUtil.d("BrMbbConnection", "StartDataThread: out");
    }

    /**
     * Fixed values: this link has no file descriptor, sequence numbers, IP address or SSID to
     * report.
     */
    public int getFd() {
        return 0;
    }

    public long getSeqNum() {
        return 0L;
    }

    public long getGlobalSeqNum() {
        return 0L;
    }

    public int getProtoVersion() {
        return this.mProtoVer;
    }

    public String getPeerIP() {
        return null;
    }

    public String getPeerSsid() {
        return null;
    }

    public String getPeerMac() {
        return this.mConnInfo.getPeerMac();
    }

    public String getPeerDeviceID() {
        return this.mConnInfo.getPeerDeviceID();
    }

    public boolean isServer() {
        return false;
    }

    /**
     * Always false for this link, whatever state it is in.
     */
    public boolean isAvailable() {
        return false;
    }

    public boolean getAuth() {
        return false;
    }

    public boolean getHandshakeOkState() {
        return this.mHandshakeOkState;
    }

    /**
     * Besides storing the flag, a finished handshake removes the pending connect timeout so it
     * cannot report a failure on a working link.
     */
    public void setHandshakeOkState(boolean newValue) {
        this.mHandshakeOkState = newValue;
        if (this.mHandler.hasMessages(MSG_CONNECT_TIME_OUT)) {
            LogUtil.i("BrMbbConnection", new String[] { "remove MSG_CONNECT_TIME_OUT when connect finished" });
            this.mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
        }
    }

    /**
     * Fixed type code for this connection kind; it is the same for every instance.
     */
    public int getType() {
        return 167772160;
    }

    public ConnectionInfo getConnectionInfo() {
        return this.mConnInfo;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.mConnInfo = connectionInfo;
    }

    public void setEncryptEnable(boolean encryptEnable) {
        this.nEncryptEnable = encryptEnable;
    }

    /**
     * The counter is ignored by this link.
     */
    public void setEncryptCounter(long encryptCounter) {}

    public void setLinkParamReceived(boolean linkParamReceived) {
        this.linkParamReceived = linkParamReceived;
    }

    public boolean isReceivedLinkParam() {
        return this.linkParamReceived;
    }

    /**
     * Starts bonding if needed and returns whether the next step was started; connecting then
     * follows asynchronously through broadcasts or handler messages.
     */
    public boolean pair() {
        LogUtil.i("BrMbbConnection", new String[] { "pair in" });
        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e("BrMbbConnection", "pair device but get device is null.");
                connectFail(null, 402107);
                return false;
            }
            // 12 is BluetoothDevice.BOND_BONDED. Any other state needs createBond, and the
            // receiver must be registered before the call so the bond result broadcast is not
            // missed.
            if (12 != device.getBondState()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                this.mContext.registerReceiver(this.mDeviceStateReceiver, filter);
                LogUtil.i("BrMbbConnection",
                        new String[] { "pair in start to createBond and send timeout delay" });
                // createBond only starts the process; the result arrives as a BOND_STATE_CHANGED
                // broadcast, which the receiver handles.
                boolean bond = device.createBond();
                // The device rides in msg.obj so the timeout handler can cancel bonding for it.
                Message bondTimeOutMsg = this.mHandler.obtainMessage(MSG_BOND_TIME_OUT, device);
                this.mHandler.sendMessageDelayed(bondTimeOutMsg, BOND_TIMEOUT_MS);
                // A refused createBond undoes the receiver registration; the 35 s bond timeout
                // stays queued.
                if (!bond) {
                    LogUtil.e("BrMbbConnection", "pair device but createBond false.");
                    try {
                        this.mContext.unregisterReceiver(this.mDeviceStateReceiver);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e("repeat unregisterReceiver: " + e.getMessage());
                    }
                    connectFail(null, 402108);
                    return false;
                }
                return true;
            }
            // Already bonded, so the bond and headset waits are skipped and connect runs on the
            // handler thread.
            LogUtil.i("BrMbbConnection", new String[] { "pair: BONDED. do connect" });
            Message connect = this.mHandler.obtainMessage(MSG_CONNECT);
            return this.mHandler.sendMessageDelayed(connect, 0L);
        } catch (Exception e) {
            LogUtil.e("BrMbbConnection", "pair exception: " + e.toString());
            connectFail(e, 402110);
            return false;
        }
    }

    /**
     * Returns -1 after reporting a failure; otherwise starts the 18 s timeout and returns
     * connectThread's 0 while the connect itself runs on ConnectThread.
     */
    public int connect() {
        LogUtil.i("BrMbbConnection", new String[] { "start to connect device" });
        try {
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e("BrMbbConnection", "pair device but get device is null.");
                connectFail(null, 402301);
                return -1;
            }
            // Connecting needs an existing bond; pair is the path that creates it.
            if (12 != device.getBondState()) {
                LogUtil.e("BrMbbConnection", "connect device not pair.");
                connectFail(null, 402302);
                return -1;
            }
            LogUtil.i("BrMbbConnection", new String[] { "start to createConnectThread and start timeout delay" });
            // The timeout is queued before the thread starts, so a connect that hangs is still
            // reported; success removes it through setHandshakeOkState.
            Message connectTOMsg = this.mHandler.obtainMessage(MSG_CONNECT_TIME_OUT);
            this.mHandler.sendMessageDelayed(connectTOMsg, CONNECT_TIMEOUT_MS);
            return connectThread();
        } catch (Exception e) {
            LogUtil.e("BrMbbConnection", "connect exception: " + e.toString());
            connectFail(null, 402303);
            return -1;
        }
    }

    /**
     * Cancels a bond in progress or removes a finished one; on success the receiver is removed and
     * the link is torn down with disconnect.
     */
    public boolean unpair() {
        LogUtil.i("BrMbbConnection", new String[] { "start to unpair device." });
        try {
            boolean boundSuccess;
            BluetoothDevice device = getDevice();
            if (device == null) {
                LogUtil.e("BrMbbConnection", "pair device but get device is null.");
                connectFail(null, 402207);
                return false;
            }
            int bondState = device.getBondState();
            // 11 is BOND_BONDING and 12 is BOND_BONDED in BluetoothDevice.
            if (11 == bondState) {
                boundSuccess = BluetoothUtils.cancelBondProcess(device);
                LogUtil.i("BrMbbConnection", new String[] { "BONDING, device remove bond " + boundSuccess });
            } else if (12 == bondState) {
                boundSuccess = BluetoothUtils.removeBond(device);
                LogUtil.i("BrMbbConnection", new String[] { "BONDED, device remove bond " + boundSuccess });
            } else {
                // With no bond there is nothing to undo, so this counts as success and still leads
                // to disconnect.
                boundSuccess = true;
                LogUtil.e("BrMbbConnection", "bond none, do nothing");
            }
            if (boundSuccess) {
                try {
                    this.mContext.unregisterReceiver(this.mDeviceStateReceiver);
                } catch (IllegalArgumentException e) {
                    LogUtil.e("repeat unregisterReceiver: " + e.getMessage());
                }
                disconnect();
            }
            return boundSuccess;
        } catch (Exception e) {
            LogUtil.e("BrMbbConnection", "unpair exception: " + e.toString());
            return false;
        }
    }

    /**
     * Unpairs by address without any instance state: no receiver, threads or handler are touched.
     */
    public static boolean unpair(String address) {
        LogUtil.i("BrMbbConnection", new String[] { "start to unpair device by address" });
        boolean result = false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null)
                return false;
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                LogUtil.e("BrMbbConnection", "unbind device but get device is null.");
                return false;
            }
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    LogUtil.e("BrMbbConnection", "unpair: BOND_NONE, do nothing");
                    break;
                case BluetoothDevice.BOND_BONDING:
                    // If cancelling the bond process fails, removeBond is tried as well; with ||
                    // it only runs when the cancel returned false.
                    result = BluetoothUtils.cancelBondProcess(device) || BluetoothUtils.removeBond(device);
                    LogUtil.i("BrMbbConnection",
                            new String[] { "unpair: device cancel bond process: ".concat(result ? "success" : "failed") });
                    break;
                case BluetoothDevice.BOND_BONDED:
                    result = BluetoothUtils.removeBond(device);
                    LogUtil.i("BrMbbConnection", new String[] { "unpair: device remove bond: " + result });
                    break;
                default:
                    break;
            }
            return result;
        } catch (Exception e) {
            LogUtil.e("BrMbbConnection", "unpair exception: " + e.toString());
            return false;
        }
    }

    /**
     * The data thread is read under the lock but used outside it, so the per-chunk sleeps do not
     * hold mDataThreadLock against disconnect. Each wrapped packet is written in mMtu-sized chunks
     * with a pause of mInterval ms after each one. For example, a 600-byte packet with mMtu 244
     * goes out as 244, 244 and 112 bytes. The return value is 0 once every chunk is written and
     * -1 when a write fails; sendData also reports the failure to the listeners.
     */
    public int send(byte[] data) {
        // The field is copied under the lock, so disconnect can still take the lock while chunks
        // are being written.
        DataThread tmpThread;
        synchronized (this.mDataThreadLock) {
            tmpThread = this.mDataThread;
        }
        if (tmpThread == null) {

            LogUtil.e("BrMbbConnection", "send device: sendDataThread is null.");
            return -1;
        }
        // The link protocol may split data into several packets, which are sent in list order.
        ArrayList<byte[]> packets = this.mLinkProto.wrapRequestPacket(data);
        if (packets == null) {

            LogUtil.e("BrMbbConnection", "send device: wrapRequestPacket return null.");
            return -1;
        }
        // Logs the first two bytes as hex when there are at least two.
        if (data.length > 1)
            LogUtil.d("BrMbbConnection",
                    "send packet: " + Integer.toHexString(data[0]) + "-" + Integer.toHexString(data[1]));
        for (byte[] packet : packets) {
            int startIndex = 0;
            int endIndex = this.mMtu;
            while (startIndex < packet.length) {
                if (endIndex > packet.length) endIndex = packet.length;
                byte[] newData = Arrays.copyOfRange(packet, startIndex, endIndex);
                tmpThread.sendData(newData);
                // sendData has already reported the write error to the listeners, so send only
                // stops and returns -1.
                if (tmpThread.writeFailed) return -1;
                try {
                    // mInterval paces chunks for the peer; interruption is logged and the loop
                    // goes on.
                    Thread.sleep(this.mInterval);
                } catch (InterruptedException e) {
                    LogUtil.e("BrMbbConnection", "send thread sleep exception: " + e.getMessage());
                }
                startIndex = endIndex;
                endIndex += this.mMtu;
            }
        }
        return 0;
    }

    /**
     * Order matters: the data thread is closed before the connect thread, each under its own lock,
     * then the receiver and all queued messages are dropped.
     */
    public void disconnect() {
        LogUtil.i("BrMbbConnection", new String[] { "Enter disconnect device." });

        synchronized (this.mDataThreadLock) {
            if (this.mDataThread != null) {
                this.mDataThread.cancel();
                this.mDataThread = null;
            }
        }
        synchronized (this.mConnectThreadLock) {
            if (this.mConnectThread != null) {
                this.mConnectThread.cancel();
                this.mConnectThread = null;
            }
        }
        // Cleared so later stream errors are not treated as the loss of a finished connection.
        this.mHandshakeOkState = false;

        try {
            this.mContext.unregisterReceiver(this.mDeviceStateReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e("BrMbbConnection", "repeat unregisterReceiver: " + e.getMessage());
        }
        // Drops pending pair, connect and timeout messages so no late timeout reports a failure on
        // a link that has been closed.
        this.mHandler.removeCallbacksAndMessages(null);
        // After quitting, posted messages are not delivered, so this instance cannot pair or
        // connect again.
        this.mHandlerThread.quitSafely();
    }

    /**
     * mFrameSize is assigned before init because init reads it. For example, frameMtuSize 100 and
     * frameSize 200 make send write each 200-byte packet as 100 and 100 bytes.
     */
    public void updateLinkParam(int protoVer, int frameMtuSize, int frameInterval, int frameSize) {
        this.mMtu = frameMtuSize;
        this.mProtoVer = protoVer;
        this.mInterval = frameInterval;
        this.mFrameSize = frameSize;
        this.mLinkProto.init(new MbbLinkProtoArgv(this.mFrameSize));
    }

    /**
     * Changes only the pause between chunks; the next chunk written by send uses the new value.
     */
    public void updateSendInterval(int interval) {
        this.mInterval = interval;
    }

    /**
     * The listener must be non-null. It gets send's result: 0 once the encoded bytes are written,
     * -1 when there is no data thread, wrapping fails or a write fails.
     */
    public void postBytes(int sessionID, long frameSeq, int commandType, byte[] data, ISendListener listener) {
        // Encoding failures are reported to the listener as -1, the same code send gives for its
        // failures.
        MbbCommand command = MbbCommand.encode(data);
        if (command == null || command.getMbbData() == null) {

            LogUtil.e("BrMbbConnection", "postBytes: encode data return null");
            listener.onResult(frameSeq, -1);
            return;
        }
        listener.onResult(frameSeq, send(command.getMbbData()));
    }

    /**
     * The extra map is ignored; both overloads behave the same.
     */
    public void postBytes(int sessionID, long frameSeq, int commandType, byte[] data, ISendListener listener, Map<String, Object> extra) {
        postBytes(sessionID, frameSeq, commandType, data, listener);
    }

    /**
     * Looks up the peer from the MAC in the connection info on each call; returns null only when
     * the phone has no Bluetooth adapter.
     */
    public BluetoothDevice getDevice() {
        BluetoothDevice device = null;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            return device;
        String macAddr = this.mConnInfo.getPeerMac();

        // getRemoteDevice throws IllegalArgumentException for a malformed MAC; pair, connect and
        // unpair catch it through their general catch.
        device = mBluetoothAdapter.getRemoteDevice(macAddr);
        return device;
    }

    /**
     * Registered only by pair and listens for bond changes and headset profile changes, ignoring
     * every device but this peer.
     */
    private BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (btDevice == null)
                return;
            // BluetoothDevice equality compares addresses, so a new lookup from the MAC matches
            // the device in the broadcast.
            if (!btDevice.equals(BrMbbConnection.this.getDevice()))
                return;
            LogUtil.d("BrMbbConnection", "onReceive: " + btDevice.getName() + " intent " + action);
            switch (action) {
                case "android.bluetooth.device.action.BOND_STATE_CHANGED":
                    int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                    // Bonded: the bond timeout is cleared and the receiver stays registered to
                    // hear the headset profile connect.
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        LogUtil.i("BrMbbConnection", new String[] { "onReceive: " + btDevice.getName() + " BOND_BONDED" });
                        if (BrMbbConnection.this.mHandler.hasMessages(MSG_BOND_TIME_OUT)) {
                            LogUtil.i("BrMbbConnection", new String[] { "remove MSG_BOND_TIME_OUT when bonded" });
                            BrMbbConnection.this.mHandler.removeMessages(MSG_BOND_TIME_OUT);
                        }
                        LogUtil.i("BrMbbConnection", new String[] { "Waiting for HFP protocol connection for 1.5s" });
                        if (BrMbbConnection.this.mHandlerThread.isAlive()) {
                            Message message = BrMbbConnection.this.mHandler.obtainMessage(MSG_HFP_CONNECT_TIME_OUT);
                            BrMbbConnection.this.mHandler.sendMessageDelayed(message, HFP_CONNECT_TIMEOUT_MS);
                        }
                        break;
                    }
                    // Bonding in progress needs no action; the bond timeout keeps running.
                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        LogUtil.i("BrMbbConnection", new String[] { "onReceive: " + btDevice.getName() + " BOND_BONDING" });
                        break;
                    }
                    // Unbonded means the bond failed or was removed; both timers are cleared and
                    // the failure is reported with the broadcast's reason recorded.
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        LogUtil.i("BrMbbConnection", new String[] { "onReceive: " + btDevice.getName() + " BOND_NONE" });
                        if (BrMbbConnection.this.mHandler.hasMessages(MSG_HFP_CONNECT_TIME_OUT)) {
                            LogUtil.i("BrMbbConnection", new String[] { "remove MSG_HFP_CONNECT_TIME_OUT when bond none" });
                            BrMbbConnection.this.mHandler.removeMessages(MSG_HFP_CONNECT_TIME_OUT);
                        }
                        if (BrMbbConnection.this.mHandler.hasMessages(MSG_BOND_TIME_OUT)) {
                            LogUtil.i("BrMbbConnection", new String[] { "remove MSG_BOND_TIME_OUT when bond none" });
                            BrMbbConnection.this.mHandler.removeMessages(MSG_BOND_TIME_OUT);
                        }
                        try {
                            BrMbbConnection.this.mContext.unregisterReceiver(BrMbbConnection.this.mDeviceStateReceiver);
                        } catch (IllegalArgumentException e) {
                            LogUtil.e("repeat unregisterReceiver: " + e.getMessage());
                        }
                        // Integer.MIN_VALUE is the default when the broadcast carries no reason.
                        int unbondReason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -2147483648);
                        BrMbbConnection.this.mConnInfo.setBTErrorInfo("BOND_NONE reason: " + unbondReason);
                        BrMbbConnection.this.connectFail(null, 402109);
                        break;
                    }
                    LogUtil.e("BrMbbConnection", "unknown state");
                    break;
                case "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED":
                    int hfpState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    LogUtil.i("BrMbbConnection", new String[] { TextBuilders.concatInt("onReceive: BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: ", hfpState) });
                    // 2 is BluetoothProfile.STATE_CONNECTED; other headset states are ignored and
                    // the 1.5 s timeout stays in charge.
                    if (hfpState == 2) {
                        if (BrMbbConnection.this.mHandler.hasMessages(MSG_HFP_CONNECT_TIME_OUT)) {
                            LogUtil.i("BrMbbConnection", new String[] { "remove MSG_HFP_CONNECT_TIME_OUT when hfp connected" });
                            BrMbbConnection.this.mHandler.removeMessages(MSG_HFP_CONNECT_TIME_OUT);
                        }
                        try {
                            BrMbbConnection.this.mContext.unregisterReceiver(BrMbbConnection.this.mDeviceStateReceiver);
                        } catch (IllegalArgumentException e) {
                            LogUtil.e("BrMbbConnection", "repeat unregisterReceiver: " + e.getMessage());
                        }
                        // Clearing the headset timeout first means connect is posted only once
                        // from this path.
                        Message connect = BrMbbConnection.this.mHandler.obtainMessage(MSG_CONNECT);
                        BrMbbConnection.this.mHandler.sendMessageDelayed(connect, 0L);
                    }
                    break;
            }
        }
    };

    /**
     * Owns the connected socket: its run loop reads and parses incoming data, and send calls
     * sendData from the caller's thread.
     */
    private class DataThread extends Thread {
        private final BluetoothSocket socket;

        private final InputStream inStream;

        private final OutputStream outStream;

        private final int MAX_BUFFER_SIZE = 1032;

        /**
         * Set by sendData on a write error and never cleared; send reads it after each chunk to
         * stop early.
         */
        private volatile boolean writeFailed = false;

        /**
         * If the streams cannot be obtained both stay null; run then fails on its first read and
         * takes the failure path, and sendData only logs.
         */
        public DataThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException|SecurityException e) {
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(
                        e, new StringBuilder("SendDataThread get in/out stream exception: ")));
                tmpIn = null;
                tmpOut = null;
            }
            this.inStream = tmpIn;
            this.outStream = tmpOut;
        }

        public void run() {
            // 1032 bytes is the most one read can return; the same value is held in
            // MAX_BUFFER_SIZE.
            byte[] buffer = new byte[1032];
            try {
                while (true) {
                    int recvDataSize = 0;

                    // Zeroing is not needed for parsing because only the bytes read are copied out
                    // below.
                    Arrays.fill(buffer, (byte)0);
                    // Blocks until data arrives; closing the stream in cancel makes it throw,
                    // which ends the loop.
                    recvDataSize = this.inStream.read(buffer);
                    // A read of -1 at end of stream makes copyOfRange throw, and the catch below
                    // handles it like any read error.
                    byte[] packet = Arrays.copyOfRange(buffer, 0, recvDataSize);

                    // The protocol object may need several reads for one message, or return
                    // several messages from one read; null means this chunk could not be parsed,
                    // so it is skipped.
                    ArrayList<byte[]> lists = BrMbbConnection.this.mLinkProto.parseResponsePacket(packet);
                    if (lists == null) {

                        LogUtil.e("BrMbbConnection", "onDataReceived: parseResponsePacket return null");
                        continue;
                    }
                    // Each message is delivered with session 0 and sequence 0.
                    for (int i = 0; i < lists.size(); i++)
                        BrMbbConnection.this.mDataListener.onDataReceived(BrMbbConnection.this, 0, 0L,
                                lists.get(i));
                }
            } catch (Exception e) {
                // The loop only ends by exception: a lost link after the handshake is reported as
                // disabled, and one before it as a failed open.
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(
                        e, new StringBuilder("SendDataThread SPP socket read exception: ")));
                if (BrMbbConnection.this.mHandshakeOkState)
                    BrMbbConnection.this.mDataListener.onConnectionDisabled(BrMbbConnection.this);
                else
                    BrMbbConnection.this.connectFail(e, 402402);
            }
        }

        /**
         * Runs on the sending thread, not this one; after a failure the same lost-link or
         * failed-open choice is made as in run.
         */
        public void sendData(byte[] data) {
            try {
                if (this.outStream != null) {
                    this.outStream.write(data);
                } else {
                    LogUtil.e("BrMbbConnection", "send with outStream is null.");
                }
            } catch (Exception e) {
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(
                        e, new StringBuilder("send SPP socket send exception: ")));
                // Set before the listener calls so send sees it as soon as this method returns.
                this.writeFailed = true;
                if (BrMbbConnection.this.mHandshakeOkState)
                    BrMbbConnection.this.mDataListener.onConnectionDisabled(BrMbbConnection.this);
                else
                    BrMbbConnection.this.connectFail(e, 402401);
            }
        }

        /**
         * Streams are closed first so a blocked read wakes up; then the socket callback is removed
         * and the socket closed.
         */
        public void cancel() {
            try {
                if (this.inStream != null)
                    this.inStream.close();
                if (this.outStream != null)
                    this.outStream.close();
                LogUtil.i("BrMbbConnection", new String[] { "DataThread start close socket" });
                BrMbbConnection.this.unRegisterSocketCallBack(this.socket);
                this.socket.close();
            } catch (Exception e) {
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(e, new StringBuilder("cancel socket with exception: ")));
            }
        }
    }

    /**
     * Creates the RFCOMM socket on the caller's thread and does the blocking connect on its own
     * thread, then hands the socket to a new DataThread.
     */
    private class ConnectThread extends Thread {
        /**
         * Volatile because cancel may be called from another thread while run or tryReConnect is
         * using it.
         */
        private volatile BluetoothSocket socket = null;

        private UUID connUUID = null;

        private final int CONNECT_INTERVAL = 500;

        /**
         * A null device is reported here and leaves the socket null, so run later fails at its
         * null socket check.
         */
        public ConnectThread() {
            BluetoothDevice device = BrMbbConnection.this.getDevice();
            if (device == null) {

                LogUtil.e("BrMbbConnection", "ConnectThread Blue device is null");
                BrMbbConnection.this.connectFail(null, 402301);
                if (BrMbbConnection.this.mHandler.hasMessages(MSG_CONNECT_TIME_OUT)) {
                    LogUtil.e("BrMbbConnection", "remove MSG_CONNECT_TIME_OUT when device is null");
                    BrMbbConnection.this.mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
                }
                return;
            }
            // The UUID must be chosen before the socket is created because the socket is bound to
            // it.
            chooseUUID(device);

            LogUtil.i("BrMbbConnection", new String[] { "ConnectThread connect  " + CommonUtils.toSecureStringMAC(device.getAddress()) });
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(this.connUUID);
            } catch (IOException|SecurityException e) {
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(e, new StringBuilder("create socket exception: ")));
            }
            // Stays null if creation threw; run checks for that before connecting.
            this.socket = tmp;
        }

        /**
         * Prefers the default SPP UUID, then the alternative one, when the peer lists them; with
         * no list, or neither listed, the default is used.
         */
        public void chooseUUID(BluetoothDevice device) {
            ParcelUuid[] uuids = device.getUuids();
            // getUuids can be null or empty when the peer's services are not cached.
            if (uuids == null || uuids.length == 0) {
                LogUtil.e("BrMbbConnection", "get support uuid failed, use honor uuid");
                this.connUUID = MbbConstants.UUID_BR_SPP_UUID_HONOR;
                return;
            }
            HashSet<ParcelUuid> uuidSet = new HashSet<>(Arrays.asList(uuids));
            if (uuidSet.contains(MbbConstants.PARCEL_UUID_BR_SPP_UUID_HONOR)) {
                this.connUUID = MbbConstants.UUID_BR_SPP_UUID_HONOR;
                LogUtil.i("BrMbbConnection", new String[] { "use honor uuid to connect" });
            } else if (uuidSet.contains(MbbConstants.PARCEL_UUID_BR_SPP_UUID_B3)) {
                this.connUUID = MbbConstants.UUID_BR_SPP_UUID_B3;
                LogUtil.i("BrMbbConnection", new String[] { "use old uuid to connect" });
            } else {
                this.connUUID = MbbConstants.UUID_BR_SPP_UUID_HONOR;
                LogUtil.i("BrMbbConnection", new String[] { "no suitable uuid,  use honor uuid to connect" });
            }
        }

        /**
         * A running discovery scan slows an RFCOMM connect, so it is stopped first.
         */
        public void cancelBRDiscoveryForConnect() {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                LogUtil.d("BrMbbConnection", "ConnectThread close discovery");
                bluetoothAdapter.cancelDiscovery();
            }
        }

        /**
         * The bond is checked again after the 500 ms pause because it may have been lost since
         * connect() checked it; each failure also removes the connect timeout so it does not
         * report again.
         */
        public void run() {
            setName("ConnectThread-" + BrMbbConnection.this.mConnInfo.getPeerMac());
            try {
                // The pause before connecting is fixed at 500 ms and does not read
                // CONNECT_INTERVAL.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogUtil.e("BrMbbConnection", "ConnectThread sleep exception: " + e.getMessage());
            }
            try {
                cancelBRDiscoveryForConnect();
                if (this.socket == null) {

                    LogUtil.e("BrMbbConnection", "ConnectThread socket is null.");
                    BrMbbConnection.this.connectFail(null, 402304);
                    if (BrMbbConnection.this.mHandler.hasMessages(MSG_CONNECT_TIME_OUT)) {
                        LogUtil.e("BrMbbConnection", "remove MSG_CONNECT_TIME_OUT when socket is null");
                        BrMbbConnection.this.mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
                    }
                    return;
                }
                BluetoothDevice device = BrMbbConnection.this.getDevice();
                if (device == null) {

                    LogUtil.e("BrMbbConnection", "ConnectThread Blue device is null");
                    BrMbbConnection.this.connectFail(null, 402301);
                    if (BrMbbConnection.this.mHandler.hasMessages(MSG_CONNECT_TIME_OUT)) {
                        LogUtil.e("BrMbbConnection", "remove MSG_CONNECT_TIME_OUT when device is null");
                        BrMbbConnection.this.mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
                    }
                    return;
                }
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

                    LogUtil.e("BrMbbConnection", "ConnectThread: not BONDED!");
                    if (BrMbbConnection.this.mHandler.hasMessages(MSG_CONNECT_TIME_OUT)) {
                        LogUtil.i("BrMbbConnection", new String[] { "remove MSG_CONNECT_TIME_OUT" });
                        BrMbbConnection.this.mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
                    }
                    // The failure is reported only when a client listener is set.
                    if (BrMbbConnection.this.mConnListener != null)
                        BrMbbConnection.this.connectFail(null, 402302);
                    return;
                }
                // Registered before connect so error events during the connect attempt can store a
                // reason for the later report.
                BrMbbConnection.this.registerSocketCallBack(this.socket);
                LogUtil.i("BrMbbConnection", new String[] { "socket start connect" });
                // Blocks until the link is up or throws IOException; cancel from another thread
                // closes the socket and makes it throw.
                this.socket.connect();

                LogUtil.i("BrMbbConnection", new String[] { "connect success " +
                        CommonUtils.toSecureStringMAC(BrMbbConnection.this.mConnInfo.getPeerMac()) });
            } catch (IOException|SecurityException e) {
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(e, new StringBuilder("ConnectThread run connect exception: ")));
                // The socket is closed and its callback removed before the failure is reported.
                cancel();
                BrMbbConnection.this.connectFail(e, 402305);
                if (BrMbbConnection.this.mHandler.hasMessages(MSG_CONNECT_TIME_OUT)) {
                    LogUtil.i("BrMbbConnection", new String[] { "remove MSG_CONNECT_TIME_OUT when reconnect fail" });
                    BrMbbConnection.this.mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
                }
                return;
            }
            // Records the connect end time for the peer device ID before the data thread starts.
            WearDfxManager.getInstance().recordConnectBtEndTime(BrMbbConnection.this.mConnInfo.getPeerDeviceID());
            // The data thread must exist before onConnectionEnabled so the listener can send at
            // once; the connect timeout stays queued until setHandshakeOkState.
            BrMbbConnection.this.StartDataThread(this.socket);
            BrMbbConnection.this.mConnListener.onConnectionEnabled(BrMbbConnection.this);
        }

        /**
         * Makes one fresh blocking connect on this thread with a new socket and returns whether it
         * succeeded; it neither starts a DataThread nor notifies listeners.
         */
        public boolean tryReConnect() {
            try {
                LogUtil.i("BrMbbConnection", new String[] { "start to reconnect device" });
                BluetoothDevice device = BrMbbConnection.this.getDevice();
                if (device == null) {
                    LogUtil.e("BrMbbConnection", "ConnectThread Blue device is null");
                    return false;
                }
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    LogUtil.e("BrMbbConnection", "tryReConnect: device is not bonded");
                    return false;
                }
                chooseUUID(device);
                // Replaces the field, so cancel afterwards closes this new socket rather than the
                // earlier one.
                this.socket = device.createRfcommSocketToServiceRecord(connUUID);
                if (this.socket == null) {
                    LogUtil.e("BrMbbConnection", "ConnectThread socket is null.");
                    return false;
                }
                this.socket.connect();
                return true;
            } catch (IOException|SecurityException e) {
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(e, new StringBuilder("tryReConnect ConnectThread run connect exception: ")));
                cancel();
                return false;
            }
        }

        /**
         * Safe to call more than once or with a null socket; close errors are only logged.
         */
        public void cancel() {
            try {
                if (this.socket != null) {
                    LogUtil.i("BrMbbConnection", new String[] { "ConnectThread start close socket" });
                    BrMbbConnection.this.unRegisterSocketCallBack(this.socket);
                    this.socket.close();
                }
            } catch (IOException|SecurityException|NullPointerException e) {
                LogUtil.e("BrMbbConnection", CommonHelpers.buildAppend(e, new StringBuilder("cancel socket exception: ")));
            }
        }
    }

    /**
     * Receives the final reason code for a pending failure, called by the timeout or the socket
     * callback.
     */
    interface SocketErrorCallback {
        void socketErrorChange(int param1Int);
    }

    /**
     * Runs on mHandlerThread, so pair, connect and the timeout handlers never overlap each other.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            LogUtil.d("BrMbbConnection", "handleMessage received msg: " + msg.what);
            switch (msg.what) {
                // Runs pair on the handler thread; pair may post further messages to this handler.
                case MSG_PAIR:
                    BrMbbConnection.this.pair();
                    return;
                // msg.obj holds the device passed by pair; a message without one does nothing.
                case MSG_BOND_TIME_OUT:
                    LogUtil.e("BrMbbConnection", "MSG_BOND_TIME_OUT in");
                    BluetoothDevice peerDevice = (BluetoothDevice) msg.obj;
                    if (peerDevice != null) {
                        LogUtil.e("BrMbbConnection", "MSG_BOND_TIME_OUT, try to cancel and unregisterReceiver");
                        try {
                            BrMbbConnection.this.mContext.unregisterReceiver(BrMbbConnection.this.mDeviceStateReceiver);
                        } catch (IllegalArgumentException e) {
                            LogUtil.e("repeat unregisterReceiver: " + e.getMessage());
                        }
                        // The bond attempt is cancelled after the receiver is removed, so the
                        // resulting unbonded broadcast cannot report a second failure.
                        BluetoothUtils.cancelBondProcess(peerDevice);
                        if (BrMbbConnection.this.mConnListener != null) {
                            LogUtil.e("BrMbbConnection", "cancelBondProcess fail, report time out");
                            BrMbbConnection.this.connectFail(null, 402115);
                        }
                    }
                    return;
                // Posted after bonding, after the headset wait or straight from pair; connect
                // repeats its own device and bond checks.
                case MSG_CONNECT:
                    BrMbbConnection.this.connect();
                    return;
                // Fires when no handshake or failure has removed it within 18 s of connect.
                case MSG_CONNECT_TIME_OUT:
                    LogUtil.e("BrMbbConnection", "MSG_CONNECT_TIME_OUT in");
                    BrMbbConnection.this.connectFail(null, 402321);
                    return;
                // The headset profile did not connect in time; the socket connect goes ahead
                // without it.
                case MSG_HFP_CONNECT_TIME_OUT:
                    BrMbbConnection.this.handleHfpConnectTimeout();
                    return;
            }
        }
    }
}
