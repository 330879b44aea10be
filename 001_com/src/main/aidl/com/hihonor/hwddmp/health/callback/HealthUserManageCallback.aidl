package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.ExtUserInfo;

interface HealthUserManageCallback {
    void onFailed(String id, int errorCode, String errorMessage);

    void onSuccess(String id, in List<ExtUserInfo> userInfoList);
}
