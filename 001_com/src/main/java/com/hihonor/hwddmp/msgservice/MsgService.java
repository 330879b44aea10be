/*
 * Runs an Android bound service that takes outgoing messages from clients over a binder and
 * reports one result per message back through the client's callback. sendMsg resolves the route,
 * builds a MessageData from the client's JSON, records a MsgPackage whose timeout is posted on the
 * timeout thread, then posts the send to the send thread, which hands the transfer to a thread
 * pool. A reply from MessageManager, a send failure or the timeout each ends in replyClient, which
 * calls back and drops the package from the shared list under msgListLock. Threads and pool are
 * built in onCreate and torn down after onDestroy, with handlerLock guarding the handler fields.
 */
package com.hihonor.hwddmp.msgservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.bluetooth.SendListener;
import com.hihonor.hwddmp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

/**
 * Msg process service
 */
public class MsgService extends Service {
    private static final String TAG = "MsgService";

    /**
     * The pool queues nothing because it uses a SynchronousQueue: a task goes to an idle thread or
     * a new one up to 10, and past that execute throws RejectedExecutionException, which
     * sendMessage catches.
     */
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 10;
    private static final long ALIVE_TIME = 10;
    /**
     * Milliseconds, so a pending message gets 10 seconds before its timeout runnable answers the
     * client.
     */
    private static final int TIMEOUT_LENGTH = 10000;

    private static final int MSG_START_DISCOVERY = 1;

    private ThreadPoolExecutor threadPool = null;

    private MessageManager msgManager = null;

    private Context context = null;

    private IMsgCallBack clintMsgCallback;

    private HandlerThread msgSendHandlerThread;
    private Handler msgSendHandler;

    private HandlerThread msgTimeOutHandlerThread;
    private Handler msgtimeOutHandler;

    private HandlerThread msgReplyHandlerThread;
    private Handler msgReplyHandler;

    private MsgSender msgSender;

    private MsgServiceBinder msgServiceBinder = new MsgServiceBinder();

    /**
     * Entries leave this list only through replyClient, and every read or write holds msgListLock.
     */
    private List<MsgPackage> msgPackageList = new ArrayList<>();

    private final Object msgListLock = new Object();

    private final Object handlerLock = new Object();

    /**
     * Starts at 0 for each service instance and hands out 0, 1, 2 and so on; replies and timeouts
     * find their package by this number.
     */
    private AtomicLong msgSeqAtom;

