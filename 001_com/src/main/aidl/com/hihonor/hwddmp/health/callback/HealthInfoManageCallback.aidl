package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.UserInfo;

interface HealthInfoManageCallback {
    void onUserInfoSuccess(String channelKey, in List<UserInfo> userList);

    void onParaInfoSuccess(String channelKey, in DeviceParameter deviceParameter);

    void onFailed(String channelKey, int errorCode, String extensionInfo);
}
