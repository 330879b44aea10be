/*
 * Defines the base that every health-device controller extends. Subclasses must supply discovery,
 * connection, user and parameter management, measurement, history and capability queries, each
 * reporting its outcome through the callback it is given and returning an int. The other
 * operations have default bodies that answer at once, on the caller's thread, through the supplied
 * callback. Conditional history queries, conditional clearing, control commands and user-list
 * management report failure with code 5, while verification, configuration and deletion report
 * success. Every default returns 0 whatever it reports, so callers learn the outcome from the
 * callback, not from the return value.
 */
package com.hihonor.hwddmp.health.api;

import com.hihonor.hwddmp.health.callback.ClearCallback;
import com.hihonor.hwddmp.health.callback.ConnectCallback;
import com.hihonor.hwddmp.health.callback.ControlCmdCallback;
import com.hihonor.hwddmp.health.callback.DataCallback;
import com.hihonor.hwddmp.health.callback.DeviceCapacityCallback;
import com.hihonor.hwddmp.health.callback.DeviceStateListener;
import com.hihonor.hwddmp.health.callback.EquipmentInfoCallback;
import com.hihonor.hwddmp.health.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthDiscoveryCallback;
import com.hihonor.hwddmp.health.callback.HealthOperationCallback;
import com.hihonor.hwddmp.health.callback.HealthRequestCallback;
import com.hihonor.hwddmp.health.callback.HealthVerifyCallback;
import com.hihonor.hwddmp.health.callback.HistoryDataCallback;
import com.hihonor.hwddmp.health.callback.InfoManageCallback;
import com.hihonor.hwddmp.health.callback.UserManageCallback;
import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.ExtUserInfo;
import com.hihonor.hwddmp.health.data.HealthDeviceInfo;
import com.hihonor.hwddmp.health.data.HealthDiscoverInfo;
import com.hihonor.hwddmp.health.data.UserInfo;

import java.util.List;

public abstract class HealthDeviceController {

    public HealthDeviceController() {
    }

    abstract public int registerDeviceStateListener(final DeviceStateListener callback);

    abstract public int unregisterDeviceStateListener();

    abstract public int startDiscovery(String discoverType, final HealthDiscoveryCallback callback);

    abstract public int stopDiscovery();

    abstract public int connect(final HealthDeviceInfo info, final ConnectCallback callback);

    abstract public int disConnect(final HealthDeviceInfo info, final ConnectCallback callback);

    abstract public int manageUser(String operType, HealthDeviceInfo info, UserInfo userInfo, InfoManageCallback callback);

    abstract public int manageParameter(String operType, HealthDeviceInfo info, DeviceParameter parameter, InfoManageCallback callback);

    abstract public int startMeasure(final HealthDeviceInfo info, final DataCallback callback);

    abstract public int stopMeasure(final HealthDeviceInfo info, final DataCallback callback);

    abstract public int getHistoryData(HealthDeviceInfo info, HistoryDataCallback callback);

    abstract public int getEquipmentInfo(final EquipmentInfoCallback callback);

    abstract public int getDeviceCapacity(final DeviceCapacityCallback callback);

    abstract public int extendCmd(String cmdJson, final String uniqueId, final ExtendCmdCallback callback);

    abstract public int clearHistoryData(HealthDeviceInfo info, ClearCallback callback);

    // 默认实现：错误码 5 表示不支持该操作
    public int controlCmd(String subCmd, HealthDeviceInfo info, String paramJson, ControlCmdCallback callback) {
        // Arguments go as code 5, then subCmd, then the message; the history and user-list
        // defaults below instead pass the device's unique id first and the code second.
        callback.onFailed(5, subCmd, "controlCmd is not supported");
        // 0 comes back even though failure was just reported, so a non-zero return cannot be used
        // to detect an unsupported command.
        return 0;
    }

    public int getHistoryDataWithCondition(HealthDeviceInfo info, HistoryDataCallback callback, String filterParam) {
        // info is dereferenced for its unique id before any callback, so it must be non-null;
        // filterParam is never read.
        callback.onFailed(info.getUniqueId(), 5, "getHistoryDataWithCondition is not supported");
        return 0;
    }

    public int clearHistoryDataWithCondition(HealthDeviceInfo info, ClearCallback callback, String filterParam) {
        callback.onFailed(info.getUniqueId(), 5, "clearHistoryDataWithCondition is not supported");
        return 0;
    }

    public void verifyDevice(HealthDiscoverInfo info, String verifyParam, HealthVerifyCallback callback) {
        // Verification passes for any input, since neither info nor verifyParam is examined.
        callback.onDeviceVerifyPass();
    }

    public void configDevice(HealthDeviceInfo info, String configParamStr, HealthOperationCallback callback) {
        callback.onSuccess();
    }

    public int deleteDevice(HealthDeviceInfo deviceInfo, HealthRequestCallback callback) {
        // The literal "success" is the only result this default produces, and deviceInfo is not
        // read.
        callback.onRequestResult("success");
        return 0;
    }

    public int manageUserList(String operType, HealthDeviceInfo info, List<ExtUserInfo> userInfo, UserManageCallback callback) {
        // The user list is not read; as with the other unsupported defaults, the device's unique
        // id is echoed back with code 5.
        callback.onFailed(info.getUniqueId(), 5, "manageUserList is not supported");
        return 0;
    }
}
