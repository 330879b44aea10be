/*
 * Records entrance data when a device starts a config, connect or verify stage and parks it in
 * ReportDataManager under a per-device, per-stage key. When the outcome arrives, it takes the
 * record back out, stamps the end time, result and error details, and sends two big-data events.
 * Each report method removes the record before reporting, so one entrance yields at most one
 * report, and an outcome with no stored record sends nothing. Every report sends the entrance map
 * first and then the stage's result event. Only blelink connect failures pass through the shared
 * last-error state, which marks repeats within 35 seconds.
 */
package com.hihonor.hwddmp.ddmpdfx.dfxmanager;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.data.BaseDfxData;
import com.hihonor.hwddmp.ddmpdfx.data.MLinkDfxData;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.LinkedHashMap;

import unnamed.CommonHelpers;

public class MLinkDfxManager {
    private static final String TAG = "MLinkDfxManager";

    /**
     * Holder idiom: the single instance is created on the first getInstance call, and class
     * loading guarantees this happens once.
     */
    private static final class SInstanceHolder {
        static final MLinkDfxManager INSTANCE = new MLinkDfxManager();
    }

    /**
     * Window in milliseconds within which an identical blelink connect failure for the same device
     * is marked as a repeat.
     */
    private static final int REPEAT_INTERVAL_TIME_MS = 35000;
    /**
     * Static pair of the last blelink connect failure key (the error code joined to the device
     * name) and its time. One pair is shared across all devices, so only the most recent failure
     * is remembered.
     */
    private static Pair<String, Long> mLastErrorCode = new Pair<>("", 0L);

    private MLinkDfxManager() {
    }

    /**
     * Every event is sent with the context from SystemUtils.getMyContext.
     */
    private static void doReport(EventType eventType, LinkedHashMap<String, String> entranceMap) {
        BigDataReporter.doReport(SystemUtils.getMyContext(), eventType, entranceMap);
    }

    public static MLinkDfxManager getInstance() {
        return SInstanceHolder.INSTANCE;
    }

    // same error code for the same device reported again within the interval
    private static boolean isRepeatError(int errorCode, String deviceName) {
        // Suppose the last failure was recorded at 100000 ms under key "5A". Error 5 on device "A"
        // at 130000 ms is then a repeat, since 30000 < 35000, but at 136000 ms it is not. The
        // initial pair holds an empty key, which no code plus name can equal, so the first failure
        // is never a repeat.
        return mLastErrorCode.first.equals(errorCode + deviceName) &&
                System.currentTimeMillis() - mLastErrorCode.second < ((long) REPEAT_INTERVAL_TIME_MS);
    }

    public void recordConfigNetEntrance(@NonNull String deviceName, @NonNull String devIdHash, @NonNull String proId) {
        LogUtil.i(TAG, new String[]{"recordConfigNetEntrance"});
        MLinkDfxData entranceData = new MLinkDfxData(deviceName, devIdHash, proId, "config");
        // setData replaces any earlier record under the same key, so a second entrance for the
        // same device and stage discards the first before it is reported.
        ReportDataManager.getInstance().setData(deviceName + "config", entranceData);
    }

    public void recordConnectEntrance(String deviceName, String devIdHash, String proId) {
        LogUtil.i(TAG, new String[]{"record connect entrance."});
        MLinkDfxData entranceData = new MLinkDfxData(deviceName, devIdHash, proId, "connect");
        ReportDataManager.getInstance().setData(deviceName + "connect", entranceData);
    }

    public void recordVerifyEntrance(@NonNull String deviceName, @NonNull String devIdHash, @NonNull String proId) {
        LogUtil.i(TAG, new String[]{"recordVerifyEntrance"});
        MLinkDfxData entranceData = new MLinkDfxData(deviceName, devIdHash, proId, "verify");
        ReportDataManager.getInstance().setData(deviceName + "verify", entranceData);
    }