    /**
     * Called by MessageManager when a reply arrives; if the timeout already fired, the package is
     * gone and replyClient finds nothing to answer.
     */
    private MessageResultListener msgResultListener = new MessageResultListener() {
        @Override
        public void onResultReceived(final long msgSeqNum, String msgId, final int result, String value) {
            Log.i(TAG, "Reply msg received, msgSeqNum: " + msgSeqNum);
            // Posting while holding handlerLock stops releaseHandler from nulling msgReplyHandler
            // between the null check and the post.
            synchronized (handlerLock) {
                if (msgReplyHandler == null) {
                    Log.e(TAG, "onResultReceived, msgReplyHandler error");
                    return;
                }

                msgReplyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (msgListLock) {
                            for (MsgPackage pack : msgPackageList) {
                                if (pack.getMsgSeqNum() == msgSeqNum) {
                                    // Cancelling the pending timeout first keeps the client from
                                    // getting a second, timeout result for the same message.
                                    removeTimeoutCallback(pack);
                                    break;
                                }
                            }
                        }
                        replyClient(msgSeqNum, msgId, result, value);
                    }
                });
            }
        }
    };

    /**
     * onCreate also sets context to the service itself, so whichever of the two runs last decides
     * the context used by buildMsgData.
     */
    public void init(Context context) {
        if (context == null) {
            Log.e(TAG, "init: context = null!");
            return;
        }

        this.context = context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "MsgService onBind: intent= " + intent);
        return msgServiceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "MsgService onStartCommand: intent = " + intent);
        // The value 1 is the platform's START_STICKY code.
        return MSG_START_DISCOVERY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "MsgService onCreate");

        context = this;
        msgSender = MsgSender.getInstance();
        msgManager = MessageManager.getInstance();
        msgManager.addMessageResultListener(msgResultListener);
        msgSeqAtom = new AtomicLong(0);
        // Built under the same lock that release and every post take, so no caller sees a half-set
        // group of handler fields.
        synchronized (handlerLock) {
            initHandler();
            initSendThreadPool();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "MsgService onUnbind: intent= " + intent);
        // Returning false means the platform will not call onRebind for later binds.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "MsgService onRebind: intent= " + intent);
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "MsgService onDestroy");
        super.onDestroy();
        // Removed here rather than on the release thread, so it cannot remove the listener of a
        // service instance created after this one.
        msgManager.removeMessageResultListener(msgResultListener);
        // Closing connections and quitting threads happen on their own thread, and the per-thread
        // handler below logs any exception there instead of passing it to the default handler.
        Thread thread = new Thread(() -> releaseResources(), "onDestroy");
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "MsgService, onDestroy exception");
            }
        });
        thread.start();
    }

    /**
     * Each of the three threads is replaced only when missing or dead, so calling this again
     * leaves live threads and their queued work alone.
     */
    private void initHandler() {
        if (msgSendHandlerThread == null || !msgSendHandlerThread.isAlive()) {
            msgSendHandlerThread = new HandlerThread(TAG);
            msgSendHandlerThread.start();
            msgSendHandler = new Handler(msgSendHandlerThread.getLooper());
        }

        if (msgTimeOutHandlerThread == null || !msgTimeOutHandlerThread.isAlive()) {
            msgTimeOutHandlerThread = new HandlerThread(TAG);
            msgTimeOutHandlerThread.start();
            msgtimeOutHandler = new Handler(msgTimeOutHandlerThread.getLooper());
        }

        if (msgReplyHandlerThread == null || !msgReplyHandlerThread.isAlive()) {
            msgReplyHandlerThread = new HandlerThread(TAG);
            msgReplyHandlerThread.start();
            msgReplyHandler = new Handler(msgReplyHandlerThread.getLooper());
        }
    }

    private void initSendThreadPool() {
        if (threadPool == null) {
            threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
                    MAX_POOL_SIZE,
                    ALIVE_TIME,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }
    }

    /**
     * Runs the same release as onDestroy, but on the calling thread and without removing the
     * result listener.
     */
    public static void runDestroyCleanup(MsgService service) {
        service.releaseResources();
    }

    private void releaseResources() {
        // Connections and sessions close before the threads and pool go, and the lock keeps
        // senders from posting to a handler while it is being nulled.
        synchronized (handlerLock) {
            msgSender.closeConn();
            msgSender.closeAllBusSession();
            releaseHandler();
            releaseSendThreadPool();
        }
    }

    private void releaseHandler() {
        if (msgSendHandlerThread != null) {
            // Quitting drops runnables still queued, so pending timeouts and sends on these
            // threads never run.
            msgSendHandlerThread.quit();
            msgSendHandlerThread = null;
            msgSendHandler = null;
        }
        if (msgTimeOutHandlerThread != null) {
            msgTimeOutHandlerThread.quit();
            msgTimeOutHandlerThread = null;
            msgtimeOutHandler = null;
        }
        if (msgReplyHandlerThread != null) {
            msgReplyHandlerThread.quit();
            msgReplyHandlerThread = null;
            msgReplyHandler = null;
        }
    }

    private void releaseSendThreadPool() {
        if (threadPool != null) {
            // shutdownNow interrupts sends still running, and later execute calls on this pool are
            // rejected.
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    /**
     * msgVer is the route type from sendMsg: 1 takes the id from CommonUtils, 2 takes it from
     * msgSender, and any other value returns null, which sendMsg turns into ERROR_BUILD_MSG.
     */
    private MessageData buildMsgData(String targetDeviceId, String message, long msgSeqNum, int msgVer) {
        String sourceDeviceId = "";
        if (msgVer == 1) {
            sourceDeviceId = CommonUtils.getLocalDeviceId();
        } else if (msgVer == 2) {
            sourceDeviceId = msgSender.getLocalUuid();
        } else {
            Log.e(TAG, "buildMsgData, routeType error");
            return null;
        }

        MessageData msgData = new MessageData();
        msgData.setTargetDeviceId(targetDeviceId);

        int msgCmd;
        String uri;
        String method;
        String msgCmdData;
        String msgID;

        try {
            JSONObject jsonValue = new JSONObject(message);
            // For a message like {"uri":"a"}, msgCmd becomes 1 and method, msg and msgID stay
            // null; without "uri", getString throws and the method returns null.
            msgCmd = jsonValue.optInt("msgCmd", 1);
            uri = jsonValue.getString("uri");
            method = jsonValue.optString("method", null);
            msgCmdData = jsonValue.optString("msg", null);
            msgID = jsonValue.optString("msgID", null);

            msgData.setSourceDeviceId(sourceDeviceId);
            msgData.setMsgCmd(msgCmd);
            msgData.setUri(uri);
            msgData.setMethod(method);
            msgData.setMsgCmdData(msgCmdData);
            msgData.setMsgSeqNum(msgSeqNum);
            msgData.setMsgId(msgID);
            msgData.setMsgFlag(0);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Input jsonValue error");
            return null;
        }

        // This runs on the incoming binder call's thread inside sendMsg, before any hop to the
        // handler threads.
        String clientPkg = MessageDataUtils.getCallingPackageName(context);
        String signature = MessageDataUtils.getPackageSignature(context, clientPkg);

        msgData.setMsgVer(msgVer);

        if (signature != null) {
            msgData.setSenderSign(signature);
        }
        if (clientPkg != null) {
            msgData.setSenderPkg(clientPkg);
        }
        msgData.setPrivilege(MessageDataUtils.checkCallingPrivilege(context));

        return msgData;
    }

    private long generateMsgSeqNum() {
        return msgSeqAtom.getAndIncrement();
    }

    /**
     * The timeout is posted before the package is listed but fires only 10 seconds later, and if
     * the timeout handler is already gone none is posted at all.
     */
    private MsgPackage addToMsgList(long msgSeqNum, MessageData msgData, IMsgCallBack msgCallback) {
        Runnable timeOutRunnable = initTimeOutRunnable(msgSeqNum,
                msgData.getMsgId(),
                5,
                "");
        synchronized (handlerLock) {
            if (msgtimeOutHandler != null) {
                msgtimeOutHandler.postDelayed(timeOutRunnable, TIMEOUT_LENGTH);
            }
        }
        MsgPackage pack = new MsgPackage(msgData,
                msgSeqNum,
                System.currentTimeMillis(),
                msgCallback,
                timeOutRunnable);
        synchronized (msgListLock) {
            msgPackageList.add(pack);
            Log.i(TAG, "addToMsgList, List size: " + msgPackageList.size());
        }
        return pack;
    }

    /**
     * Callbacks are invoked while holding msgListLock, so a slow client holds up other replies,
     * timeouts and new packages.
     */
    private void replyClient(long msgSeqNum, String msgId, int msgResult, String msgValue) {
        Log.i(TAG, "replyClient, msgSeqNum: " + msgSeqNum + " Type: " + msgResult);

        synchronized (msgListLock) {
            Iterator<MsgPackage> iterator = msgPackageList.iterator();
            MsgPackage pkg;
            while (iterator.hasNext()) {
                pkg = iterator.next();
                if (pkg.getMsgSeqNum() != msgSeqNum) {
                    continue;
                }
                IMsgCallBack callback = pkg.getMsgCallBack();
                String cbMsg = buildReplyMsg(msgId, msgResult, msgValue);
                // With no callback or a failed reply build, the package is dropped without
                // notifying anyone.
                if (callback == null || "".equals(cbMsg)) {
                    iterator.remove();
                    break;
                }
                try {
                    Log.i(TAG, "onMsgCallBack, msgSeqNum: " + msgSeqNum + " Type: " + msgResult);
                    callback.onMsgCallBack(cbMsg);
                } catch (RemoteException | NullPointerException e) {
                    Log.e(TAG, "replyClient, client callback error: " + e.getMessage());
                }
                iterator.remove();
            }
        }
    }

    /**
     * For msgID m1, result 0 and value ok this gives {"result":0,"msgID":"m1","resultValue":"ok"};
     * a null msgID or value removes that key instead of storing it.
     */
    private String buildReplyMsg(String msgID, int result, String value) {
        JSONObject jsonValue = new JSONObject();
        try {
            jsonValue.put("result", result);
            jsonValue.put("msgID", msgID);
            jsonValue.put("resultValue", value);
            return jsonValue.toString();
        } catch (JSONException jsonException) {
            Log.e(TAG, "buildReplyMsg JSONException");
            return "";
        }
    }

    /**
     * True only once strictly more than 10000 ms have passed: stamped at t, it is false at t+10000
     * and true at t+10001.
     */
    private boolean isTimeOut(MsgPackage msgPackage) {
        long recieveTime = msgPackage.getRecieveTimeStamp();
        if (System.currentTimeMillis() - recieveTime > TIMEOUT_LENGTH) {
            return true;
        }
        return false;
    }

    private Runnable initTimeOutRunnable(final long msgSeqNum,
                                         final String msgID,
                                         final int result,
                                         final String value) {
        // Runs on the timeout thread and answers the client with the result code and value given
        // here.
        return new Runnable() {
            @Override
            public void run() {
                CommonHelpers.logInfoLong(new StringBuilder("TimeOutRunnable run, msgSeqNum: "), msgSeqNum, TAG);
                replyClient(msgSeqNum, msgID, result, value);
            }
        };
    }

    private void removeTimeoutCallback(MsgPackage pack) {
        Runnable timeoutRunnable = pack.getTimeOutRunnable();
        synchronized (handlerLock) {
            if (msgtimeOutHandler != null && timeoutRunnable != null) {
                Log.i(TAG, "TimeoutRunnable will be removed, msgSeqNum: " + pack.getMsgSeqNum());
                // removeCallbacks matches by runnable identity, which is why the package keeps the
                // very instance that was posted.
                msgtimeOutHandler.removeCallbacks(timeoutRunnable);
            }
        }
    }

    private void sendMessage(final String targetDeviceId, final long msgSeqNum, final MsgPackage msgPackage, final int routeType) {
        Log.i(TAG, "sendMessage, msgSeqNum: " + msgSeqNum + ", routeType:" + routeType);
        try {
            // Reading the field once means a concurrent release cannot null it between the check
            // and execute.
            ThreadPoolExecutor pool = threadPool;
            if (pool == null) {
                Log.e(TAG, "sendMessage, threadPool is unable");
                return;
            }
            pool.execute(()->{
                JSONObject jsonObject = msgPackage.getMessageData().writeToJson();
                final String msgId = msgPackage.getMessageData().getMsgId();
                byte[] msgBytes = MessageDataUtils.formatJsonToBytes(jsonObject);
                // On the bus route a zero code means sent; the client then waits for the reply
                // listener or the timeout.
                if (routeType == MsgSender.ROUTE_TYPE_BUS) {
                    int errorCode = msgSender.sendMsgViaBus(targetDeviceId, msgBytes);
                    if (errorCode != 0) {
                        CommonHelpers.logError("sendMessage: failure, ret = ", errorCode, TAG);
                        removeTimeoutCallback(msgPackage);
                        replyClient(msgSeqNum, msgId, errorCode, "");
                    }
                } else {
                    // On the other route the outcome comes later through the listener; only
                    // failure answers the client here, success just logs.
                    msgSender.sendMsgViaBT(8, targetDeviceId, msgBytes,
                            new SendListener() {
                                @Override
                                public void onSuccess() {
                                    CommonHelpers.logInfoLong(new StringBuilder("sendMessage: success, msgSeqNum: "), msgSeqNum, TAG);
                                }
                                @Override
                                public void onFailure(int reason) {
                                    CommonHelpers.logError("sendMessage: failure, reason = ", reason, TAG);
                                    removeTimeoutCallback(msgPackage);
                                    replyClient(msgSeqNum, msgId, MsgSender.ERROR_SEND_VIA_BT, "");
                                }
                            });
                }
            });
        } catch (RejectedExecutionException rejectedException) {
            Log.e(TAG, "threadPool error");
        }
    }

    /**
     * Its methods run on binder threads, so everything they touch is shared with the handler
     * threads and guarded by the locks above.
     */
    private class MsgServiceBinder extends IMsgService.Stub {

        @Override
        public int sendMsg(String jsonFormat, String message, IMsgCallBack cb) {
            // jsonFormat holds the target device id, as the next lines show.
            if ((jsonFormat == null) || jsonFormat.equals("") || (message == null) || message.equals("")) {
                Log.e(TAG, "MsgServiceBinder, sendMsg input error");
                return MsgSender.ERROR_INPUT;
            }

            String targetDeviceId = jsonFormat;
            Log.i(TAG, "sendMsg, dataLen=" + message.length());

            // The route type also becomes msgVer in buildMsgData, so only routes 1 and 2 produce a
            // message.
            final int routeType = msgSender.getMsgRouteType(targetDeviceId);

            if (routeType == MsgSender.ERROR_DEVICE_OPERATION) {
                Log.e(TAG, "sendMsg, sendMsg error");
                return routeType;
            } else if (routeType == MsgSender.ROUTE_TYPE_BUS ) {
                // The bus route addresses the device by the id msgSender maps it to, and an empty
                // mapping fails the call before a sequence number is taken.
                targetDeviceId = msgSender.getMiddlewareDeviceUuid(targetDeviceId);
                if ((targetDeviceId == null) || targetDeviceId.isEmpty()) {
                    return MsgSender.ERROR_DEVICE_OPERATION;
                }
            }

            final long msgSeqNum = generateMsgSeqNum();

            final MessageData msgData = buildMsgData(targetDeviceId, message, msgSeqNum, routeType);
            if (msgData == null) {
                return MsgSender.ERROR_BUILD_MSG;
            }
            final MsgPackage msgPackage = addToMsgList(msgSeqNum, msgData, cb);

            final String transDeviceId = targetDeviceId;

            // The failure reply runs outside handlerLock because replyClient takes msgListLock and
            // calls the client.
            boolean posted = false;
            synchronized (handlerLock) {
                if (msgSendHandler != null) {
                    msgSendHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage(transDeviceId, msgSeqNum, msgPackage, routeType);
                        }
                    });
                    posted = true;
                }
            }
            if (!posted) {
                Log.e(TAG, "sendMsg, msgSendHandler error");
                removeTimeoutCallback(msgPackage);
                // The call still returns 0 below, so the client learns of this failure only
                // through its callback, with code 8.
                replyClient(msgSeqNum, msgData.getMsgId(), 8, "");
            }
            // 0 only means the message was accepted; its delivery result arrives later through the
            // callback.
            return 0;
        }
    }
}
