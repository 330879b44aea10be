package com.hihonor.hwddmp.authmanager;

/**
 * What the trust engine needs from the Wi-Fi auth manager: the connection of a peer, reporting the
 * auth and join outcome of a connection, and marking a device untrusted.
 */
public interface IAuthManager {
    IAuthConnection getAuthConnection(String ipAddr, int channelId);

    void setAuthState(IAuthConnection authConn, long seq, int authState, byte[] authData);

    void setJoinState(IAuthConnection authConn, long seq, int fiStatus, byte[] deviceKey);

    void setDeviceUntrusted(String deviceId);
}
