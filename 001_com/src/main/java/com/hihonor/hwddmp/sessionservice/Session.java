/*
 * Declares what an app does with an open session to a peer: sending plain, encrypted, audio,
 * video, command, file and BLE characteristic data, receiving into a buffer, and asking about the
 * peer, the route and the channel.
 */
package com.hihonor.hwddmp.sessionservice;

import com.hihonor.hwddmp.servicebus.MLCharacteristic;

import java.util.List;

/**
 * A session to a peer, as apps see it: send and receive over the channel the data bus opened.
 */
public interface Session {
    /**
     * Cache an app may attach to a session.
     */
    interface IDataCache {
    }

    byte[] decrypt(byte[] data, int offset, int len);

    byte[] encrypt(byte[] data, int offset, int len);

    int getBusVersion();

    /**
     * SessionService.closeSession passes this id to SessionManager.closeSession, which finds the
     * session by it, closes it, and returns -1 when no session has that id.
     */
    long getChannelId();

    IDataCache getDataCache();

    int getEncryptOverhead();

    int getFlags();

    String getGroupId();

    String getMyIp();

    String getPeerCert();

    String getPeerDeviceId();

    String getPeerIp();

    int getPeerPid();

    int getPeerUid();

    String getQoEInfo();

    int getRouteType();

    boolean isAlive();

    boolean isReusedConnection();

    boolean isServerSide();

    int recv(byte[] data, int offset, int length);

    int send(byte[] data, int offset, int length);

    int sendAudio(byte[] data);

    int sendBytes(byte[] data);

    int sendBytes(MLCharacteristic characteristic, byte[] data);

    int sendBytesEncrypt(byte[] data, boolean needEncrypt);

    int sendCommand(byte[] data);

    int sendFile(List<String> paths, List<String> baseDirs);

    int sendMessage(byte[] data);

    int sendMessage(byte[] data, boolean needEncrypt);

    int sendMessage(MLCharacteristic characteristic, byte[] data);

    int sendVideo(byte[] data);

    void setDataCache(IDataCache dataCache);

    boolean setFileReceiveListener(IFileReceiveListener listener, String dstPath);

    boolean setFileSendListener(IFileSendListener listener);

    int setSession(SessionOption option);

    /**
     * SessionManager.onGroundSwitch calls the method of this name on each session of an app, with
     * true when the app comes to the foreground and false when it goes to the background.
     */
    int setWifiLowLatencyMode(boolean turnOn);
}
