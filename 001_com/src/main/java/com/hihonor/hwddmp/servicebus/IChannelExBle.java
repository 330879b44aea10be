package com.hihonor.hwddmp.servicebus;

/**
 * A channel over BLE that can address one characteristic of the peer.
 */
public interface IChannelExBle {
    int sendBytes(MLCharacteristic characteristic, byte[] data);
}
