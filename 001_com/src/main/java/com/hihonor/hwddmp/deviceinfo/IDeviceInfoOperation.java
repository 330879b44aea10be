package com.hihonor.hwddmp.deviceinfo;

/**
 * Queries on the middleware's device list that the message service and HiPlay need.
 */
public interface IDeviceInfoOperation {
    boolean existInMiddlewareDeviceList(String uuid);

    DeviceInfo getDeviceInfoInMiddlewareDeviceList(String udid);

    String getHiplayDeviceUuid(String udid);

    String getLocalUuid();
}
