/*
 * Answers device management requests per channel key: a user list for user requests, device
 * parameters for parameter requests, or an error code with extra text on failure.
 */
package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.UserInfo;
import java.util.List;

/**
 * Result of managing users or parameters of a device.
 */
public interface InfoManageCallback {
    void onUserInfoSuccess(String channelKey, List<UserInfo> userList);

    void onParaInfoSuccess(String channelKey, DeviceParameter deviceParameter);

    void onFailed(String channelKey, int errorCode, String extensionInfo);
}
