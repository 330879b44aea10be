package com.hihonor.hwddmp.sessionservice;

import com.hihonor.hwddmp.servicebus.MLCharacteristic;

/**
 * A session listener that also takes data received on one BLE characteristic.
 */
public interface ISessionListenerExBle {
    void onMessageReceived(Session session, MLCharacteristic characteristic, byte[] data);
}
