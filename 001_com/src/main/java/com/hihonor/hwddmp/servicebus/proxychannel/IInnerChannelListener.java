package com.hihonor.hwddmp.servicebus.proxychannel;

/**
 * A listener inside this app for proxy channels of one bus name.
 */
public interface IInnerChannelListener {
    void onChannelOpened(long channelId, String deviceId, boolean isServer);

    void onChannelClosed(long channelId, String deviceId);

    void onMessageReceived(long channelId, String deviceId, byte[] data);
}
