package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArraySet;

import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Keeps the ignored SSIDs in memory and in shared preferences.
 */
public enum IgnoredSsidManager {
    /**
     * The enum constant is the single instance. Most methods synchronize on it because ArraySet is
     * not thread-safe.
     */
    INSTANCE;

    private Set<String> mIgnoredSsidList = new ArraySet<>();

    /**
     * SSIDs in this list survive clearIgnoredSsidList.
     */
    private Set<String> mLongConIgnoredSsidList = new ArraySet<>();

    static final String TAG = "IgnoredSsidManager";

    public static IgnoredSsidManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds an ssid to the ignored list and saves the list.
     *
     * @param context context
     * @param ssid ssid to ignore
     */
    public synchronized void setIgnoredSsid(Context context, String ssid) {
        mIgnoredSsidList.add(ssid);
        SharedPrefUtils.saveListDataToSp(context, "ssidName", mIgnoredSsidList);
        LogUtil.i(TAG, new String[]{"mIgnoredSsidList: " + CommonUtils.convertAnonymousListToStr(mIgnoredSsidList)});
    }

    /**
     * Adds an ssid to the long connection ignored list and saves the list.
     *
     * @param context context
     * @param ssid ssid to ignore
     */
    public synchronized void setShelfIgnoredSsidList(Context context, String ssid) {
        mLongConIgnoredSsidList.add(ssid);
        SharedPrefUtils.saveListDataToSp(context, "shelfLongConSsidName", mLongConIgnoredSsidList);
        LogUtil.d(TAG, "setShelfIgnoredSsidList: " + CommonUtils.convertAnonymousListToStr(mLongConIgnoredSsidList));
    }

    private static boolean isSameSsid(String s1, String s2) {
        // Exact, case-sensitive match, with s2 as the stored entry.
        return s2.equals(s1);
    }

    /**
     * Replaces both ignored lists with the given set and saves them.
     *
     * @param context context
     * @param list new ignored ssids
     */
    public synchronized void updateIgnoredSsidListMemoryAndSp(Context context, Set<String> list) {
        LogUtil.i(TAG, new String[]{"updateIgnoredSsidListMemoryAndSp：" + CommonUtils.convertAnonymousListToStr(list)
                + ",mLongConIgnoredSsidList:" + CommonUtils.convertAnonymousListToStr(mLongConIgnoredSsidList)});
        // Only the long connection list is compared. When it already equals the input, the plain
        // ignored list is left as is, even if its contents differ.
        if (list.equals(mLongConIgnoredSsidList)) {
            return;
        }
        // After this, both lists hold the same SSIDs and both are saved.
        mLongConIgnoredSsidList.clear();
        mLongConIgnoredSsidList.addAll(list);
        mIgnoredSsidList.clear();
        mIgnoredSsidList.addAll(list);
        SharedPrefUtils.saveListDataToSp(context, "ssidName", mIgnoredSsidList);
        SharedPrefUtils.saveListDataToSp(context, "shelfLongConSsidName", mLongConIgnoredSsidList);
    }

    /**
     * Loads both ignored lists from shared preferences.
     *
     * @param context context
     */
    public synchronized void updateIgnoredSsidListUseSp(Context context) {
        Set<String> ignoredSsidList = SharedPrefUtils.getStringList(context, "ssidName");
        Set<String> longConIgnoredSsidList =
                SharedPrefUtils.getStringList(context, "shelfLongConSsidName");
        // Stored entries are added to what is already in memory rather than replacing it.
        mIgnoredSsidList.addAll(ignoredSsidList);
        mLongConIgnoredSsidList.addAll(longConIgnoredSsidList);
        LogUtil.i(TAG, new String[]{"updateIgnoredSsidListUseSp:,IgnoredSsidList:" + CommonUtils.convertAnonymousListToStr(mIgnoredSsidList)
                + ",mLongConIgnoredSsidList: " + CommonUtils.convertAnonymousListToStr(mLongConIgnoredSsidList)});
    }

