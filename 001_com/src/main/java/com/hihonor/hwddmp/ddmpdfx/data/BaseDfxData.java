/*
 * Holds the fields of one DFX record for a device stage and flattens them into two ordered string
 * maps for reporting. The entrance map carries stage, product, name, module and trace id; the
 * result map carries timing, outcome, errors and the stage-specific type. Fields are filled
 * through setters, or directly by subclass constructors since they are protected, and are read
 * only when the maps are built, so every setter a report depends on must run before getEntranceMap
 * or getResultMap. Subclasses extend getResultMap by calling it and adding keys to the returned
 * map.
 */
package com.hihonor.hwddmp.ddmpdfx.data;

import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;

import java.util.LinkedHashMap;

public abstract class BaseDfxData {
    protected String mStage;
    protected String mStageType;
    protected String mStageSubType;
    protected String mErrorCode;
    protected String mExceptionInfo;
    protected String mProId;
    protected String mModule;
    protected String mDeviceName;
    protected String mDeviceId;
    protected String mFunResult;
    protected long mStartTime;
    protected long mEndTime;
    protected String mTraceId;
    protected int mConfigState;
    /**
     * Kept only through setReported and isReported; neither map builder reads it.
     */
    private boolean mIsReported;

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Builds a fresh map on each call. LinkedHashMap keeps the keys in the insertion order shown,
     * and a null field is stored as a null value rather than skipped.
     */
    public LinkedHashMap<String, String> getEntranceMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("stage", mStage);
        map.put("device_honor_prd", mProId);
        map.put("device_name", mDeviceName);
        map.put("device_ability_module", mModule);
        map.put("trace_id", mTraceId);
        return map;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getExceptionInfo() {
        return mExceptionInfo;
    }

    public String getFunResult() {
        return mFunResult;
    }

    public String getModule() {
        return mModule;
    }

    public String getProId() {
        return mProId;
    }

    /**
     * Returns a new map on each call, so callers and subclasses may add keys freely. The device id
     * is not stored directly: it goes through BigDataReporter.hideUdid and lands under udid_hash.
     */
    public LinkedHashMap<String, String> getResultMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("device_honor_prd", mProId);
        map.put("device_ability_module", mModule);
        map.put("device_name", mDeviceName);
        map.put("start_time", String.valueOf(mStartTime));
        map.put("end_time", String.valueOf(mEndTime));
        map.put("device_func_result", mFunResult);
        map.put("udid_hash", BigDataReporter.hideUdid(mDeviceId));
        map.put("trace_id", mTraceId);
        // Optional keys are added only when non-empty, so a success report that never set an error
        // leaves out both exception_info and errorcode.
        if (!TextUtils.isEmpty(mExceptionInfo)) {
            map.put("exception_info", mExceptionInfo);
        }
        if (!TextUtils.isEmpty(mErrorCode)) {
            map.put("errorcode", mErrorCode);
        }
        // Cost time is written only when the end lies after the start. A start of 1000 and an end
        // of 1500 give "500", while an unset end of 0 or equal times leave the key out.
        if (mEndTime > mStartTime) {
            map.put("total_cost_time", String.valueOf(mEndTime - mStartTime));
        }

        // mStage must be set before this call, because switching on a null String throws
        // NullPointerException; a stage other than these three adds no type key. The same
        // mStageType is written under a key named after the stage, so it reads as verify_type,
        // config_type or connect_type.
        switch (mStage) {
            case "verify":
                map.put("verify_type", mStageType);
                break;
            case "config":
                map.put("config_type", mStageType);
                // Zero counts as unset, so a config state of 0 is never reported.
                if (mConfigState != 0) {
                    map.put("config_state", String.valueOf(mConfigState));
                }
                break;
            case "connect":
                map.put("connect_type", mStageType);
                break;
            default:
                break;
        }
        return map;
    }

    public String getStage() {
        return mStage;
    }

    public String getStageSubType() {
        return mStageSubType;
    }

    public String getStageType() {
        return mStageType;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getTraceId() {
        return mTraceId;
    }

    public boolean isReported() {
        return mIsReported;
    }

    public void setConfigState(int configState) {
        mConfigState = configState;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setErrorCode(String errorcode) {
        mErrorCode = errorcode;
    }

    public void setExceptionInfo(String exceptionInfo) {
        mExceptionInfo = exceptionInfo;
    }

    public void setFunResult(String funResult) {
        mFunResult = funResult;
    }

    public void setModule(String module) {
        mModule = module;
    }

    public void setProId(String proId) {
        mProId = proId;
    }

    public void setReported(boolean reported) {
        mIsReported = reported;
    }

    public void setStage(String stage) {
        mStage = stage;
    }

    public void setStageSubType(String stageSubType) {
        mStageSubType = stageSubType;
    }

    public void setStageType(String stageType) {
        mStageType = stageType;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setTraceId(String traceId) {
        mTraceId = traceId;
    }
}
