package com.hihonor.hwddmp.msgservice;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.bluetooth.BTAuthManager;
import com.hihonor.hwddmp.authmanager.bluetooth.DataListener;
import com.hihonor.hwddmp.authmanager.bluetooth.SendListener;
import com.hihonor.hwddmp.sessionservice.ISessionListener;
import com.hihonor.hwddmp.sessionservice.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A thin layer encapsulation of bus business and bluetooth business, provides the same interface.
 * <p>
 * The following constraints must be met:
 *
 * 1. Singleton
 * 2. init paired with clean
 * 3. Interface will be called by multithreaded
 * 4. Can handle both bluetooth and distributed terminal bus
 * <p>
 */
public class MessageManager {
    private static final String TAG = "MessageManager";

    /**
     * Binding timeout of sink Service
     */
    private static final int MAX_SVC_BIND_TIMEOUT = 5000;

    /**
     * Minimum number of threads contained in the thread pool
     */
    private static final int MIN_THREAD_NUM = 1;

    /**
     * Maximum number of threads contained in the thread pool
     */
    private static final int MAX_THREAD_NUM = 2;

    /**
     * Frequency that the thread will be recycled due to idle
     */
    private static final long KEEP_ALIVE_TIME = 30;

    /**
     * Lock for init and clean
     */
    private final Object LOCK_OBJECT = new Object();

    /**
     * Instance of context
     */
    private Context context = null;

    /**
     * Listen to the callback interface for sending messages
     */
    private MessageResultListener messageResultListener = null;

    /**
     * Bluetooth auth manager
     */
    private BTAuthManager btAuthManager = null;

    /**
     * Message sending class
     */
    private MsgSender msgSender = null;

    /**
     * Is the module initialized
     */
    private boolean isInited = false;

    /**
     * Thread pool executors for communication with the Sink
     */
    private ThreadPoolExecutor threadPool = null;

    /**
     * Notify the binding result
     */
    private ConditionVariable bindCv = null;

    /**
     * Module binding flags
     */
    private boolean isBound = false;

    /**
     * Bus sessions by device id
     */
    private final Object sessionMapLock = new Object();
    private Map<String, Session> sessionMap = new HashMap<>();

    /**
     * Interface objects for service invocation
     */
    private IMsgCall msgCallSrv = null;
    /**
     * Connect to the service
     */
    private ServiceConnection conMsgCall = null;

    /**
     * Handler related objects
     **/
    private Handler messageHandler = null;
    private HandlerThread messageHanderThread = null;

    private static final class MessageManagerInner {
        private static MessageManager messageManager = new MessageManager();
    }

    private SessionListener busListener = new SessionListener();
    private DataListener dataListener = new DataListener() {
        @Override
        public void onDataReceived(long seq, byte[] data, String deviceId) {
            Log.i(TAG, "received msg by old BR");
            processRecvData(seq, data, deviceId, null);
        }
    };

    /**
     * Listener for bus session events
     *
     */
    private class SessionListener implements ISessionListener {
        @Override
        public void onBytesReceived(Session session, byte[] bytes) {
            Log.i(TAG, "onBytesReceived, session:" + session.toString());
            String deviceId = session.getPeerDeviceId();
            processRecvData(0, bytes, deviceId, session);
        }

        @Override
        public boolean onDataAvailable(Session session, int i) {
            Log.i(TAG, "onDataAvailable");
            return true;
        }

        @Override
        public void onMessageReceived(Session session, byte[] bytes) {
            Log.i(TAG, "onMessageReceived: data.length=" + bytes.length);
        }

        @Override
        public void onSendMessageResult(Session session, long seq, int result) {
            Log.i(TAG, "onSendMessageResult MessageManager not in use");
        }

        @Override
        public void onSessionClosed(Session session) {
            Log.i(TAG, "onSessionClosed, Session: " + session.toString());
            removeBusSession(session.getPeerDeviceId());
        }

        @Override
        public int onSessionOpened(Session session) {
            Log.i(TAG, "onSessionOpened, Session: " + session.toString());
            return 0;
        }
    }