    /**
     * Removes every ignored ssid that is not in the long connection list and saves the list.
     *
     * @param context context
     */
    public synchronized void clearIgnoredSsidList(Context context) {
        LogUtil.i(TAG, new String[]{"clearIgnoredSsidList"});
        // Iterating a copy lets clearIgnoredSsid remove from mIgnoredSsidList without changing the
        // set being walked.
        new ArrayList<>(mIgnoredSsidList).forEach(ssid -> clearIgnoredSsid(this, ssid));
        SharedPrefUtils.saveListDataToSp(context, "ssidName", mIgnoredSsidList);
    }

    /**
     * An SSID that is also in the long connection list is kept. The lists are read here without
     * taking the lock; clearIgnoredSsidList calls this while holding it.
     */
    public static void clearIgnoredSsid(IgnoredSsidManager manager, String ssid) {
        if (!manager.mLongConIgnoredSsidList.contains(ssid)) {
            manager.mIgnoredSsidList.removeIf(s -> isSameSsid(ssid, s));
            LogUtil.i(TAG, new String[]{"clearIgnoredSsidList ssid:"
                    + CommonUtils.convertAnonymousStr(ssid)
                    + ",IgnoredSsidList:"
                    + CommonUtils.convertAnonymousListToStr(manager.mIgnoredSsidList)});
        }
    }

    /**
     * Removes the ssid of the given device from both ignored lists and saves them.
     *
     * @param context context
     * @param devId cloud device id
     */
    public synchronized void clearIgnoredSsidListByDevId(Context context, String devId) {
        LogUtil.i(TAG, new String[]{"clearIgnored devId:"
                + CommonUtils.convertAnonymousStr(devId)
                + ",IgnoredSsidList:"
                + CommonUtils.convertAnonymousListToStr(mIgnoredSsidList)});
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloud device Id is null");
            return;
        }
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(devId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "deviceInfo is null");
            return;
        }
        // The device SSID is wrapped in double quotes before matching, so the lists must hold
        // SSIDs in that quoted form. For example, abc becomes "abc" with the quotes.
        String ssid = '"' + deviceInfo.getSsid() + '"';
        // The long connection list is changed and both lists saved only if the SSID was found in
        // the ignored list.
        if (mIgnoredSsidList.removeIf(s -> isSameSsid(ssid, s))) {
            mLongConIgnoredSsidList.remove(ssid);
            LogUtil.i(TAG, new String[]{"clearIgnoredSsidListByDevId :"
                    + CommonUtils.convertAnonymousListToStr(mIgnoredSsidList)
                    + ",mLongConIgnoredSsidList:"
                    + CommonUtils.convertAnonymousListToStr(mLongConIgnoredSsidList)});
            SharedPrefUtils.saveListDataToSp(context, "ssidName", mIgnoredSsidList);
            SharedPrefUtils.saveListDataToSp(context, "shelfLongConSsidName", mLongConIgnoredSsidList);
        }
    }

    /**
     * getIgnoredSsidList
     *
     * @return ignored ssid List
     */
    public synchronized Set<String> getIgnoredSsidList() {
        LogUtil.i(TAG, new String[]{"getIgnoredSsidList: " + CommonUtils.convertAnonymousListToStr(mIgnoredSsidList)
                + ",mLongConIgnoredSsidList: " + CommonUtils.convertAnonymousListToStr(mLongConIgnoredSsidList)});
        // Returns the internal set itself. A caller's changes alter the in-memory list without
        // saving it.
        return mIgnoredSsidList;
    }

    /**
     * Returns a copy of the long connection ignored ssid list.
     */
    public synchronized List<String> getShelfIgnoredSsidList() {
        LogUtil.d(TAG, "getShelfIgnoredSsidList: " + CommonUtils.convertAnonymousListToStr(mLongConIgnoredSsidList));
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(mLongConIgnoredSsidList);
    }
}
