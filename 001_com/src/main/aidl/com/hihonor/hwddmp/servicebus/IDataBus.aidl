package com.hihonor.hwddmp.servicebus;

import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.servicebus.FileChannel;
import com.hihonor.hwddmp.servicebus.IAuthChannelListener;
import com.hihonor.hwddmp.servicebus.IAuthListener;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.IDataBusListener;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.servicebus.TcpSession;

/** Binder interface of DataBusService (action com.hihonor.hwddmp.servicebus.DataBusService). */
interface IDataBus {
    int createDataBus(String busName, IDataBusListener listener);
    int removeDataBus(String busName, IDataBusListener listener);
    TcpSession openSession(String busName, String peerDeviceId, String groupId);
    TcpSession openSessionEx(IDataBusListener listener, String pkgName, String busName, String peerDeviceId,
        String groupId, int sessionKey);
    int closeSessionEx(IDataBusListener listener, String busName, String peerDeviceId, int sessionKey);

    int addChannelListener(String pkgName, String busName, IChannelListener listener);
    int removeChannelListener(String pkgName, String busName);
    long openChannel(String pkgName, String busName, String peerDeviceId, String groupId, int sessionKey);
    long openChannelEx(String pkgName, String busName, String peerDeviceId, String groupId, in SessionAttribute attr);
    long openChannelExMLink(String pkgName, String busName, String peerDeviceId, String groupId,
        in List<MLCharacteristic> mLinkParams, in SessionAttribute attr);
    long openChannelST(String pkgName, String busName, String peerDeviceId, String groupId, int channelKey);
    long openChannelExST(String pkgName, String busName, String peerDeviceId, String groupId, in SessionAttribute attr);
    long openDirectChannel(String pkgName, String busName, String peerDeviceId, String groupId);
    int closeChannel(String pkgName, String peerDevId, int channelKey);
    int closeFileChannel(in FileChannel channel);
    int closeNstackxChannel(long channelId);
    int closeProxyChannel(long channelId);
    int closeSheerChannel(long channelId);
    int closeMatterChannel(String localToken);
    int closeThirdDevChannel(String remoteDeviceMac);
    int closeVChannel(String localMac);

    int sendMessage(long channelId, in byte[] data, int timeOut);
    int sendMessageEncrypt(long channelId, in byte[] data, int timeOut, boolean needEncrypt);
    int sendMessageExMLink(long channelId, in MLCharacteristic mLinkParams, in byte[] data, int timeOut);
    int sendNstackxMessage(long channelId, in StubMessage message);
    int sendProxyMessage(long channelId, in StubMessage message);
    int sendProxyMessageEx(long channelId, in StubMessage message, int timeOut);
    int sendMatterMessage(String localToken, in byte[] data, long channelId);
    int sendThirdDevMessage(long channelId, in byte[] data, String remoteDeviceMac);
    int sendVMessage(String mac, in byte[] data, long id);
    int sendDFileRate(int rate, int bytesLen);
    String getNstackxQoEInfo(long channelId);

    int addAuthChannelListener(String busName, IAuthChannelListener listener);
    int addAuthChannelListenerWithBusName(String busName, String registeredBusName, IAuthChannelListener listener);
    int removeAuthChannelListener(String busName);
    long openAuthChannel(String busName, String peerDeviceId, String groupId);
    long openAuthChannelEx(String busName, in ConnectAddr connectAddr, String deviceId, String groupId);
    int closeAuthChannel(String pkgName, long channelId);
    int sendAuthMsg(String pkgName, long channelId, in byte[] data);
    int sendAuthData(String deviceId, int msgType, in byte[] data);
    int setAuthResult(String pkgName, long channelId, in byte[] data);
    String getMyAuthInfo(String pkgName);
    int registerAuthListener(IAuthListener listener);
    int unregisterAuthListener(IAuthListener listener);

    List<String> getOnlineDevices(String pkgName);
    int flushDevice(String deviceId, boolean isOnline);
    int grantPermission(int uid, int pid, String pkgName);
    String getIpByDeviceId(String remoteSecurityDeviceId);
    String getLocalIp();
    int unbindRemoteService(String pkgName);
}
