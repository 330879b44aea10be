package com.hihonor.hwddmp.servicebus;

interface IAuthChannelListener {
    void onChannelOpened(long channelId, String requestId, String peerDeviceId, boolean isServerSide);

    void onChannelClosed(long channelId, String requestId);

    void onMsgReceived(long channelId, in byte[] data);
}