    public void reportConfigNetFail(String errorCode, int configState, String exceptionInfo, String deviceName) {
        LogUtil.i(TAG, new String[]{"reportConfigNetFail"});
        // The record is looked up by the key CommonHelpers.getNameKey builds from the name and
        // stage, and it is removed so it cannot be reported twice.
        String nameKey = CommonHelpers.getNameKey(deviceName, "config");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        // instanceof also rejects null, so a missing record, or one that is not an MLinkDfxData,
        // is skipped without sending anything.
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            dfxData.setEndTime(System.currentTimeMillis());
            dfxData.setErrorCode(errorCode);
            dfxData.setExceptionInfo(exceptionInfo);
            dfxData.setConfigState(configState);
            // Here the raw error code string doubles as the function result, whereas connect and
            // verify failures map it through BigDataErrorCodeMapper.
            dfxData.setFunResult(errorCode);
            // Both maps are built after all the setters, so they carry the end time and result
            // just set.
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, dfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_CONFIG_NETWORK, dfxData.getResultMap());
        }
    }

    public void reportConfigNetSuccess(String deviceName) {
        LogUtil.i(TAG, new String[]{"reportConfigNetSuccess."});
        String nameKey = CommonHelpers.getNameKey(deviceName, "config");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            dfxData.setEndTime(System.currentTimeMillis());
            // A function result of "1" marks success in every success report in this class.
            dfxData.setFunResult("1");
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, removeData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_CONFIG_NETWORK, removeData.getResultMap());
        }
    }

    public void reportConnectFail(int errorCode, String exceptionInfo, String deviceName) {
        LogUtil.i(TAG, new String[]{"reportConnectFail"});
        String nameKey = CommonHelpers.getNameKey(deviceName, "connect");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            dfxData.setEndTime(System.currentTimeMillis());
            dfxData.setErrorCode(String.valueOf(errorCode));
            dfxData.setExceptionInfo(exceptionInfo);
            // The result code depends on the module the stored record holds, looked up together
            // with the integer error.
            dfxData.setFunResult(BigDataErrorCodeMapper.getErrorCode(dfxData.getModule(), errorCode));
            if ("blelink".equals(dfxData.getModule())) {
                // This check must run before mLastErrorCode is overwritten below. A repeat
                // replaces the mapped result with a fixed code.
                if (isRepeatError(errorCode, deviceName)) {
                    LogUtil.e(TAG, "repeat report fail");
                    dfxData.setFunResult("110007");
                }
                // Updated on every blelink failure, repeat or not, so a failure every 30 seconds
                // keeps being marked as a repeat.
                mLastErrorCode = new Pair<>(errorCode + deviceName, System.currentTimeMillis());
            }
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, dfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_CONNECT, dfxData.getResultMap());
        }
    }

    public void reportConnectSuccess(String devIdHash) {
        LogUtil.i(TAG, new String[]{"reportConnectSuccess "});
        String nameKey = CommonHelpers.getNameKey(devIdHash, "connect");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            long currentTimeMillis = System.currentTimeMillis();
            dfxData.setFunResult("1");
            dfxData.setEndTime(currentTimeMillis);
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, dfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_CONNECT, dfxData.getResultMap());
        }
    }

    /**
     * Shelf variant: the caller supplies the function result directly instead of having it derived
     * from the error code.
     */
    public void reportShelfConnectFail(int errorCode, String funResult, String exceptionInfo, String deviceName) {
        LogUtil.i(TAG, new String[]{"reportShelfConnectFail"});
        String nameKey = CommonHelpers.getNameKey(deviceName, "connect");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            dfxData.setEndTime(System.currentTimeMillis());
            dfxData.setErrorCode(String.valueOf(errorCode));
            dfxData.setExceptionInfo(exceptionInfo);
            dfxData.setFunResult(funResult);
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, dfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_CONNECT, dfxData.getResultMap());
        }
    }

    public void reportShelfVerifyFail(int errorCode, String funResult, String exceptionInfo, String deviceName) {
        LogUtil.i(TAG, new String[]{"reportShelfVerifyFail"});
        String nameKey = CommonHelpers.getNameKey(deviceName, "verify");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            dfxData.setEndTime(System.currentTimeMillis());
            dfxData.setErrorCode(String.valueOf(errorCode));
            dfxData.setFunResult(funResult);
            dfxData.setExceptionInfo(exceptionInfo);
            // The trace id is logged so this failure can be matched with the trace_id field in
            // both maps sent below.
            LogUtil.i(TAG, new String[]{"reportVerifyFail traceId: " + dfxData.getTraceId()});
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, dfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_VERIFY, dfxData.getResultMap());
        }
    }

    public void reportVerifyFail(int errorCode, String exceptionInfo, String deviceName) {
        LogUtil.i(TAG, new String[]{"reportVerifyFail"});
        String nameKey = CommonHelpers.getNameKey(deviceName, "verify");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            dfxData.setEndTime(System.currentTimeMillis());
            dfxData.setErrorCode(String.valueOf(errorCode));
            dfxData.setFunResult(BigDataErrorCodeMapper.getErrorCode(removeData.getModule(), errorCode));
            dfxData.setExceptionInfo(exceptionInfo);
            LogUtil.i(TAG, new String[]{"reportVerifyFail traceId: " + dfxData.getTraceId()});
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, dfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_VERIFY, dfxData.getResultMap());
        }
    }

    public void reportVerifySuccess(String deviceName) {
        LogUtil.i(TAG, new String[]{"reportVerifySuccess "});
        String nameKey = CommonHelpers.getNameKey(deviceName, "verify");
        BaseDfxData removeData = ReportDataManager.getInstance().removeData(nameKey);
        if (removeData instanceof MLinkDfxData) {
            BaseDfxData dfxData = (MLinkDfxData) removeData;
            dfxData.setEndTime(System.currentTimeMillis());
            dfxData.setFunResult("1");
            doReport(EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, dfxData.getEntranceMap());
            doReport(EventType.BIG_DATA_DEVICE_VERIFY, dfxData.getResultMap());
        }
    }
}
