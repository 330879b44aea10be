package com.hihonor.hwddmp.connection;

import com.hihonor.hwddmp.servicebus.MLCharacteristic;

/**
 * A BLE connection that several users share: counted references, its connect type, and sending
 * on a chosen characteristic.
 */
public interface IConnectionExBle extends IConnection {
    void addRefCount();

    int getConnectType();

    void postBytes(int module, long seqNum, int flags, MLCharacteristic characteristic, byte[] data,
        ISendListener listener);
}
