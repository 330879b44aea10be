package com.hihonor.hwddmp.servicebus.waitTask;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

/**
 * Waits while the MQTT link of the peer is reconnecting.
 */
public class MqttReconnectionStatus extends InterfaceCheckStatus {
    @Override
    public boolean checkIfReconnection(DeviceInfo deviceInfo) {
        return deviceInfo != null && deviceInfo.getMqttConnectionStat() == DeviceInfo.MQTT_RECONNECTION_CONNECTING;
    }
}
