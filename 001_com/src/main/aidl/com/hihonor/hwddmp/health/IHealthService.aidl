package com.hihonor.hwddmp.health;

import com.hihonor.hwddmp.health.callback.HealthClearCallback;
import com.hihonor.hwddmp.health.callback.HealthConnectCallback;
import com.hihonor.hwddmp.health.callback.HealthControlCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthDataCallback;
import com.hihonor.hwddmp.health.callback.HealthDeviceCapacityCallback;
import com.hihonor.hwddmp.health.callback.HealthDeviceStateListener;
import com.hihonor.hwddmp.health.callback.HealthEquipmentInfoCallback;
import com.hihonor.hwddmp.health.callback.HealthExtendCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthHistoryDataCallback;
import com.hihonor.hwddmp.health.callback.HealthInfoManageCallback;
import com.hihonor.hwddmp.health.callback.HealthUserManageCallback;
import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.ExtUserInfo;
import com.hihonor.hwddmp.health.data.UserInfo;

/**
 * The health measurement service: devices are named by channel key and their configuration file.
 */
interface IHealthService {
    int connect(String channelKey, String deviceCfgFile, HealthConnectCallback callback);

    int disConnect(String channelKey, String deviceCfgFile, HealthConnectCallback callback);

    int startMeasure(String channelKey, String deviceCfgFile, HealthDataCallback callback);

    int stopMeasure(String channelKey, String deviceCfgFile, HealthDataCallback callback);

    int getHistoryData(String channelKey, String deviceCfgFile, HealthHistoryDataCallback callback);

    int getEquipmentInfo(String channelKey, String deviceCfgFile, HealthEquipmentInfoCallback callback);

    int manageParameter(String channelKey, String deviceCfgFile, String cmdType, in DeviceParameter deviceParameter,
            HealthInfoManageCallback callback);

    int manageUser(String channelKey, String deviceCfgFile, String cmdType, in UserInfo userInfo,
            HealthInfoManageCallback callback);

    int manageUserList(String channelKey, String deviceCfgFile, String cmdType, in List<ExtUserInfo> userList,
            HealthUserManageCallback callback);

    int registerDeviceStateListener(String channelKey, String deviceCfgFile, HealthDeviceStateListener listener);

    int unregisterDeviceStateListener(String channelKey, String deviceCfgFile);

    int extendCmd(String channelKey, String deviceCfgFile, String cmdType, String cmdData,
            HealthExtendCmdCallback callback);

    int controlCmd(String channelKey, String deviceCfgFile, String cmdType, String cmdData,
            HealthControlCmdCallback callback);

    int clearHistoryData(String channelKey, String deviceCfgFile, HealthClearCallback callback);

    int getDeviceCapacity(String channelKey, String deviceCfgFile, HealthDeviceCapacityCallback callback);

    int getHistoryDataWithCondition(String channelKey, String deviceCfgFile, HealthHistoryDataCallback callback,
            String condition);

    int clearHistoryDataWithCondition(String channelKey, String deviceCfgFile, HealthClearCallback callback,
            String condition);
}
