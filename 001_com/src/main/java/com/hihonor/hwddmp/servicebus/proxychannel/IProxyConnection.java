package com.hihonor.hwddmp.servicebus.proxychannel;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.ISendListener;

/**
 * A link that proxy messages travel on, to a peer or back to this device (loopback).
 */
public interface IProxyConnection {
    void clearCache(long channelId);

    DeviceAddress getAddress();

    IConnection getConnection();

    boolean isLoopback();

    int sendMsg(ProxyMessage msg, int encrypt, ISendListener listener);

    void setAddress(DeviceAddress address);
}
