package com.hihonor.hwddmp.servicebus.vchannel;

/**
 * Result of opening a session to a V device. sessionInfo is JSON with myBusName, deviceId,
 * peerBusName and groupId.
 */
public interface VChannelListener {
    void OnSessionSuccess(String sessionInfo, long channelId);

    void OnSessionFailed(String sessionInfo, long channelId);
}
