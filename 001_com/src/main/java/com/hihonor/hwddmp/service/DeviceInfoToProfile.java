/*
 * Screens devices for a profile store and logs insert, update and delete requests for those that
 * pass; the shown methods do nothing beyond writing log lines. Each entry point rejects null input
 * first, and insert and update then ask isNeedNotifyProfile whether the device qualifies.
 */
package com.hihonor.hwddmp.service;

import android.content.Context;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;

import unnamed.ExceptionFormatter;

public class DeviceInfoToProfile {
    private static final String DELETE_BEFORE_ADD = "deleteBeforeAdd";
    private static final String DEVICE_TYPE_FORMAT = "%03X";
    private static final String FIRST_DEVICE_LIST = "firstDeviceList";
    private static final String OP_DEVICE_LIST_MODE = "opDeviceListMode";
    private static final String SYNC_PROFILE_RESULT_CODE = "retCode";
    private static final String TAG = "DeviceInfoToProfile";
    private Context mContext;

    DeviceInfoToProfile(Context context) {
        this.mContext = context;
    }

    /**
     * A null info or a device rejected by isNeedNotifyProfile returns after a log line; otherwise
     * only a secure string of the device is logged.
     */
    void insertToProfile(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.w(TAG, "insertToProfile abort null info");
            return;
        }
        if (!isNeedNotifyProfile(deviceInfo)) {
            LogUtil
                    .i(TAG, new String[]{"insertToProfile no need to notify profile" +
                            CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId())});
            return;
        }
        LogUtil.i(TAG, new String[]{"insertToProfile " + deviceInfo.toSecureString()});
    }

    /**
     * Same checks and outcome as insertToProfile, under a different log label.
     */
    void updateProfile(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.w(TAG, "updateProfile abort null info");
            return;
        }
        if (!isNeedNotifyProfile(deviceInfo)) {
            LogUtil
                    .i(TAG, new String[]{"updateProfile no need to notify profile" +
                            CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId())});
            return;
        }
        LogUtil.i(TAG, new String[]{"updateProfile " + deviceInfo.toSecureString()});
    }

    /**
     * A null ID is rejected; any other value is only logged.
     */
    void deleteFromProfile(String uuid) {
        if (uuid == null) {
            LogUtil.w(TAG, "deleteFromProfile abort null udid");
            return;
        }
        LogUtil.i(TAG, new String[]{ExceptionFormatter.appendTo(uuid, new StringBuilder("deleteFromProfile "))});
    }

    void clearProfile() {
        LogUtil.i(TAG, new String[]{"clearProfile"});
    }

    private void clearProfile(int mode) {
    }

    private void deleteFromProfile(int mode, String udid) {
        new ArrayList<>().add(udid);
    }

    /**
     * Null info or a null device ID gives false; device type "PC" gives true even when the IDs
     * match; otherwise a device whose ID equals its UDID is rejected. Example: ID "a", UDID "a"
     * and a non-PC type give false, while the same IDs with type "PC" give true.
     */
    boolean isNeedNotifyProfile(DeviceInfo info) {
        if (info == null) {
            LogUtil.e(TAG, "isNeedNotifyProfile info null");
            return false;
        }
        if (info.getDeviceId() == null) {
            LogUtil.e(TAG, "isNeedNotifyProfile uuid null");
            return false;
        }
        if ("PC".equals(info.getDeviceType())) {
            LogUtil.i(TAG, new String[]{"this is PC"});
            return true;
        } else if (info.getDeviceId().equals(info.getDeviceUdid())) {
            LogUtil.e(TAG, "isNeedNotifyProfile uuid equals udid, " + CommonUtils.toSecureStringDeviceID(info.getDeviceId()));
            return false;
        } else {
            return true;
        }
    }
}
