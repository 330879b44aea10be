package com.hihonor.hwddmp.servicebus;

import com.hihonor.hwddmp.servicebus.DirectChannel;
import com.hihonor.hwddmp.servicebus.FileChannel;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.NstackxStubChannel;
import com.hihonor.hwddmp.servicebus.SheerChannel;
import com.hihonor.hwddmp.servicebus.StubChannel;

interface IChannelListener {
    int onChannelEvent(String event, String info);

    int onDirectChannelOpened(long channelId, in DirectChannel channel);

    int onDirectChannelClosed(long channelId);

    int onFileChannelOpened(long channelId, in FileChannel channel);

    int onFileChannelClosed(long channelId);

    int onNstackxChannelOpened(long channelId, in NstackxStubChannel channel);

    int onNstackxChannelClosed(long channelId);

    int onNstackxChannelMsgRecvResult(long channelId, int errCode, in byte[] data);

    int onNstackxChannelMsgSendResult(long channelId, long transId, int errCode);

    int onProxyChannelOpened(long channelId, in StubChannel channel);

    int onProxyChannelClosed(long channelId);

    int onMessageReceived(long channelId, in byte[] data);

    void onSendMsgStatusResultCallback(long channelId, long msgId, int result);

    int onSheerChannelOpened(long channelId, in SheerChannel channel);

    int onSheerChannelClosed(long channelId);

    void onSheerDataReceived(long channelId, in byte[] data);

    void onSheerDataReceivedExMLink(long channelId, in MLCharacteristic characteristic, in byte[] data);

    void onGroupOffline(String groupDevId);

    void onLinkShutdown(String busName, int netId);
}
