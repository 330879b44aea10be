/*
 * Collects connect and verify diagnostics for wearable devices and sends them to BigDataReporter
 * as an entrance event plus a result event. Each attempt lives as a WearDfxData record in the
 * shared ReportDataManager, keyed by device id plus "connect" or "verify". recordConnectEntrance
 * or recordVerifyEntrance must run first to create the record. The report methods fill in end
 * time, stage and result, remove the record and report it. A connect failure is not reported at
 * once. It arms a 150-second timer task that reports the record unless a success or a new entrance
 * removes it first.
 */
package com.hihonor.hwddmp.ddmpdfx.dfxmanager;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.data.BaseDfxData;
import com.hihonor.hwddmp.ddmpdfx.data.WearDfxData;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;

public class WearDfxManager {
    private static final String TAG = "WearDfxManager";

    private static final int CONNECT_OP_TYPE_USER_TRIGGER = 1;

    private static final int CONNECT_OP_TYPE_DEVICE_TRIGGER = 2;

    private static final int CONNECT_OP_TYPE_CLIENT_TRIGGER = 3;

    /**
     * When recordConnectEntrance gets this value and a connect record already exists, it continues
     * that record instead of reporting it and starting a new one.
     */
    private static final int CONNECT_OP_TYPE_RETRY = 4;

    /**
     * Delay in milliseconds (150 s) between the first connect failure and the timer reporting that
     * record if nothing else has flushed it.
     */
    private static final int CONNECT_REPORT_TIMEOUT = 150000;

    /**
     * One background timer thread named by TAG runs every timeout task, so
     * ConnectReportTimeoutTask.run executes concurrently with the callers' threads.
     */
    private final Timer mTimer = new Timer(TAG);

    /**
     * Maps a device id to its pending timeout task. Callers cancel the old entry before adding a
     * new one, so each device has at most one task.
     */
    private final Map<String, ConnectReportTimeoutTask> mConnTimeoutTaskMap = new ConcurrentHashMap<>();

    private WearDfxManager() {
    }

    /**
     * Timer task that reports a failed connect record once the timeout window has passed with no
     * success or new entrance.
     */
    private class ConnectReportTimeoutTask extends TimerTask {
        private final String mDeviceId;

        public ConnectReportTimeoutTask(String deviceId) {
            mDeviceId = deviceId;
        }

