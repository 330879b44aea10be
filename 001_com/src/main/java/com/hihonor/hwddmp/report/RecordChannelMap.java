/*
 * Keeps a process-wide table from channel id to the connection details recorded when a session
 * handshake began, and turns an entry into a big-data connect-success or connect-failure report,
 * deleting it afterwards. Callers insert a RecordInfo and later call bigDataReportSuccess or
 * bigDataReportConnectFail; a failure report also carries the shared error text last stored
 * through setBigDataOpensessionErrorInfo. execLoopCheckChanneId starts a background thread that,
 * every 10 s, reports entries older than 20 s as timed-out failures, and ends once the table is
 * empty. Table access goes through the static LOCK, and the public methods that take an id refuse
 * id 0.
 */
package com.hihonor.hwddmp.report;

import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class RecordChannelMap {

    /**
     * Immutable record of a channel's connection details; timeMillis is compared with
     * System.currentTimeMillis() by the timeout thread, so it must be in epoch milliseconds, and
     * it is also sent as the shake time.
     */
    public static class RecordInfo {

        private final String productId;

        private final String deviceId;

        private final String module;

        private final String bigDataConnectType;

        private final Long timeMillis;

        public RecordInfo(String productId, String deviceId, String module, String bigDataConnectType,
            Long timeMillis) {

            this.productId = productId;
            this.deviceId = deviceId;
            this.module = module;
            this.bigDataConnectType = bigDataConnectType;
            this.timeMillis = timeMillis;
        }

        String getBigDataConnectType() {
            return bigDataConnectType;
        }

        String getDeviceId() {
            return deviceId;
        }

        String getModule() {
            return module;
        }

        String getProductId() {
            return productId;
        }

        Long getTimeMillis() {
            return timeMillis;
        }
    }

    private static volatile RecordChannelMap singleton = null;

    private static final String TAG = "RecordChannelMap";

    private static final Object LOCK = new Object();

    private static final Long INIT_VALUE = 0L;

    private static final Long TIME_OUT = 20000L;

    private static final Long SLEEP_TIME = 10000L;

    /**
     * Shared by all channels and threads: a failure report reads whatever text was stored last,
     * which is why the timeout loop stores its own text just before reporting.
     */
    private static String bigDataOpensessionErrorInfo = " ";

    /**
     * Static although the class is used through a singleton; each read and write, including those
     * in the timeout thread, happens under LOCK.
     */
    private static final HashMap<Long, RecordInfo> mHashMap = new HashMap<>();

    /**
     * The thread sets this back to null before it exits, because a finished Thread cannot be
     * started again; execLoopCheckChanneId then builds a fresh one.
     */
    private Thread mLoopCheckChaneIdThread = null;

    /**
     * Builds a new map holding the same key and RecordInfo references, so the timeout loop can
     * iterate over it while bigDataReportConnectFail removes entries from mHashMap without a
     * ConcurrentModificationException.
     */
    private HashMap<Long, RecordInfo> deepCopyHashMap(HashMap<Long, RecordInfo> source) {
        HashMap<Long, RecordInfo> copy = new HashMap<>();
        for (Map.Entry<Long, RecordInfo> entry : source.entrySet()) {
            Long key = entry.getKey();
            RecordInfo value = entry.getValue();
            AbstractMap.SimpleImmutableEntry<Long, RecordInfo> immutableEntry =
                new AbstractMap.SimpleImmutableEntry<>(key, value);
            copy.put(immutableEntry.getKey(), immutableEntry.getValue());

        }

        return copy;
    }

    public static synchronized String getBigDataOpensessionErrorInfo() {
        return bigDataOpensessionErrorInfo;
    }

    public static RecordChannelMap getInstance() {
        if (singleton == null) {
            synchronized (RecordChannelMap.class) {
                if (singleton == null) {
                    singleton = new RecordChannelMap();
                }
            }
        }

        return singleton;
    }

    public static synchronized void setBigDataOpensessionErrorInfo(String bigDataOpensessionErrorInfo) {
        RecordChannelMap.bigDataOpensessionErrorInfo = bigDataOpensessionErrorInfo;
    }

    /**
     * Id 0, an absent id or a null entry only logs. Otherwise the stored record and the current
     * shared error text are reported as a connect failure, and the entry is deleted so a later
     * timeout pass does not report it again.
     */
    public void bigDataReportConnectFail(Long channelId) {
        if (Objects.equals(channelId, INIT_VALUE)) {
            LogUtil.e(TAG, "get:input param is null");
            return;
        }

        if (!containsChannel(channelId)) {
            LogUtil.e(TAG, "Report Fail: channel id Not included");
            return;
        }

        // The containment check and this fetch take LOCK separately, so another thread may delete
        // the entry between them; the null test covers that case.
        RecordInfo recordInfo = RecordChannelMap.getInstance().get(channelId);
        if (recordInfo == null) {
            LogUtil.e(TAG, "Report Fail:recordInfo is null");
            return;
        }
        LogUtil.i(TAG, "bigData Report ConnectFail:" + RecordChannelMap.getBigDataOpensessionErrorInfo()
            + ",shake time:" + recordInfo.getTimeMillis() + ",PrdId:" + recordInfo.getProductId());
        LinkedHashMap<String, String> item =
            new BigDataReporter.ReportMapBuilder().setHonorPrdId(recordInfo.getProductId())
                .setAndHideUdid(recordInfo.getDeviceId())
                .setModule(recordInfo.getModule())
                .setConnectType(recordInfo.getBigDataConnectType())
                .setExceptionInfo(RecordChannelMap.getBigDataOpensessionErrorInfo())
                .setShakeTime(Long.toString(recordInfo.getTimeMillis()))
                .build();
        BigDataReporter.reportConnectFailed(DataBusService.getContext(), item);
        delete(channelId);

    }

    /**
     * Same flow as the failure report, but sent as a success and without the error text; deleting
     * the entry afterwards stops the timeout thread from later reporting the channel as failed.
     */
    public void bigDataReportSuccess(Long channelId) {
        if (Objects.equals(channelId, INIT_VALUE)) {
            LogUtil.e(TAG, "get:input param is null");
            return;
        }
        if (!containsChannel(channelId)) {
            LogUtil.e(TAG, "Report Fail: channel id Not included");
            return;
        }
        RecordInfo recordInfo = RecordChannelMap.getInstance().get(channelId);
        if (recordInfo == null) {
            LogUtil.e(TAG, "Report success:recordInfo is null");
            return;
        }
        LogUtil.i(TAG, "bigData Report Success:" + recordInfo.getDeviceId() + ",shake time:"
            + recordInfo.getTimeMillis() + ",PrdId:" + recordInfo.getProductId());
        LinkedHashMap<String, String> reportMap =
            new BigDataReporter.ReportMapBuilder().setModule(recordInfo.getModule())
                .setConnectType(recordInfo.getBigDataConnectType())
                .setHonorPrdId(recordInfo.getProductId())
                .setAndHideUdid(recordInfo.getDeviceId())
                .setShakeTime(Long.toString(recordInfo.getTimeMillis()))
                .build();
        BigDataReporter.reportConnectSuccess(DataBusService.getContext(), reportMap);
        delete(channelId);

    }

    private boolean containsChannel(Long channelId) {
        synchronized (LOCK) {
            return mHashMap.containsKey(channelId);
        }
    }

    public void delete(Long channelId) {
        if (Objects.equals(channelId, INIT_VALUE)) {
            LogUtil.e(TAG, "delete:input param is null");
            return;
        }

        synchronized (LOCK) {
            mHashMap.remove(channelId);
        }
    }

    /**
     * Can be called on every insert: under LOCK it creates a thread only when none exists and
     * starts it only when it is not already alive.
     */
    public void execLoopCheckChanneId() {
        synchronized (LOCK) {
            if (mLoopCheckChaneIdThread == null) {
                mLoopCheckChaneIdThread = new Thread(new LoopCheckChanneIdThread());
            }
            if (!mLoopCheckChaneIdThread.isAlive()) {
                mLoopCheckChaneIdThread.start();
                LogUtil.i(TAG, "execLoop Check ChannelId start thread");
            }
        }
    }

    public RecordInfo get(Long channelId) {
        if (Objects.equals(channelId, INIT_VALUE)) {
            LogUtil.e(TAG, "get:input param is null");
            return null;
        }

        synchronized (LOCK) {
            return mHashMap.get(channelId);
        }
    }

    public void insert(Long channelId, RecordInfo recordInfo) {
        if (Objects.equals(channelId, INIT_VALUE)) {
            LogUtil.e(TAG, "update:input param is null");
            return;
        }
        synchronized (LOCK) {
            mHashMap.put(channelId, recordInfo);
        }
    }

    private class LoopCheckChanneIdThread implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (LOCK) {
                        // The field is cleared under the same lock that inserts use, so a later
                        // execLoopCheckChanneId call either sees the running thread or starts a
                        // new one.
                        if (mHashMap.isEmpty()) {
                            mLoopCheckChaneIdThread = null;
                            break;
                        }
                        LogUtil.d(TAG, " LoopCheckChanne Id start mhashMap size :" + mHashMap.size());
                        HashMap<Long, RecordInfo> snapshot = deepCopyHashMap(mHashMap);
                        Long timeNow = System.currentTimeMillis();
                        for (Long key : snapshot.keySet()) {
                            RecordInfo recordInfo = snapshot.get(key);
                            // The test is strictly greater than 20000 ms. A record with timeMillis
                            // 1000 is reported by a scan at 21001 or later, but not by one at
                            // 21000. With the 10 s sleep, a timeout is reported about 20 to 30 s
                            // after the handshake.
                            if (timeNow - recordInfo.getTimeMillis() > TIME_OUT) {
                                setBigDataOpensessionErrorInfo("open session time out");
                                // This runs while LOCK is held; the nested LOCK use in
                                // containsChannel, get and delete succeeds because Java monitors
                                // are reentrant.
                                bigDataReportConnectFail(key);
                                LogUtil.d(TAG, "execLoop Check ChannelId start thread:delete");
                            }

                        }
                    }

                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "exception: " + e.getMessage());
                }
            }

        }
    }
}
