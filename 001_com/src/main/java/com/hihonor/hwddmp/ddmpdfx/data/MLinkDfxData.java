package com.hihonor.hwddmp.ddmpdfx.data;

import java.util.UUID;

/**
 * Record of one stage (config, connect, verify) of a device found through the magiclink module.
 */
public class MLinkDfxData extends BaseDfxData {
    public MLinkDfxData(String deviceName, String devIdHash, String proId, String stage) {
        mStage = stage;
        mDeviceName = deviceName;
        mDeviceId = devIdHash;
        mProId = proId;
        mModule = "magiclink";
        mStartTime = System.currentTimeMillis();
        mTraceId = UUID.randomUUID().toString().replaceAll("-", "");
    }
}
