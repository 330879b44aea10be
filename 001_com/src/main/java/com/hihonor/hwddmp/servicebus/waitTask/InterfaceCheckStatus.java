package com.hihonor.hwddmp.servicebus.waitTask;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.servicebus.BigDataErrorInfo;

/**
 * One reason to wait before a channel to a peer is opened again: the peer is still reconnecting
 * or still authenticating. Subclasses say which link they watch.
 */
public class InterfaceCheckStatus {
    private String errInfo = "";

    /**
     * True while an authentication handshake with the device has begun and not been closed.
     */
    public boolean checkIfAuthing(DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.getDeviceId() == null) {
            return false;
        }
        String deviceId = deviceInfo.getDeviceId();
        for (String key : BigDataErrorInfo.getInstance().getAuthProgressInfo().keySet()) {
            if (key.startsWith(deviceId)) {
                return true;
            }
        }
        return false;
    }

    public boolean checkIfReconnection(DeviceInfo deviceInfo) {
        return false;
    }

    /**
     * The recorded auth results of the device, or "" when it never passed authentication.
     */
    public String getOnlineState(String deviceId) {
        if (deviceId == null) {
            return "";
        }
        StringBuilder state = new StringBuilder();
        BigDataErrorInfo.getInstance().getAuthPassInfo().forEach((key, value) -> {
            if (key.startsWith(deviceId)) {
                state.append(value);
            }
        });
        return state.toString();
    }

    public String getInstanceName() {
        return getClass().getSimpleName();
    }

    public String getErrInfo() {
        return errInfo;
    }

    public void setErrorInfo(String errInfo) {
        this.errInfo = errInfo;
    }
}
