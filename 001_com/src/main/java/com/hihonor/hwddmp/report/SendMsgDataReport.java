/*
 * Tracks outgoing complete packages until their send result is known, then delivers the result
 * callback and drops the entry. addSendMsgTask records a NORMAL message of one of two service
 * types under its channel id and complete sequence and starts the timeout checker.
 * reportSendMsgData counts down slice results and reports when every slice succeeds or any slice
 * fails. A single-thread executor runs checkTimeOutLoop, which every 6 s reports entries older
 * than 3 s as send timeouts and shuts itself down once the map is empty. Results go either to the
 * third-party listener registered for the session name or to ProxyChannelManager.
 */
package com.hihonor.hwddmp.report;

import android.os.RemoteException;

import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyMessage;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendMsgDataReport {

    /**
     * Tracking state for one package: msgTime is the epoch-ms time it was recorded, sliceNum is
     * the number of slice results still awaited (0 means unsliced), and sessionName is used to
     * look up a third-party listener.
     */
    public static class SendMsgData {

        private boolean isThirdDev = false;

        private long msgTime;

        private String sessionName;

        private int sliceNum;

        public long getMsgTime() {
            return msgTime;
        }

        public String getSessionName() {
            return sessionName;
        }

        public int getSliceNum() {
            return sliceNum;
        }

        public boolean isThirdDev() {
            return isThirdDev;
        }

        public void setMsgTime(long msgTime) {
            this.msgTime = msgTime;
        }

        public void setSessionName(String sessionName) {
            this.sessionName = sessionName;
        }

        public void setSliceNum(int sliceNum) {
            this.sliceNum = sliceNum;
        }

        public void setThirdDev(boolean isThirdDev) {
            this.isThirdDev = isThirdDev;
        }

    }

    /**
     * Map key built from the channel id and the complete-package sequence. equals and hashCode
     * both use these two fields, so a key built from the same two numbers finds the stored entry.
     * A key must not be changed after it is put into a map, or its hash no longer matches.
     */
    public static class SendMsgDataKey {

        private long channelId;

        private long completePkgSeq;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SendMsgDataKey)) {
                return false;
            }
            SendMsgDataKey content = (SendMsgDataKey) obj;
            if (content.getChannelId() != (this.getChannelId())) {
                return false;
            }

            return content.getCompletePkgSeq() == (this.getCompletePkgSeq());
        }

        public long getChannelId() {
            return channelId;
        }

        public long getCompletePkgSeq() {
            return completePkgSeq;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.getChannelId(), this.getCompletePkgSeq());
        }

        public void setChannelId(long channelId) {
            this.channelId = channelId;
        }

        public void setCompletePkgSeq(long completePkgSeq) {
            this.completePkgSeq = completePkgSeq;
        }

    }

    private static volatile SendMsgDataReport singleton = null;

    private static final Object LOCK = new Object();

    private static final String TAG = "SendMsgDataReport";

    private ConcurrentHashMap<SendMsgDataKey, SendMsgData> mCompletePkgMap = new ConcurrentHashMap<>();

    /**
     * Created on demand by startCheckTimeOutPollThread and set back to null when the loop finds
     * the map empty, so the next tracked message builds a new executor.
     */
    private ExecutorService executorTimeOutThread;

    /**
     * Set after each completed scan and cleared when the loop stops; while it is true,
     * startCheckTimeOutPollThread submits no further loop.
     */
    private boolean isThreadRunning = false;

    private final int DEFAULT_INVALID_SEQ = Integer.MAX_VALUE;

    /**
     * Together with the 6 s interval, a package with no result is reported as timed out roughly 3
     * to 9 s after it was recorded.
     */
    private final long TIME_OUT = 3000;

    private final long CHECK_INTERVAL_TIME = 6000;

    public SendMsgDataReport() {

    }

    public static SendMsgDataReport getInstance() {
        if (singleton == null) {
            synchronized (SendMsgDataReport.class) {
                if (singleton == null) {
                    singleton = new SendMsgDataReport();
                }
            }
        }

        return singleton;
    }

    /**
     * Thread factory for the executor, so its worker is named executorTimeOut_Thread.
     */
    private static Thread createTimeOutThread(Runnable runnable) {
        return new Thread(runnable, "executorTimeOut_Thread");
    }

    public static Thread newTimeOutThread(Runnable runnable) {
        return createTimeOutThread(runnable);
    }

    /**
     * Runs the timeout loop on the caller's own thread and returns only once the map is empty.
     */
    public static void runTimeOutCheck(SendMsgDataReport report) {
        report.checkTimeOutLoop();
    }

    /**
     * Each pass holds LOCK while it scans, then sleeps outside the lock so adds and results can
     * proceed; the method returns only when a scan finds the map empty.
     */
    private void checkTimeOutLoop() {
        LogUtil.i(TAG, "check time out start: " + mCompletePkgMap.size());
        while (true) {
            try {
                synchronized (LOCK) {
                    if (mCompletePkgMap.isEmpty()) {
                        // Calling shutdown from inside its own task only stops new tasks, so this
                        // task still returns normally; clearing the field and the flag lets the
                        // next add start over.
                        if (executorTimeOutThread != null && !executorTimeOutThread.isShutdown()) {
                            executorTimeOutThread.shutdown();
                            isThreadRunning = false;
                            executorTimeOutThread = null;
                            LogUtil.e(TAG, "executorTimeOutThread shutdownNow");
                        }

                        return;
                    }

                    // Removing entries through the map while this iterator is live does not throw,
                    // because ConcurrentHashMap iterators are weakly consistent.
                    Iterator<Map.Entry<SendMsgDataKey, SendMsgData>> iterator = mCompletePkgMap.entrySet().iterator();
                    long currTime = System.currentTimeMillis();
                    while (iterator.hasNext()) {
                        Map.Entry<SendMsgDataKey, SendMsgData> entry = iterator.next();
                        SendMsgDataKey key = entry.getKey();
                        if (key == null) {
                            continue;
                        }
                        SendMsgData content = entry.getValue();
                        if (content == null) {
                            mCompletePkgMap.remove(key);
                            continue;
                        }

                        long channelId = key.getChannelId();
                        long completePkgSeq = key.getCompletePkgSeq();
                        String busName = content.getSessionName();
                        boolean isThirdDev = content.isThirdDev();
                        long msgTime = content.getMsgTime();
                        // Example: for an entry with msgTime 10000, a scan at 13001 sees 3001 >
                        // 3000 and reports it, while a scan at 13000 leaves it for the next pass.
                        if ((currTime - msgTime) > TIME_OUT) {
                            // The entry is removed before the callback, so a result that arrives
                            // later finds no entry and reportSendMsgData ignores it.
                            mCompletePkgMap.remove(key);

                            onSendMsgReportChannel(channelId, completePkgSeq,
                                    ISendListener.SendMsgErrorCode.MSG_SEND_TIME_OUT_ERROR.getErrorCode(), busName,
                                    isThirdDev);

                            LogUtil.d(TAG, "Check timeTou End:"
                                + channelId + ",completePkgSeq:" + completePkgSeq + ",busName:" + busName
                                + ",mCompletePkgMap:" + mCompletePkgMap.size());

                        }
                    }

                    isThreadRunning = true;
                }

                Thread.sleep(CHECK_INTERVAL_TIME);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "exception: " + e.getMessage());
                // An interrupt releases the executor reference and clears the running flag, but
                // the loop keeps scanning until the map is empty.
                synchronized (LOCK) {
                    executorTimeOutThread.shutdown();
                    isThreadRunning = false;
                    executorTimeOutThread = null;
                }
            }
        }
    }

    /**
     * Routes one package result. Third-party sessions go to the IChannelListener registered under
     * busName, where a missing listener or a RemoteException only logs. All other sessions go to
     * ProxyChannelManager.
     */
    private void onSendMsgReportChannel(long channelId, long completePkgSeq, int result, String busName,
        boolean isThirdDev) {
        LogUtil.d(TAG, "onSendMsgReportChannel"
            + " channelId:" + channelId + ",completePkgSeq:" + completePkgSeq + ",result:" + result
            + ",busName:" + busName);
        if (isThirdDev) {
            try {
                IChannelListener clientListener = ChannelListenerManager.getInstance().getChannelListener(busName);
                if (clientListener == null) {
                    LogUtil.e(TAG, "listener is null");
                    return;
                }

                clientListener.onSendMsgStatusResultCallback(channelId, completePkgSeq, result);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "RemoteException failed: " + e.getMessage());
            }

            return;
        }

        ProxyChannelManager.getInstance().onSendMessageResult(channelId, completePkgSeq, result);
    }

    /**
     * Called from addSendMsgTask with LOCK held. Creates the executor if needed and submits
     * checkTimeOutLoop unless a running loop has already set the flag.
     */
    private void startCheckTimeOutPollThread() {

        if (executorTimeOutThread == null) {
            executorTimeOutThread = Executors.newSingleThreadExecutor(SendMsgDataReport::createTimeOutThread);
        }

        if (isThreadRunning) {
            return;
        }

        executorTimeOutThread.execute(this::checkTimeOutLoop);
    }

    /**
     * Ignores non-NORMAL messages, other service types, keys already being tracked and the invalid
     * sequence Integer.MAX_VALUE. A duplicate keeps its original msgTime, because the existing
     * entry is never overwritten. The size check only skips building a probe key when nothing is
     * tracked.
     */
    public void addSendMsgTask(ProxyMessage proxyEventData, int serviceType, String sessionName, boolean isThirdDev) {
        ProxyMessage.MsgType msgType = proxyEventData.getMsgType();
        if (msgType != ProxyMessage.MsgType.NORMAL) {
            return;
        }

        // only these two service types are tracked
        if (serviceType != 134217728 && serviceType != 117440512) {
            return;
        }

        long tmpChannelId = proxyEventData.getSrcId();
        long completePkgSeq = proxyEventData.getCompleteSeq();

        synchronized (LOCK) {
            if (mCompletePkgMap.size() > 0) {
                SendMsgDataKey tmpKey = new SendMsgDataKey();
                tmpKey.setChannelId(tmpChannelId);
                tmpKey.setCompletePkgSeq(completePkgSeq);
                if (mCompletePkgMap.containsKey(tmpKey)) {
                    return;
                }
            }

            if (completePkgSeq == DEFAULT_INVALID_SEQ) {
                return;
            }
            SendMsgDataKey putKey = new SendMsgDataKey();
            putKey.setChannelId(tmpChannelId);
            putKey.setCompletePkgSeq(completePkgSeq);

            SendMsgData putData = new SendMsgData();
            putData.setMsgTime(System.currentTimeMillis());
            // The slice count comes from the message and reportSendMsgData counts it down; 0 marks
            // a package that reports on its first result.
            putData.setSliceNum(proxyEventData.getSliceNum());
            putData.setSessionName(sessionName);
            putData.setThirdDev(isThirdDev);

            mCompletePkgMap.put(putKey, putData);
            LogUtil.i(TAG, "addReportSendMsgData END:" + mCompletePkgMap.size());

            startCheckTimeOutPollThread();
        }
    }

    /**
     * Takes one send result for a tracked package; keys that are not tracked are ignored, and any
     * exception is logged and not rethrown.
     */
    public void reportSendMsgData(long channelId, long completePkgSeq, int result, int serviceType) {
        synchronized (LOCK) {
            if (serviceType != 134217728 && serviceType != 117440512) {
                return;
            }

            try {
                SendMsgDataKey checkKey = new SendMsgDataKey();
                checkKey.setChannelId(channelId);
                checkKey.setCompletePkgSeq(completePkgSeq);
                if (!mCompletePkgMap.containsKey(checkKey)) {
                    return;
                }

                SendMsgData checkData = mCompletePkgMap.get(checkKey);
                if (checkData != null) {
                    int sliceNum = checkData.getSliceNum();
                    String busName = checkData.getSessionName();
                    boolean isThirdDev = checkData.isThirdDev();

                    long keyChannelId = checkKey.getChannelId();
                    long keyCompletePkgSeq = checkKey.getCompletePkgSeq();

                    // Unsliced messages report at once; sliced ones report on error or after the last slice
                    if (sliceNum == 0) {
                        onSendMsgReportChannel(keyChannelId, keyCompletePkgSeq, result, busName, isThirdDev);
                        mCompletePkgMap.remove(checkKey);
                    } else {
                        // A non-zero result on any slice reports that error at once and stops
                        // tracking, so the results of the remaining slices are ignored.
                        if (result != 0) {
                            LogUtil.e(TAG, "callback complete pkg error");
                            onSendMsgReportChannel(keyChannelId, keyCompletePkgSeq, result, busName, isThirdDev);
                            mCompletePkgMap.remove(checkKey);
                            return;
                        }

                        // Example with sliceNum 3: two successful results store 2 and then 1, and
                        // the third brings the count to 0, which reports success and removes the
                        // entry.
                        sliceNum--;
                        if (sliceNum == 0) {
                            onSendMsgReportChannel(keyChannelId, keyCompletePkgSeq, result, busName, isThirdDev);
                            mCompletePkgMap.remove(checkKey);
                            return;
                        }
                        // checkData is the stored object, so setSliceNum already updates the
                        // entry; the put rewrites the same mapping.
                        checkData.setSliceNum(sliceNum);
                        mCompletePkgMap.put(checkKey, checkData);
                    }
                } else {
                    LogUtil.e(TAG, "remove:" + checkData);
                    mCompletePkgMap.remove(checkKey);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "exception: " + e.getMessage());
            }
        }
    }
}
