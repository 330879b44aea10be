/*
 * Tracks each WiFi stage of a device from entry to success, failure or timeout, and sends the
 * collected fields through BigDataReporter. reportEntrance stores a RecordInfo under its
 * WiFiReportKey in the shared static mHashMap and starts a background thread that, after each 10 s
 * sleep, turns overdue records into timeout failures. reportSuccess and reportFailed send the
 * record's field map and then delete the record. addReportData merges extra fields into a live
 * record, so it only has an effect between entrance and the final report. Shared state is guarded
 * by LOCK, and generateTackedId hands out track ids from a 2048-bit table that delete frees again.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class WifiDateReport implements DataReport {
    /**
     * Per-stage timeouts in ms, applied by setDefaultStageKey: verify 16 s, register and config 15
     * s, connect 21 s.
     */
    private static final Long VERIFYTIME = 16000L;
    private static final Long TIMEOUT = 15000L;
    private static final Long CONNECTTIME = 21000L;
    // One Hour = 3600000ms
    // Ignore duplicate errors within 3 hours.
    private static final int DAYTIME = 3 * 3600 * 1000;
    /**
     * A connect record older than 45 s when the timeout pass reaches it is reported as 500112
     * instead of 500104.
     */
    private static final Long CONNECT_ABTIME = 45000L;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile WifiDateReport singleton = null;
    // Number of long slots in placeholders
    private static final int MAX_PLACEHOLDER_LEN = 32;

    // Base is 0x70000001
    public static final long TACKIDBASE = 0x70000001L;

    /**
     * Guards mHashMap, keyStringHashMap, the placeholder bits and the loop thread field; Java
     * monitors are reentrant, so the nested synchronized blocks in this class do not deadlock.
     */
    private static final Object LOCK = new Object();
    private static final String TAG = "WifiDateReport";
    private static final Long SLEEP_TIME = 10000L;
    /**
     * Live records, one per key, from reportEntrance until delete.
     */
    private static final HashMap<WiFiReportKey, RecordInfo> mHashMap = new HashMap<>();
    /**
     * Device id strings registered by save, read by reportEntrance for stages other than config
     * and register.
     */
    private static final HashMap<WiFiReportKey, String> keyStringHashMap = new HashMap<>();
    /**
     * Last connect failure per device id, used to mark a repeat of the same code within DAYTIME;
     * HashMap accepts a null key, so records without a device id share one entry.
     */
    private static final HashMap<String, RecordHistoryErrorInfo> historyErrorMap = new HashMap<>();

    // record current occupied position
    private int currentId = -1;

    // Each long value represents a placeholder, and each bit represents a Wifi
    // Discovery. 1 = 64
    private long[] placeholders = new long[MAX_PLACEHOLDER_LEN];

    /**
     * Set back to null by the thread itself when mHashMap empties, so the next entrance builds a
     * new Thread.
     */
    private Thread mLoopCheckChaneIdThread = null;
    /**
     * Context of the most recent entrance, used when the timeout thread reports failures.
     */
    private Context mContext = null;
    private String deviceId;

    /**
     * One remembered connect failure: when it was recorded and with which code and text.
     */
    public static class RecordHistoryErrorInfo {
        Long recordTimes;
        int errCode;
        String errHistoryInfo;

        public RecordHistoryErrorInfo(Long recordTimes, int errCode, String errHistoryInfo) {
            this.errCode = errCode;
            this.recordTimes = recordTimes;
            this.errHistoryInfo = errHistoryInfo;
        }

        private RecordHistoryErrorInfo() {}

        int getErrCode() {
            return errCode;
        }

        String getErrHistoryInfo() {
            return errHistoryInfo;
        }

        Long getRecordTimes() {
            return recordTimes;
        }
    }

    /**
     * State of one live stage: its report fields, entry time in ms as a decimal string, and
     * timeout in ms.
     */
    public static class RecordInfo {
        private LinkedHashMap<String, String> reportMap;
        private String enterTimes;
        private Long timeOut;
        private String recordDeviceId;

        public RecordInfo(LinkedHashMap<String, String> reportMap, String enterTimes, Long timeOut) {
            this.reportMap = reportMap;
            this.enterTimes = enterTimes;
            this.timeOut = timeOut;
        }

        public RecordInfo() {
            // Long.MAX_VALUE means stages that setDefaultStageKey does not set, such as discovery,
            // never time out.
            this.timeOut = Long.MAX_VALUE;
        }

        /**
         * Order-insensitive comparison: equal sizes and every key of map1 mapped to an equal value
         * in map2. If either map is null the result is false.
         */
        private boolean Compare(LinkedHashMap<String, String> map1, LinkedHashMap<String, String> map2) {
            boolean res = false;
            if (map1 != null && map2 != null) {
                if (map1.size() != map2.size()) {
                    return false;
                }

                for (String key1 : map1.keySet()) {
                    if (!map2.containsKey(key1)) {
                        return false;
                    }

                    if (!Objects.equals(map1.get(key1), map2.get(key1))) {
                        return false;
                    }
                }

                res = true;
            }

            return res;
        }

        /**
         * Compares content, not identity, so two distinct records with null report maps are never
         * equal here.
         */
        public boolean equalsContent(Object other) {
            boolean res = false;
            if (this == other) {
                res = true;
            } else {
                if (other != null && this.getClass() == other.getClass()) {
                    RecordInfo that = (RecordInfo) other;
                    res = Compare(reportMap, that.reportMap) && Objects.equals(enterTimes, that.enterTimes)
                            && Objects.equals(timeOut, that.timeOut);
                }
            }

            return res;
        }

        String getEnterTimes() {
            return enterTimes;
        }

        LinkedHashMap<String, String> getMap() {
            return reportMap;
        }

        Long getTimeOut() {
            return timeOut;
        }

        void setEnterTimes(String enterTimes) {
            this.enterTimes = enterTimes;
        }

        void setReportMap(LinkedHashMap<String, String> reportMap) {
            this.reportMap = reportMap;
        }

        void setTimeOut(Long timeOut) {
            this.timeOut = timeOut;
        }
    }

    /**
     * Called after the record is added, so the stage's default type field and timeout land on the
     * live record; the switch throws NullPointerException if the key's stage is null.
     */
    private void setDefaultStageKey(WiFiReportKey key) {
        if (key == null) {
            LogUtil.e(TAG, " input parameters is null");
            return;
        }

        RecordInfo recordInfo = mHashMap.get(key);
        if (recordInfo == null) {
            LogUtil.e(TAG, " recordInfo parameters is null");
            return;
        }

        LinkedHashMap<String, String> map = recordInfo.getMap();
        switch (key.getStage()) {
            case "verify":
                recordInfo.setTimeOut(VERIFYTIME);
                insert(map, "verify_type", "pin");
                break;
            case "register":
                insert(map, "register_type", "proxy_self");
                recordInfo.setTimeOut(TIMEOUT);
                break;
            case "connect":
                recordInfo.setTimeOut(CONNECTTIME);
                break;
            case "config":
                recordInfo.setTimeOut(TIMEOUT);
                insert(map, "config_type", "wifi");
                break;
            default:
                break;
        }
        return;
    }

    /**
     * insert map
     *
     * @param map map
     * @param key key
     * @param val val
     */
    private void insert(LinkedHashMap<String, String> map, String key, String val) {
        if (map == null || key == null) {
            LogUtil.e(TAG, "insert input param is null");
            return;
        }

        // Callers may already hold LOCK; reentrancy makes the nested lock harmless.
        synchronized (LOCK) {
            map.put(key, val);
        }
    }

    /**
     * A finished Thread cannot be started again, so a new one is built whenever the field is null;
     * isAlive stops a second start while one is running.
     */
    private void execLoopCheckChanneId() {
        synchronized (LOCK) {
            if (mLoopCheckChaneIdThread == null) {
                mLoopCheckChaneIdThread = new Thread(new LoopCheckChanneIdThread());
            }

            if (!mLoopCheckChaneIdThread.isAlive()) {
                mLoopCheckChaneIdThread.start();
                LogUtil.d(TAG, "execLoop Check ChannelId start thread");
            }
        }
    }

    /**
     * add key, recordinfo
     *
     * @param key  key
     * @param info recordinfo
     */
    private void add(WiFiReportKey key, RecordInfo info) {
        if (key == null) {
            LogUtil.e(TAG, "input param is null");
        }

        // HashMap accepts a null key, so a null key is stored after the log line.
        synchronized (LOCK) {
            mHashMap.put(key, info);
        }
    }

    /**
     * 删除key
     *
     * @param key 映射键值
     */
    private void delete(WiFiReportKey key) {
        if (key == null) {
            LogUtil.e(TAG, "input param is null");
            return;
        }

        // Releasing the track id here means every path that ends a record frees its slot: success,
        // failure, timeout and updateKey.
        synchronized (LOCK) {
            mHashMap.remove(key);
            // Also drops the device id saved by save, so a later entrance under the same key has
            // no udid_hash unless save runs again.
            if (keyStringHashMap.size() != 0) {
                keyStringHashMap.remove(key);
            }
            releaseTackedId(key.getTraceid());
        }
    }

    /**
     * A track id ends with the ten decimal digits of an id from generateTackedId. Once its record
     * is gone, the slot is free again.
     */
    private void releaseTackedId(String traceid) {
        if (traceid == null || traceid.length() < 10) {
            return;
        }
        try {
            // Example: a trace id ending in 1879048194 (TACKIDBASE + 1 in decimal) gives pos 1,
            // which clears bit 1 of placeholders[0]. Trace ids whose last ten characters are not
            // digits end in the catch.
            long pos = Long.parseLong(traceid.substring(traceid.length() - 10)) - TACKIDBASE;
            if (pos >= 0 && pos < placeholders.length * 64) {
                placeholders[(int) (pos / 64)] &= ~(1L << (pos % 64));
            }
        } catch (NumberFormatException e) {
            // Not a track id.
        }
    }

    /**
     * getId
     *
     * @return ID
     */
    public long generateTackedId() {
        synchronized (LOCK) {
            // First pass searches after the last id to the table's end; the second wraps from 0 up
            // to, but not including, the last id. Example: on the first call currentId is -1, bit
            // 0 is free, so 0x70000001 is returned and currentId becomes 0.
            int tmpId = getIdInRegion(currentId + 1, placeholders.length * 64);
            if (tmpId != -1) {
                currentId = tmpId;
                return currentId + TACKIDBASE;
            }
            tmpId = getIdInRegion(0, currentId);
            if (tmpId != -1) {
                currentId = tmpId;
                return currentId + TACKIDBASE;
            }

            // Only when all 2048 bits are set; callers get -1 instead of an id.
            return -1;
        }
    }

    /**
     * Claims the first clear bit in [start, end) by setting it and returns its position, or -1
     * when all are set.
     */
    private int getIdInRegion(int start, int end) {
        int idx = -1;
        for (int pos = start; pos < end; ++pos) {
            int loc = pos / 64;
            int off = pos % 64;
            if ((placeholders[loc] & (1L << off)) == 0) {
                placeholders[loc] |= (1L << off);
                return pos;
            }
        }
        return idx;
    }

    private class LoopCheckChanneIdThread implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // The whole pass runs under LOCK, and the sleep comes after the lock is
                    // released so callers can work between passes.
                    synchronized (LOCK) {
                        if (mHashMap.isEmpty()) {
                            mLoopCheckChaneIdThread = null;
                            break;
                        } else {
                            LogUtil.d(TAG, " LoopCheckChannel Id start mhashMap size :" + mHashMap.size());
                            // Iterates over a copy because diffErrorReport reaches delete, which
                            // removes entries from mHashMap during the loop.
                            Map<WiFiReportKey, RecordInfo> map = new HashMap<>(mHashMap);
                            Long curTimes = System.currentTimeMillis();
                            for (WiFiReportKey key : map.keySet()) {
                                if (key == null) {
                                    LogUtil.e(TAG, " LoopCheckChannel key is null");
                                    continue;
                                }
                                RecordInfo recordInfo = map.get(key);
                                if (recordInfo == null) {
                                    delete(key);
                                    continue;
                                }

                                String enterTimes = recordInfo.getEnterTimes();
                                if (enterTimes == null) {
                                    delete(key);
                                    continue;
                                }

                                // Example: a connect record entered 25 000 ms ago exceeds its 21
                                // 000 ms timeout and is reported as 500104; reportFailed then
                                // deletes it, so it is not seen again.
                                if (curTimes - Long.parseLong(enterTimes) > recordInfo.getTimeOut()) {
                                    LogUtil.d(TAG, "execLoop Check ChannelId start thread:delete");
                                    diffErrorReport(key, curTimes - Long.parseLong(enterTimes));
                                }
                            }
                        }
                    }
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException ex) {
                    // An interrupt only logs; the loop goes on and still stops only when mHashMap
                    // is empty.
                    LogUtil.e(TAG, "exception: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * singleton
     *
     * @return WifiDateReport
     */
    public static WifiDateReport getInstance() {
        if (singleton == null) {
            synchronized (WifiDateReport.class) {
                if (singleton == null) {
                    singleton = new WifiDateReport();
                }
            }
        }
        return singleton;
    }

    private boolean checkProcess(WiFiReportKey key) {
        if (key == null) {
            LogUtil.e(TAG, "input param is null--checkProcess");
            return false;
        }

        // Only keys whose module is exactly "wifi" are tracked; others are refused by every public
        // entry point.
        if (!Objects.equals(key.getModule(), "wifi")) {
            LogUtil.e(TAG, "not WiFi process big data management Entry is refused.");
            return false;
        }

        return true;
    }

    private void diffErrorReport(WiFiReportKey key, long diffTime) {
        if (key == null) {
            LogUtil.e(TAG, "input param is null---diffErrorReport");
            return;
        }

        if (!mHashMap.containsKey(key)) {
            LogUtil.e(TAG, "Report: track id Not included");
            return;
        }
        LogUtil.d(TAG, "Report time out:"
                + key.getStage() + ",Traceid:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));
        String failStage = key.getStage();
        if ("connect".equals(failStage) && diffTime > CONNECT_ABTIME) {
            LogUtil.i(TAG, new String[]{"Report abnormal time out:" + key.getStage()});
            // Both paths go through reportFailed, which sends the failure and deletes the record.
            reportFailed(key, mContext, 500112, "abnormal timeout:" + failStage);
        } else {
            reportFailed(key, mContext, 500104, "timeout:" + failStage);
        }
    }

    /**
     * Applies only to connect. It looks up the key's record, so the record must still be in
     * mHashMap. If the last failure for the record's device id has the same code and is at most 3 h
     * old, the fields are rewritten as repeat code 500106. Otherwise the new failure is stored.
     */
    private synchronized void recoderErrorInfoFuntion(WiFiReportKey key, int errCode, String errInfo,
            LinkedHashMap<String, String> map) {
        // Relies on the record still being in mHashMap, so reportFailed calls it before
        // failedDateReport deletes the record. Example: code 500104 at time T, then 500104 again
        // at T + 1 h is sent as 500106; at T + 4 h it is stored as a new failure and sent as
        // 500104.
        if (key.getStage().equals("connect")) {
            LogUtil.i(TAG, new String[]{"failed sessionName:" + mHashMap.get(key).getMap().get("sessionName")});
            Long curTimes;
            String recordDeviceId = mHashMap.get(key).recordDeviceId;
            RecordHistoryErrorInfo path = historyErrorMap.get(recordDeviceId);
            if (path == null) {
                curTimes = System.currentTimeMillis();
                path = new RecordHistoryErrorInfo(curTimes, errCode, errInfo);
                historyErrorMap.put(recordDeviceId, path);
                LogUtil.d(TAG, "Report Failed report errCode:" + errCode + ",errInfo:" + errInfo);
            } else {
                curTimes = System.currentTimeMillis();
                if (path.getErrCode() == errCode && curTimes - path.getRecordTimes() <= DAYTIME) {
                    insert(map, "exception_info", "Repeated reporting:" + errInfo);
                    insert(map, "errorcode", String.valueOf(500106));
                    insert(map, "device_func_result",
                            BigDataErrorCodeMapper.getErrorCode(key.getModule(), 500106));
                    LogUtil.d(TAG, "Report Failed repeated reporting errCode:" + errCode + ",errInfo:" + errInfo);
                } else {
                    path = new RecordHistoryErrorInfo(curTimes, errCode, errInfo);
                    historyErrorMap.put(recordDeviceId, path);
                }
            }
        }
    }

    /**
     * update trackstage
     *
     * @param key      old traceid
     * @param newTrace new traceid
     */
    public void updateKey(WiFiReportKey key, String newTrace) {
        // The new key always uses the two-argument constructor, so its module is "wifi" whatever
        // the old key held.
        if (key == null || newTrace == null) {
            LogUtil.e(TAG, "updateKey input param is null");
            return;
        }

        synchronized (LOCK) {
            if (mHashMap.containsKey(key)) {
                RecordInfo recordInfo = mHashMap.get(key);
                WiFiReportKey newKey = new WiFiReportKey(newTrace, key.getStage());
                // delete also frees the old trace id's slot and its saved device id; the record
                // object, with its original entry time, moves to the new key, so its timeout keeps
                // counting.
                delete(key);
                mHashMap.put(newKey, recordInfo);
            }
        }
    }

    /**
     * save id
     *
     * @param updateKey newID
     * @param key       old id key
     */
    public void save(WiFiReportKey updateKey, String key) {
        // A null updateKey is logged and still stored, since HashMap accepts a null key.
        if (updateKey == null) {
            LogUtil.e(TAG, "input param is null");
        }

        synchronized (LOCK) {
            keyStringHashMap.put(updateKey, key);
        }
    }

    private void failedDateReport(WiFiReportKey key, Context context) {
        RecordInfo recordInfo = mHashMap.get(key);
        if (recordInfo == null) {
            LogUtil.e(TAG, "reportFailed Incorrect input parameters");
            return;
        }
        LinkedHashMap<String, String> map = recordInfo.getMap();
        // Sends the record's merged map for the stage; an unknown stage sends nothing but the
        // record is still deleted.
        switch (key.getStage()) {
            case "register":
                BigDataReporter.reportRegisterFailed(context, map);
                break;
            case "verify":
                BigDataReporter.reportVerifyFailed(context, map);
                break;
            case "config":
                BigDataReporter.reportConfigFailed(context, map);
                break;
            case "connect":
                BigDataReporter.reportConnectFailed(context, map);
                break;
            default:
                break;
        }
        delete(key);
    }

    @Override
    public void reportEntrance(WiFiReportKey key, Context context, String peerDeviceInfo, String hDeviceName) {
        if (key == null || context == null || peerDeviceInfo == null) {
            LogUtil.e(TAG, "input param is null -- Report Entrance ");
            return;
        }

        if (!checkProcess(key)) {
            LogUtil.e(TAG, "Not a WiFi module");
            return;
        }

        synchronized (LOCK) {
            // An existing record for the same key is first reported as failed with 500105, which
            // deletes it, its saved device id and its track id slot before the new record is
            // built.
            if (mHashMap.containsKey(key)) {
                reportFailed(key, context, 500105, "Repeat entrance");
            }
            LogUtil.d(TAG, "Report Entrance Stage:"
                    + key.getStage() + ",Traceid:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));

            LinkedHashMap<String, String> reportMap = new LinkedHashMap<>();
            RecordInfo recordInfo = new RecordInfo();
            mContext = context;
            reportMap.put("device_honor_prd", peerDeviceInfo);
            reportMap.put("device_name", hDeviceName);
            reportMap.put("device_ability_module", key.getModule());
            reportMap.put("stage", key.getStage());

            // For config and register the trace id itself is hashed as the device id; for other
            // stages a device id registered by save is used and kept for repeat detection.
            if (Objects.equals(key.getStage(), "config") || Objects.equals(key.getStage(), "register")) {
                // 匹配绑定或者配网的场景，如果是此场景udid传的值为发现时候的traceid
                LogUtil.d(TAG, "CONFIG or REGISTER");
                reportMap.put("udid_hash", BigDataReporter.hideUdid(key.getTraceid()));
            } else if (keyStringHashMap.containsKey(key)) {
                reportMap.put("udid_hash", BigDataReporter.hideUdid(keyStringHashMap.get(key)));
                deviceId = keyStringHashMap.get(key);
                recordInfo.recordDeviceId = deviceId;
            }
            recordInfo.setReportMap(reportMap);
            recordInfo.setEnterTimes(Long.toString(System.currentTimeMillis()));
            // The record is added before setDefaultStageKey because that method looks the record
            // up in mHashMap.
            add(key, recordInfo);
            BigDataReporter.reportEntrance(context, reportMap);
            setDefaultStageKey(key);
        }
        // Called outside the synchronized block; the method takes LOCK itself.
        execLoopCheckChanneId();

        // The record already exists at this point, so reportFailed can find it and ends it at once
        // with 500109.
        if (peerDeviceInfo.equals("0X0")) {
            LogUtil.e(TAG, "peerDeviceInfo = null!");
            reportFailed(key, context, 500109, "peerDeviceInfo = null!");
        }
    }

    /**
     * Builds a new map with the same entries in the same insertion order; only the map is new, the
     * String keys and values are shared.
     */
    private LinkedHashMap<String, String> deepCopyMap(LinkedHashMap<String, String> source) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String entryKey = entry.getKey();
            String entryValue = entry.getValue();
            Map.Entry<String, String> item =
                    new AbstractMap.SimpleImmutableEntry<String, String>(entryKey, entryValue);
            result.put(item.getKey(), item.getValue());
        }
        return result;
    }

    @Override
    public void reportFailed(WiFiReportKey key, Context context, int errCode, String errInfo) {
        if (key == null) {
            LogUtil.e(TAG, "get:input param is null--- reportFailed");
            return;
        }
        synchronized (LOCK) {
            if (!mHashMap.containsKey(key)) {
                LogUtil.e(TAG, "report Failed: Tacked id Not included:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));
                return;
            }

            LogUtil.d(TAG, "Report Failed Stage:"
                    + key.getStage() + ",Traceid:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));
            if (mHashMap.get(key) == null) {
                LogUtil.e(TAG, "reportFailed mHashMap.get(key) is null");
                return;
            }

            if (!checkProcess(key)) {
                LogUtil.e(TAG, "不是WiFi模块");
                return;
            }

            // Error fields go into a fresh map first so recoderErrorInfoFuntion can rewrite them
            // as a repeat before they are merged into the record.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            insert(map, "exception_info", errInfo);
            insert(map, "errorcode", String.valueOf(errCode));
            insert(
                    map,
                    "device_func_result",
                    BigDataErrorCodeMapper.getErrorCode(key.getModule(), errCode));
            recoderErrorInfoFuntion(key, errCode, errInfo, map);
            // putAll in addReportData overwrites earlier values for the same keys, so the last
            // reported error wins.
            addReportData(key, map);
            failedDateReport(key, context);
        }
    }

    @Override
    public void reportSuccess(WiFiReportKey key, Context context) {
        if (key == null) {
            LogUtil.e(TAG, "get:input param is null--- reportSuccess");
            return;
        }
        synchronized (LOCK) {
            if (!mHashMap.containsKey(key)) {
                LogUtil.e(TAG, "Report Success: track id Not included" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));
                return;
            }

            LogUtil.d(TAG, "Report Success Stage:"
                    + key.getStage() + ",Traceid:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));
            RecordInfo recordInfo = mHashMap.get(key);
            if (recordInfo == null) {
                LogUtil.e(TAG, "reportSuccess Incorrect input parameters");
                return;
            }

            if (!checkProcess(key)) {
                LogUtil.e(TAG, "不是WiFi模块");
                return;
            }

            // Maps the stage to a number and then to a success report; discovery and unknown
            // stages send nothing but are still deleted below.
            int nums;
            switch (key.getStage()) {
                case "register":
                    nums = 1;
                    break;
                case "config":
                    nums = 2;
                    break;
                case "verify":
                    nums = 3;
                    break;
                case "connect":
                    nums = 4;
                    break;
                case "discovery":
                    nums = 0;
                    break;
                default:
                    nums = -1;
                    break;
            }

            switch (nums) {
                case 1:
                    BigDataReporter.reportRegisterSuccess(context, recordInfo.getMap());
                    break;
                case 3:
                    BigDataReporter.reportVerifySuccess(context, recordInfo.getMap());
                    break;
                case 2:
                    BigDataReporter.reportConfigSuccess(context, recordInfo.getMap());
                    break;
                case 4:
                    // A successful connect clears the failure history, so the next failure for
                    // that device is not marked as a repeat.
                    historyErrorMap.remove(recordInfo.recordDeviceId);
                    LogUtil.i(TAG, new String[]{"Success sessionName:" + recordInfo.getMap().get("sessionName")});
                    BigDataReporter.reportConnectSuccess(context, recordInfo.getMap());
                    break;
                default:
                    break;
            }
            delete(key);
        }
    }

    @Override
    public void addReportData(WiFiReportKey key, LinkedHashMap<String, String> map) {
        if (map == null) {
            LogUtil.e(TAG, "add ReportData map is null parameters");
            return;
        }

        synchronized (LOCK) {
            if (!mHashMap.containsKey(key)) {
                LogUtil.e(TAG, "addReportData not containsKey:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));
                return;
            }
            LogUtil.d(TAG, "Report addReportData Stage:" + key.getStage()
                    + ",Traceid:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));


            if (!checkProcess(key)) {
                LogUtil.d(TAG, "不是WiFi模块");
                return;
            }
            RecordInfo recordInfo = mHashMap.get(key);
            if (recordInfo == null) {
                LogUtil.e(TAG, " recordInfo parameters is null");
                return;
            }

            LinkedHashMap<String, String> recordMap = recordInfo.getMap();
            synchronized (LOCK) {
                // Merges in place into the record's own map; setReportMap stores the same object
                // again and changes nothing.
                recordMap.putAll(map);
                recordInfo.setReportMap(recordMap);
            }
        }
    }
}