    /**
     * Bind the message call service synchronously
     *
     * @param action     the action of the service
     * @param packageNm the package of the service
     * @return true, succeed
     *         false, failed
     */
    private boolean bindMsgCallSync(String action, String packageNm) {
        bindCv = new ConditionVariable(false);
        Intent serviceIntent = new Intent(action);
        serviceIntent.setPackage(packageNm);

        conMsgCall = createServiceConnection();
        if (context == null) {
            Log.e(TAG, "bad context");
            return false;
        }
        if (threadPool == null) {
            threadPool = new ThreadPoolExecutor(MIN_THREAD_NUM, MAX_THREAD_NUM, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }
        boolean bSuccess = context.bindService(serviceIntent, Context.BIND_AUTO_CREATE, threadPool, conMsgCall);
        if (!bSuccess) {
            Log.e(TAG, "bind service return false");
            return false;
        }
        if (!isBound) {
            bindCv.block(MAX_SVC_BIND_TIMEOUT);
        }
        if (!isBound) {
            Log.e(TAG, "can not bind message call in " + MAX_SVC_BIND_TIMEOUT + " milliseconds");
            unbindMsgCall();
            return false;
        }
        return true;
    }

    private boolean checkPermission(MessageData message) {
        if (message.isPrivileged()) {
            return true;
        }

        String senderSign = message.getSenderSign();
        if (!senderSign.equals(MessageDataUtils.getPackageSignature(context, message.getSenderPkg()))) {
            Log.e(TAG, "signatures not same");
            return false;
        }

        String mUri = message.getUri();
        int mMsgCmd = message.getMsgCmd();
        if (mMsgCmd == 2) {
            Log.i(TAG, "bind service action");
            List<ServiceInfo> providers = MessageDataUtils.getServiceInfo(context, mUri);
            for (ServiceInfo providerInfo : providers) {
                if (providerInfo.packageName.equals(message.getSenderPkg())) {
                    return true;
                }
            }
            Log.e(TAG, "the target application do not declare a " + "service with this action");
            return false;
        }

        ProviderInfo[] providers = MessageDataUtils.getProviderInfo(context, message.getSenderPkg());
        if (providers == null) {
            Log.e(TAG, "get null providers");
            return false;
        }
        for (ProviderInfo providerInfo : providers) {
            if (mUri.equals(providerInfo.authority)) {
                return true;
            }
        }
        Log.e(TAG, "the target application do not declare this provider");
        return false;
    }

    /**
     * Create receiving message object
     *
     * @param data Array of received messages
     * @return null MessageData
     *         Instance of | MessageData
     */
    private MessageData createMsgData(byte[] data) {
        JSONObject jsonObj = MessageDataUtils.formatBytesToJson(data);
        if (jsonObj == null) {
            Log.e(TAG, "format received data to json failed");
            return null;
        }

        MessageData message = MessageData.readFromJson(jsonObj);
        if (message == null) {
            Log.e(TAG, "format json object to message data failed");
        }
        return message;
    }

    /**
     * Create an instance of the ServiceConnection object
     *
     * @return instance of ServiceConnection
     */
    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, className + " connected");
                msgCallSrv = IMsgCall.Stub.asInterface(service);
                isBound = true;
                if (bindCv != null) {
                    bindCv.open();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, className + " disconnected");
                isBound = false;
                if (bindCv != null) {
                    bindCv.close();
                }
            }
        };
    }

    /**
     * Return the of the message result via the specified route
     *
     * @param deviceNetId
     *            Device the result is sent back to
     * @param msgSeqNum
     *            Message sequence number specified by the source end
     * @param msgId
     *            Message id
     * @param resultCode
     *            Execution result code
     * @param resultValue
     *            Return the value of the message result, the result is valid
     *            only when the execution result <br>
     *            is 0
     * @param routeType
     *            Route type, only support 1 (bluetooth) and 2 (bus)
     */
    private void doResultMsgSendback(String deviceNetId, long msgSeqNum, String msgId,
                                     int resultCode, String resultValue, int routeType) {
        Log.i(TAG, "doResultMsgSendback, msgSeqNum=" + msgSeqNum);
        if (msgSender == null) {
            Log.e(TAG, "msg sender is null");
            return;
        }

        MessageData replyMsg = new MessageData();
        fillReplyMsgData(replyMsg);

        // message sequence num
        replyMsg.setMsgSeqNum(msgSeqNum);
        // msg id
        replyMsg.setMsgId(msgId);
        // execution result code
        replyMsg.setResult(resultCode);
        // message result value
        if (resultCode == 0) {
            if (resultValue != null) {
                replyMsg.setResultValue(resultValue);
            }
        }

        // reply msg flag
        replyMsg.setMsgFlag(1);

        JSONObject json = replyMsg.writeToJson();
        if (json == null) {
            Log.e(TAG, "format reply msg to json failed");
            return;
        }
        byte[] msgData = MessageDataUtils.formatJsonToBytes(json);
        if (msgData == null || msgData.length == 0) {
            Log.e(TAG, "format reply json object to byte failed");
            return;
        }

        if (routeType == MsgSender.ROUTE_TYPE_BR) {
            MessageSendListener sendListener = new MessageSendListener(msgSeqNum);
            msgSender.sendMsgViaBT(8, deviceNetId, msgData, sendListener);
            msgSender.closeSingleBTConn(deviceNetId);
        } else if (routeType == MsgSender.ROUTE_TYPE_BUS) {
            Session session = getBusSession(deviceNetId);
            if (session != null && session.getChannelId() != -1) {
                msgSender.replyMsgViaBus(session, msgData);
            } else {
                Log.e(TAG, "doResultMsgSendback, session error");
            }
        } else {
            Log.e(TAG, "doResultMsgSendback, routeType error");
        }
    }

    /**
     * Assemble the source caller information
     *
     * @param message
     *            of {@link MessageData}
     *            MessageData类实例
     * @return instance Bundle
     *         Bundle of caller information
     */
    private Bundle fillBundleCall(MessageData message) {
        Bundle bundle = new Bundle();

        // fill caller info
        String callingPkg = message.getSenderPkg();
        bundle.putString("sourceApp", callingPkg);
        boolean isSystem = message.isPrivileged();
        bundle.putBoolean("sourceAppIsSystem", isSystem);
        if (isSystem) {
            bundle.putString("sourceAppSign", "");
        } else {
            bundle.putString("sourceAppSign", message.getSenderSign());
        }
        bundle.putString("sourceDeviceId", message.getSourceDeviceId());
        return bundle;
    }

    private void fillReplyMsgData(MessageData replyMsg) {
        replyMsg.setSourceDeviceId("");
        replyMsg.setTargetDeviceId("");
        replyMsg.setSenderPkg("");
        replyMsg.setSenderSign("");
        replyMsg.setUri("");
        replyMsg.setMethod("");
    }

    private Session getBusSession(String devId) {
        synchronized (sessionMapLock) {
            return sessionMap.get(devId);
        }
    }

    /**
     * Get the common class instance, thread-safe, singleton mode
     *
     * @return MessageManager instance object
     */
    public static MessageManager getInstance() {
        return MessageManagerInner.messageManager;
    }

    /**
     * call the API and return the Resource
     *
     * @param message
     *            instance of {@link MessageData}
     * @param retData
     *            StringBuffer reference, used to store call return information
     * @return success，0<br>
     *         failed, 9 when binding fails, 10 when the call throws
     */
    private int handleBindServiceCall(MessageData message, StringBuffer retData) {
        // bind the service
        if (bindMsgCallSync(message.getUri(), message.getSenderPkg())) {
            // bundle call
            Bundle bundle = null;
            try {
                bundle = fillBundleCall(message);
                Bundle retBundle = null;
                retBundle = msgCallSrv.call(message.getMsgCmdData(), bundle);

                // analyze return value
                setResultValue(retBundle, retData);
                return 0;
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException : " + e.getLocalizedMessage());
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException : " + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e.getLocalizedMessage());
            } finally {
                unbindMsgCall();
            }
            return MsgSender.ERROR_SERVICE_CALL_EXCEPTION;
        } else {
            Log.e(TAG, "bind service failed");
            return MsgSender.ERROR_BIND_SERVICE_FAILED;
        }
    }

    /**
     * 调用相应的API，并返回Resource
     *
     * @param message
     *            MessageData类实例
     * @param retData
     *            返回值，var参数
     * @return 成功返回0，失败返回错误值
     */
    private int handleProviderCall(MessageData message, StringBuffer retData) {
        ContentProviderClient client = null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.e(TAG, "get content resolver failed");
            return MsgSender.ERROR_GET_CONTENT_RESOVLER;
        }

        try {
            // bundle
            Bundle msgBundle = fillBundleCall(message);
            // call
            client = resolver.acquireUnstableContentProviderClient(Uri.parse("content://" + message.getUri()));
            if (client != null) {
                Bundle retBundle = client.call(message.getMethod(), message.getMsgCmdData(), msgBundle);
                // analyze return value
                setResultValue(retBundle, retData);
                return 0;
            }
            Log.e(TAG, "get unstable content provider client failed");
        } catch (RemoteException e) {
            Log.e(TAG, "call exception occured : " + e.getLocalizedMessage());
            return MsgSender.ERROR_PROVIDER_CALL_EXCEPTION;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "call exception occured : " + e.getLocalizedMessage());
            return MsgSender.ERROR_PROVIDER_CALL_EXCEPTION;
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return MsgSender.ERROR_GET_CONTENT_RESOVLER;
    }

    private void handleReceivedData(long msgSeq, byte[] data, String deviceId, Session session) {
        if (data == null || data.length == 0 || deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, "handleReceivedData invalid params");
            return;
        }
        MessageData receivedMsg = createMsgData(data);
        if (receivedMsg == null) {
            Log.e(TAG, "received invalid message format");
            return;
        }
        //set SessionMap
        if (receivedMsg.getMsgFlag() == 0) {
            if (session != null && session.getChannelId() != -1) {
                addBusSession(deviceId, session);
            }
            handleRequestData(receivedMsg);
        } else if (receivedMsg.getMsgFlag() == 1) {
            handleReplyData(receivedMsg);
        } else {
            Log.e(TAG, "received unknown flag message");
        }
    }

    /**
     * Callback the message execution result
     *
     * @param receivedMsg
     *            Received reply message
     */
    private void handleReplyData(MessageData receivedMsg) {
        if (messageResultListener == null) {
            Log.e(TAG, "do not register reply listener");
            return;
        }
        // callback result
        messageResultListener.onResultReceived(receivedMsg.getMsgSeqNum(), receivedMsg.getMsgId(),
                receivedMsg.getResult(), receivedMsg.getResultValue());
    }

    /**
     * Processing message requests - the common processing layer for Message Request
     *
     * @param receivedMsg
     *            Received message data
     */
    private void handleRequestData(MessageData receivedMsg) {
        Log.i(TAG, "handleRequestData, uri=" + receivedMsg.getUri());

        int msgVer = receivedMsg.getMsgVer();
        if (msgVer != 1 && msgVer != 2) {
            Log.e(TAG, "handleRequestData msg version error: " + msgVer);
            return;
        }

        // permission check
        if (checkPermission(receivedMsg) == false) {
            Log.e(TAG, "the calling application has no permission");
            doResultMsgSendback(receivedMsg.getSourceDeviceId(), receivedMsg.getMsgSeqNum(),
                    receivedMsg.getMsgId(), 1, null, msgVer);
            return;
        }

        // route the msg action
        int result;
        StringBuffer resultData;
        resultData = new StringBuffer(4096);
        int msgCmd = receivedMsg.getMsgCmd();
        switch (msgCmd) {
            case 1:
                result = handleProviderCall(receivedMsg, resultData);
                break;
            case 2:
                result = handleBindServiceCall(receivedMsg, resultData);
                break;
            default:
                Log.e(TAG, "unknown message cmd");
                result = 4;
                break;
        }

        // return the result of the message
        String retData = resultData.toString();
        if (retData.equals("null") || retData.isEmpty()) {
            retData = null;
        }
        doResultMsgSendback(receivedMsg.getSourceDeviceId(), receivedMsg.getMsgSeqNum(),
                receivedMsg.getMsgId(), result, retData, msgVer);
    }

    private void initHandler() {
        if (messageHanderThread == null || !messageHanderThread.isAlive()) {
            messageHanderThread = new HandlerThread(TAG);
            messageHanderThread.start();
            messageHandler = new Handler(messageHanderThread.getLooper());
        }
    }

    public static void runClean(MessageManager manager) {
        manager.doClean();
    }

    private void doClean() {
        synchronized (LOCK_OBJECT) {
            isInited = false;
            releaseHandler();
            // clean thread pool
            if (threadPool != null) {
                threadPool.shutdownNow();
                threadPool = null;
            }
            // clean msg sender
            if (msgSender == null) {
                Log.e(TAG, "msg sender is null, clean failed");
                return;
            }
            msgSender.unInit();
            return;
        }
    }

    private void processRecvData(final long msgSeq, final byte[] data, final String deviceId,
                                 final Session session) {
        Handler handler = messageHandler;
        if (handler == null) {
            Log.e(TAG, "processRecvData, handler is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleReceivedData(msgSeq, data, deviceId, session);
            }
        });
    }

    private void releaseHandler() {
        if (messageHanderThread != null) {
            messageHanderThread.quit();
            messageHanderThread = null;
            messageHandler = null;
        }
    }

    private void addBusSession(String deviceId, Session session) {
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, "addBusSession, deviceId invalid");
            return;
        }
        synchronized (sessionMapLock) {
            sessionMap.put(deviceId, session);
            Log.i(TAG, "addBusSession, MapSize: " + sessionMap.size());
        }
    }

    /**
     * Remove the bus session of a device
     *
     * @param deviceId
     *            Device id of the session
     */
    private void removeBusSession(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, "removeBusSession, deviceId invalid");
            return;
        }
        synchronized (sessionMapLock) {
            sessionMap.remove(deviceId);
        }
    }

    /**
     * Set the result value of the call
     *
     * @param bundle
     *            Result {@link Bundle}
     * @param retData
     *            Buffer the result value is appended to
     */
    private void setResultValue(Bundle bundle, StringBuffer retData) {
        if (bundle == null) {
            Log.e(TAG, "setResultValue: call return bundle is null");
            return;
        }
        String value = bundle.getString("resultValue");
        if (value != null && value.length() <= 4096) {
            retData.append(value);
        } else {
            Log.e(TAG, "setResultValue: resultValue is invalid");
        }
    }

    /**
     * Unbinding service
     */
    private void unbindMsgCall() {
        if (context != null) {
            context.unbindService(conMsgCall);
        }
        isBound = false;
    }

    /**
     * Add a listener for remote message execution results
     *
     * @param listener
     *            Call the returned result listener
     * @return true: Succeeded,
     *         false: Failed
     * @see #removeMessageResultListener(MessageResultListener)
     */
    public boolean addMessageResultListener(MessageResultListener listener) {
        messageResultListener = listener;
        return true;
    }

    /**
     * 异步执行清理
     */
    public void clean() {
        Runnable cleanRunnable = () -> doClean();
        Thread cleanThread = new Thread(cleanRunnable, "clean");
        cleanThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, "MessageManager, clean exception");
            }
        });
        cleanThread.start();
    }

    /**
     * Initialize the MessageManager
     *
     * @param ctx
     *            Android Context (instance of {@link Context})
     * @see #clean()
     */
    public void init(Context ctx) {
        synchronized (LOCK_OBJECT) {
            if (isInited) {
                return;
            }
            isInited = true;
            context = ctx;
            initHandler();
            // init BTAuthManager
            btAuthManager = BTAuthManager.getInstance();
            btAuthManager.init(ctx);
            btAuthManager.registerDataListener(dataListener, 8);
            // init msg sender
            msgSender = MsgSender.getInstance();
            msgSender.init(ctx, busListener);
        }
    }

    /**
     * Delete the remote message result listener
     *
     * @param listener
     *            Parameters of the listener.
     * @return true: Succeeded,
     *         false: Failed
     * @see #addMessageResultListener(MessageResultListener)
     */

    public boolean removeMessageResultListener(MessageResultListener listener) {
        messageResultListener = null;
        return true;
    }

    private MessageManager() {
    }

    /**
     * Send message callback class
     *
     *
     */
    private class MessageSendListener implements SendListener {
        private long msgSeqNum;

        MessageSendListener(long msgSeqNum) {
            this.msgSeqNum = msgSeqNum;
        }

        @Override
        public void onFailure(final int errCode) {
            Log.e(TAG, "message(seqNum=" + msgSeqNum + ") send failed, err=" + errCode);
            return;
        }

        @Override
        public void onSuccess() {
            Log.i(TAG, "message(seqNum=" + msgSeqNum + ") send success");
            return;
        }
    }
}
