/*
 * Declares what a session can do on an opened channel: enable, disable, close and check that it is
 * alive; send and receive bytes, files and encrypted data; and read facts about both ends, such as
 * bus names, device id, uid, pid and route type. Each implementation decides which calls it
 * supports. The default methods for audio, video, commands and encrypted sends return -1, so an
 * implementation overrides only the kinds of traffic it carries.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;

import com.hihonor.hwddmp.sessionservice.IFileReceiveListener;
import com.hihonor.hwddmp.sessionservice.IFileSendListener;
import com.hihonor.hwddmp.sessionservice.SessionImpl;

import java.util.List;

/**
 * The app side of a channel the data bus opened: a session sends and receives through it.
 * Channels that carry no audio, video, commands or encrypted bytes keep the defaults, which
 * refuse with -1.
 */
public interface IChannel {
    /**
     * notifyPeer chooses whether the other end is told; in StubChannel, false only changes local
     * state.
     */
    int close(boolean notifyPeer);

    byte[] decrypt(byte[] data, int offset, int len, int sideId);

    byte[] encrypt(byte[] data, int offset, int len, int sideId);

    int disable();

    int enable();

    int getBusVersion();

    long getChannelId();

    int getChannelType();

    int getEncryptOverhead();

    IFileReceiveListener getFileReceiveListener();

    IFileSendListener getFileSendListener();

    String getGroupId();

    String getMyBusName();

    String getMyIp();

    String getPeerBusName();

    String getPeerCert();

    String getPeerDeviceId();

    String getPeerIp();

    int getPeerPid();

    String getPeerPkgName();

    int getPeerUid();

    String getRootDir();

    int getRouteType();

    boolean isAlive();

    /**
     * Defaults to false; StubChannel overrides it with the flag carried in its parcel.
     */
    default boolean isForST() {
        return false;
    }

    boolean isServerSide();

    int onDataAvailable(SessionImpl session);

    /**
     * StubChannel hands received bytes to the session through this form, while its one-argument
     * form returns -1.
     */
    int onDataAvailable(SessionImpl session, byte[] data);

    int recv(byte[] buffer, int maxLen, int timeout);

    int send(byte[] buffer, int offset, int len, int timeout);

    default int sendAudio(byte[] data) {
        return -1;
    }

    int sendBytes(byte[] data);

    int sendBytes(byte[] data, int offset, int len);

    default int sendBytesEncrypt(byte[] data, boolean needEncrypt) {
        return -1;
    }

    default int sendCommand(byte[] data) {
        return -1;
    }

    int sendFile(List<String> paths, List<String> destPaths);

    int sendMessage(byte[] data, boolean needEncrypt);

    default int sendVideo(byte[] data) {
        return -1;
    }

    void setContext(Context context);

    boolean setFileReceiveListener(IFileReceiveListener listener, String dstPath);

    boolean setFileSendListener(IFileSendListener listener);

    int setWifiLowLatencyMode(boolean turnOn);
}
