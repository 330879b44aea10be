package com.hihonor.hwddmp.discover;

import android.content.Context;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds hotspot (AP_VIDEO) devices that MLinkApFinder finds before the account's cloud device
 * list has been fetched, when it is not yet known which SSIDs to ignore. Once the list is there
 * (setIsFirstGetList(true)), the held devices are reported unless their SSID is ignored.
 */
public final class DeviceFoundCache {
    private static final String TAG = "DeviceFoundCache";

    private static final DeviceFoundCache INSTANCE = new DeviceFoundCache();

    private final Map<String, DeviceInfo> mCachedDevices = new LinkedHashMap<>();

    private Context mContext;

    private volatile boolean mIsFirstGetList = false;

    private DeviceFoundCache() {
    }

    public static DeviceFoundCache getInstance() {
        return INSTANCE;
    }

    public boolean isIsFirstGetList() {
        return mIsFirstGetList;
    }

    /**
     * @param isFirstGetList true once the cloud device list has been loaded; the held devices are
     *     then reported
     */
    public void setIsFirstGetList(boolean isFirstGetList) {
        mIsFirstGetList = isFirstGetList;
        if (!isFirstGetList) {
            return;
        }
        List<DeviceInfo> devices;
        Context context;
        synchronized (mCachedDevices) {
            devices = new ArrayList<>(mCachedDevices.values());
            mCachedDevices.clear();
            context = mContext;
        }
        if (devices.isEmpty() || context == null) {
            return;
        }
        Set<String> ignoredSsids = IgnoredSsidManager.getInstance().getIgnoredSsidList();
        for (DeviceInfo deviceInfo : devices) {
            if (ignoredSsids.contains("\"" + deviceInfo.getSsid() + "\"")) {
                continue;
            }
            LogUtil.i(TAG, "report cached device");
            MLinkApFinder.getInstance(context).matchProductIdAndReportDevice(deviceInfo);
        }
    }

    /**
     * Holds a device until the cloud device list is loaded; a device with the same id replaces
     * the one held.
     */
    public void cacheFoundDeviceInfo(Context context, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        synchronized (mCachedDevices) {
            mContext = context;
            mCachedDevices.put(String.valueOf(deviceInfo.getDevIdHash()), deviceInfo);
        }
    }
}
