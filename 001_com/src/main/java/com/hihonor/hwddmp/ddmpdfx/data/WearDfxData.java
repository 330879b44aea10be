/*
 * Specialises the base record for wear device connections. Each constructor fills identity fields
 * from a device-info object, fixes the module to mbblink with an empty product id, stamps the
 * start time and makes a fresh trace id. For the connect stage, getResultMap adds the reconnect
 * count and operation type. Once setBtEndTime has been called, it also splits the connect time
 * into a bluetooth part and an mbb part, both measured from mConnectStartTime.
 */
package com.hihonor.hwddmp.ddmpdfx.data;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.LinkedHashMap;
import java.util.UUID;

public class WearDfxData extends BaseDfxData {
    private static final String TAG = "WearDfxData";
    private static final String CONNECT_OP_TYPE = "connect_op_type";
    private static final String RECONNECT_TIMES = "reconnect_times";
    private static final String MBB_TIME_COST = "mbb_time_cost";
    private static final String BT_TIME_COST = "bt_time_cost";

    private long mConnectStartTime;
    private long mConnectEndTime;
    // negative until the bluetooth stage has finished
    private long mBtEndTime = -1;
    private int mReconnectTimes;
    private int mConnectOpType;

    /**
     * Unlike the other constructor, this one leaves mConnectStartTime at 0 until
     * setConnectStartTime is called, and calculateCostTime subtracts from that field.
     */
    public WearDfxData(@NonNull com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, @NonNull String stage) {
        mStage = stage;
        mDeviceId = deviceInfo.getDevIdHash();
        mDeviceName = deviceInfo.getDeviceName();
        mModule = "mbblink";
        mProId = "";
        mStartTime = System.currentTimeMillis();
        // A random UUID with its hyphens removed gives each record a 32-character hex trace id.
        mTraceId = UUID.randomUUID().toString().replaceAll("-", "");
    }

    public WearDfxData(@NonNull DeviceInfo deviceInfo, @NonNull String stage) {
        mStage = stage;
        mDeviceId = deviceInfo.getDeviceId();
        mDeviceName = deviceInfo.getDeviceName();
        mModule = "mbblink";
        mProId = "";
        // Both start fields take one clock reading, so the base total and the connect split begin
        // at the same instant.
        mConnectStartTime = System.currentTimeMillis();
        mStartTime = mConnectStartTime;
        mTraceId = UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Splits the connect into two spans around mBtEndTime. With a connect start of 1000, a bt end
     * of 1400 and a connect end of 2100, bt_time_cost is "400" and mbb_time_cost is "700". Without
     * a bt end time the map gets neither key.
     */
    private void calculateCostTime(LinkedHashMap<String, String> resultMap) {
        if (mBtEndTime < 0) {
            LogUtil.i(TAG, new String[]{"not bt end time"});
            return;
        }
        long btTimeFlitter = mBtEndTime - mConnectStartTime;
        long mbbTimeFlitter = mConnectEndTime - mBtEndTime;
        resultMap.put(BT_TIME_COST, String.valueOf(btTimeFlitter));
        resultMap.put(MBB_TIME_COST, String.valueOf(mbbTimeFlitter));
    }

    public int getConnectOpType() {
        return mConnectOpType;
    }

    public long getConnectStartTime() {
        return mConnectStartTime;
    }

    public int getReconnectTimes() {
        return mReconnectTimes;
    }

    @Override
    public LinkedHashMap<String, String> getResultMap() {
        // The base map is built first, so the connect keys land after the shared ones; other
        // stages return the base map unchanged.
        LinkedHashMap<String, String> map = super.getResultMap();
        if ("connect".equals(mStage)) {
            calculateCostTime(map);
            map.put(RECONNECT_TIMES, String.valueOf(mReconnectTimes));
            map.put(CONNECT_OP_TYPE, String.valueOf(mConnectOpType));
        }
        return map;
    }

    /**
     * Adds one to the count reported as reconnect_times.
     */
    public void increaseRetryTime() {
        mReconnectTimes++;
    }

    public void setBtEndTime(long endTime) {
        mBtEndTime = endTime;
    }

    public void setConnectEndTime(long connectEndTime) {
        mConnectEndTime = connectEndTime;
    }

    public void setConnectOpType(int connectOpType) {
        mConnectOpType = connectOpType;
    }

    public void setConnectStartTime(long connectStartTime) {
        mConnectStartTime = connectStartTime;
    }

    public void setReconnectTimes(int reconnectTimes) {
        mReconnectTimes = reconnectTimes;
    }
}
