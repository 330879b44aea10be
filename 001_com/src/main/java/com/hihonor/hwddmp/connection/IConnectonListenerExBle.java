package com.hihonor.hwddmp.connection;

import com.hihonor.hwddmp.servicebus.MLCharacteristic;

/**
 * A connection listener that also takes BLE data together with the characteristic it came on.
 */
public interface IConnectonListenerExBle {
    void onDataReceived(IConnection connection, int module, long seq, MLCharacteristic characteristic, byte[] data);
}