        @Override
        public void run() {
            // The record is removed before reporting, so a later reportConnectSuccess or
            // recordConnectEntrance finds nothing and cannot report it a second time. A null here
            // means one of them already did.
            BaseDfxData data = ReportDataManager.getInstance().removeData(mDeviceId + "connect");
            if (data == null) {
                LogUtil.i(TAG, "data already reported");
                return;
            }
            LogUtil.i(TAG, "ConnectReportTimeoutTask traceId: " + data.getTraceId());
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, data.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_CONNECT, data.getResultMap());
            // Clears its own map entry so a later stopConnectTimeoutReport does not try to cancel
            // a task that has already run.
            mConnTimeoutTaskMap.remove(mDeviceId);
        }
    };

    /**
     * Appends one error to a JSON history keyed by reconnect count. For example, an empty old
     * value, errorCode 5, desc "timeout" and reconnectTime 0 give {"0":{"5":"timeout"}}. A later
     * call with reconnectTime 1 adds a "1" key beside it. Reusing the same reconnectTime replaces
     * that entry.
     */
    private String combineExceptionInfo(int errorCode, String errorDesc, String oldExceptionInfo, int reconnectTime) {
        try {
            JSONObject exceptionInfoJson;
            if (TextUtils.isEmpty(oldExceptionInfo)) {
                exceptionInfoJson = new JSONObject();
            } else {
                exceptionInfoJson = new JSONObject(oldExceptionInfo);
            }
            JSONObject error = new JSONObject();
            error.put(String.valueOf(errorCode), errorDesc);
            exceptionInfoJson.put(String.valueOf(reconnectTime), error);
            return exceptionInfoJson.toString();
        } catch (JSONException e) {
            String errorMessage = ExceptionFormatter.appendMessage(e, new StringBuilder("combineExceptionInfo json parse error: "));
            LogUtil.e(TAG, errorMessage);
            // If the old value is not valid JSON, the formatted error text itself is returned and
            // stored as the exception info, replacing the earlier history.
            return errorMessage;
        }
    }

    private static void doReport(EventType eventType, LinkedHashMap<String, String> map) {
        BigDataReporter.doReport(SystemUtils.getMyContext(), eventType, map);
    }

    public static WearDfxManager getInstance() {
        return SInstanceHolder.INSTANCE;
    }

    private static final class SInstanceHolder {
        static final WearDfxManager INSTANCE = new WearDfxManager();
    }

    /**
     * Callers run stopConnectTimeoutReport first so that no earlier task for this device stays
     * scheduled alongside the new one.
     */
    private void startTimeoutTask(String deviceId) {
        LogUtil.i(TAG, "start timeout timer");
        ConnectReportTimeoutTask timeoutTask = new ConnectReportTimeoutTask(deviceId);
        mTimer.schedule(timeoutTask, CONNECT_REPORT_TIMEOUT);
        mConnTimeoutTaskMap.put(deviceId, timeoutTask);
    }

    private void stopConnectTimeoutReport(String deviceId) {
        ConnectReportTimeoutTask timeoutTask = mConnTimeoutTaskMap.remove(deviceId);
        if (timeoutTask != null) {
            LogUtil.i(TAG, "stop timeout timer");
            timeoutTask.cancel();
            // purge drops cancelled tasks from the timer queue so they do not pile up across many
            // connect attempts.
            mTimer.purge();
        }
    }

    /**
     * Only stamps the Bluetooth end time on an existing connect record. With no record, or one
     * that is not a WearDfxData, nothing happens.
     */
    public void recordConnectBtEndTime(String deviceId) {
        BaseDfxData data = ReportDataManager.getInstance().getData(deviceId + "connect");
        if (data instanceof WearDfxData) {
            LogUtil.i(TAG, "recordConnectBtEndTime success");
            ((WearDfxData) data).setBtEndTime(System.currentTimeMillis());
        }
    }

    /**
     * Starts or continues a connect record. A retry with an existing record refreshes the start
     * time, bumps the retry count and keeps the record. Any other op type flushes the existing
     * record by reporting it, then stores a fresh one.
     */
    public void recordConnectEntrance(DeviceInfo deviceInfo, int connectOpType) {
        String key = deviceInfo.getDeviceId() + "connect";
        BaseDfxData baseDfxData = ReportDataManager.getInstance().getData(key);
        if (baseDfxData != null) {
            if (connectOpType == CONNECT_OP_TYPE_RETRY && baseDfxData instanceof WearDfxData) {
                LogUtil.i(TAG, "recordConnectEntrance connectOpType: " + connectOpType);
                WearDfxData wearDfxData = (WearDfxData) baseDfxData;
                wearDfxData.setConnectStartTime(System.currentTimeMillis());
                wearDfxData.increaseRetryTime();
                return;
            }
            // The timer is cancelled before the record is removed so that the pending task cannot
            // report this record as well. The null check below covers the case where the task
            // already ran between getData and removeData.
            stopConnectTimeoutReport(deviceInfo.getDeviceId());
            BaseDfxData removedData = ReportDataManager.getInstance().removeData(key);
            if (removedData != null) {
                LogUtil.i(TAG, "recordConnectEntrance traceId: " + removedData.getTraceId());
                doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, removedData.getEntranceMap());
                doReport(EventType.BIG_DATA_DEVICE_CONNECT, removedData.getResultMap());
            }
        }
        // The new record replaces the old one under the same key. Its retry and reconnect counts
        // start from whatever WearDfxData sets by default.
        WearDfxData wearDfxData = new WearDfxData(deviceInfo, "connect");
        wearDfxData.setConnectOpType(connectOpType);
        ReportDataManager.getInstance().setData(key, wearDfxData);
    }

    public void recordVerifyEntrance(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo) {
        LogUtil.i(TAG, "recordVerifyEntrance");
        WearDfxData wearDfxData = new WearDfxData(deviceInfo, "verify");
        // The key uses getDevIdHash(), while reportVerifyFail and reportVerifySuccess look up
        // deviceId + "verify". Callers must therefore pass that same hash as deviceId.
        ReportDataManager.getInstance().setData(deviceInfo.getDevIdHash() + "verify", wearDfxData);
    }

    /**
     * Records a connect failure in place without removing the record, so further failures keep
     * adding to the exception history. The failure is only reported later, by the timeout task or
     * by the next non-retry entrance.
     */
    public void reportConnectFail(Context context, String deviceId, int stageType, String desc, String connectStage) {
        BaseDfxData data = ReportDataManager.getInstance().getData(deviceId + "connect");
        if (data instanceof WearDfxData) {
            WearDfxData wearDfxData = (WearDfxData) data;
            LogUtil.i(TAG, "reportConnectFail reconnectTimes: " + wearDfxData.getReconnectTimes());
            long currentTimeMillis = System.currentTimeMillis();
            wearDfxData.setEndTime(currentTimeMillis);
            wearDfxData.setConnectEndTime(currentTimeMillis);
            wearDfxData.setErrorCode(String.valueOf(stageType));
            wearDfxData.setStageType(connectStage);
            // The numeric stageType is stored as the error code and also passed through
            // BigDataErrorCodeMapper to get the result value.
            wearDfxData.setFunResult(BigDataErrorCodeMapper.getErrorCode("mbblink", stageType));
            wearDfxData.setExceptionInfo(combineExceptionInfo(stageType, desc, wearDfxData.getExceptionInfo(),
                    wearDfxData.getReconnectTimes()));
            // Only a failure at reconnect count 0 restarts the 150-second window. Failures at
            // later reconnect counts only update the fields, so the original deadline stands.
            if (wearDfxData.getReconnectTimes() == 0) {
                stopConnectTimeoutReport(deviceId);
                startTimeoutTask(deviceId);
            }
        }
    }

    /**
     * Cancels any pending timeout first, then removes the record and reports it with result "1".
     * If no connect record exists, nothing is reported.
     */
    public void reportConnectSuccess(String deviceId, String connectStage) {
        stopConnectTimeoutReport(deviceId);
        BaseDfxData data = ReportDataManager.getInstance()
                .removeData(deviceId + "connect");
        if (data instanceof WearDfxData) {
            WearDfxData wearDfxData = (WearDfxData) data;
            long currentTimeMillis = System.currentTimeMillis();
            wearDfxData.setConnectEndTime(currentTimeMillis);
            wearDfxData.setFunResult("1");
            wearDfxData.setEndTime(currentTimeMillis);
            wearDfxData.setStageType(connectStage);
            LogUtil.i(TAG, "recordConnectEntrance traceId: " + wearDfxData.getTraceId());
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, wearDfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_CONNECT, wearDfxData.getResultMap());
        }
    }

    /**
     * Verify records have no timer. A failure is reported immediately and the record is removed,
     * so a second call for the same device does nothing.
     */
    public void reportVerifyFail(String deviceId, int errorCode, String exceptionInfo, String verifyStage) {
        BaseDfxData data = ReportDataManager.getInstance()
                .removeData(deviceId + "verify");
        if (data != null) {
            data.setStageType(verifyStage);
            data.setEndTime(System.currentTimeMillis());
            data.setErrorCode(String.valueOf(errorCode));
            data.setFunResult(BigDataErrorCodeMapper.getErrorCode("mbblink", errorCode));
            data.setExceptionInfo(exceptionInfo);
            LogUtil.i(TAG, "reportVerifyFail traceId: " + data.getTraceId());
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, data.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_VERIFY, data.getResultMap());
        }
    }

    public void reportVerifySuccess(Context context, String deviceId, String verifyStage) {
        BaseDfxData data = ReportDataManager.getInstance()
                .removeData(deviceId + "verify");
        if (data != null) {
            data.setEndTime(System.currentTimeMillis());
            data.setStageType(verifyStage);
            data.setFunResult("1");
            LogUtil.i(TAG, "reportVerifySuccess traceId: " + data.getTraceId());
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, data.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_VERIFY, data.getResultMap());
        }
    }
}
