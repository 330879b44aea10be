/*
 * Turns CloudLink push notifications into work on the shared DeviceConfig. A message goes on only
 * if its notifyType, notifyId and payload are all non-empty, its type is "1" or "2", and its
 * notifyId is exactly the name of a DeviceConfig.NotifyId constant. Most known IDs start a
 * device-list refresh; one ID hands the payload to the device-delete path.
 */
package com.hihonor.clouddevicemanager.manager;

import android.text.TextUtils;

import com.hihonor.hwddmp.cloudlink.CloudNotifyCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONObject;

import unnamed.MessageJoiner;

final class CloudNotifyListener implements CloudNotifyCallback {
    final DeviceConfig deviceConfig;

    CloudNotifyListener(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    @Override
    public final void connectionComplete() {
    }

    @Override
    public final void messageArrived(String msgId, String notifyType, String notifyId, String payload, JSONObject req) {
        if (TextUtils.isEmpty(notifyType) || TextUtils.isEmpty(notifyId) || TextUtils.isEmpty(payload)) {
            LogUtil.e("DeviceConfig", "messageArrived invalid param");
            return;
        }
        // Any other type, such as "3", is logged with its message ID and dropped.
        if (!"1".equals(notifyType) && !"2".equals(notifyType)) {
            LogUtil.e("DeviceConfig", "messageArrived ignore notifyType:" + notifyType + ", notifyID:" + notifyId + ", msgID:" + msgId);
            return;
        }
        LogUtil.i("DeviceConfig", new String[]{"CloudLink notify message:" + msgId + ", notifyType:" + notifyType + ", notifyID:" + notifyId});
        DeviceConfig.NotifyId fromValue;
        try {
            // valueOf needs an exact, case-sensitive constant name, so an unknown or differently
            // cased ID throws and the message is ignored.
            fromValue = DeviceConfig.NotifyId.valueOf(notifyId);
        } catch (IllegalArgumentException e) {
            LogUtil.e("DeviceConfig", MessageJoiner.concatString("messageArrived ignore notifyID:", notifyId));
            return;
        }
        // Branches go by ordinal position, so reordering the NotifyId constants changes which
        // action each ID triggers.
        switch (fromValue.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                // The refresh is requested with a null callback, so nothing here waits for its
                // result.
                this.deviceConfig.addDevListCallback(null);
                return;
            case 4:
                DeviceConfig.deleteDeviceByMqttNotify(this.deviceConfig, payload);
                return;
            // Reached for ordinal 7 and higher.
            default:
                LogUtil.e("DeviceConfig", MessageJoiner.concatString("CloudLink unhandled message:", notifyId));
        }
    }
}
