package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.ExtUserInfo;
import java.util.List;

/**
 * Result of managing a device's user list.
 */
public interface UserManageCallback {
    void onSuccess(String cmdType, List<ExtUserInfo> resultInfo);

    void onFailed(String channelKey, int errorCode, String extensionInfo);
}
