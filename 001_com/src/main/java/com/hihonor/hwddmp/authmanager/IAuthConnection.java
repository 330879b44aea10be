/*
 * Defines the contract for an authenticated link to a peer device, with shared constants for
 * module ids, cipher types, packet flags and authentication states. Payloads are bytes or JSON,
 * and each is tagged with a module id, flags and a sequence number. The send methods return a
 * reply, while the post methods return only whether the write succeeded. Implementations also
 * encrypt and decrypt with the negotiated key and record peer identity, root key indexes and error
 * codes.
 */
package com.hihonor.hwddmp.authmanager;

import org.json.JSONObject;

public interface IAuthConnection {
    int MODULE_NONE = 0;

    /**
     * SessionConn sends modules 1 through 4 (TRUST_ENGINE to HICHAIN_SYNC) as plaintext. It
     * encrypts every other module id, including 0 and anything above 4, through its
     * IAuthConnection.
     */
    int MODULE_TRUST_ENGINE = 1; // trust engine

    int MODULE_HICHAIN = 2;

    int MODULE_AUTH_SDK = 3; // 认证sdk

    int MODULE_HICHAIN_SYNC = 4; // hichain sync

    int MODULE_CONNECTION = 5; // 连接

    int MODULE_SESSION = 6;

    int MODULE_SMART_COMM = 7;

    int MODULE_AUTH_CHANNEL = 8; // 认证APP Channel

    int MODULE_AUTH_MSG = 9;

    int MODULE_PAKE_AUTH_PIN = 10; // 口令认证

    int MODULE_PAKE_AUTH_CODE = 11;

    int MODULE_P2P_LINK = 15; //建连

    int MODULE_P2P_LISTEN = 16; //监听

    int MODULE_UDP_INFO = 17;

    int MODULE_NSTACKX_INFO = 18;

    int CIPHER_UNKNOWN = 0;

    int CIPHER_WIFI = 1;

    int CIPHER_BR = 2;

    int CIPHER_BLE = 3;

    int CIPHER_APP_WIFI = 0x0B;

    int CIPHER_APP_BLE = 0x0D;

    int FLAG_REPLY = 1;

    int FLAG_BR = 2;

    /**
     * SessionConn keeps AUTH_PASS only when a session key comes with it. It records any other
     * state it is given as AUTH_FAIL.
     */
    int AUTH_UNKNOWN = 0; // 默认状态

    int AUTH_INIT = 1;

    int AUTH_FAIL_NEED_SYNC = 2;

    int AUTH_FAIL = 3;

    int AUTH_PASS = 100; // 认证通过

    int JOIN_SUCC = 200;

    int JOIN_FAIL = -200;

    int DEVICE_ID_TYPE_VERSION_V1 = 1;

    int DEVICE_ID_TYPE_VERSION_V2 = 2;

    byte getAuthType();

    int getCipherType();

    String getDeviceId();

    String getP2pMacAddr();

    long getSeq();

    boolean isServerSide();

    byte[] sendBytes(int module, int flags, long seq, byte[] data, int timeout);

    JSONObject sendMessage(int module, int flags, long seq, JSONObject msg, int timeout);

    boolean postBytes(int module, int flags, long seq, byte[] data);

    boolean postMessage(int module, int flags, long seq, JSONObject msg);

    void setAuthFinished();

    void setAuthType(byte authType);

    void setAuthState(long seq, int state, byte[] sessionKey);

    void setDeviceId(String deviceId);

    int getTransProto();

    void setTransProto(int transProto);

    int getRootKeyIndex();

    void setRootKeyIndex(int rootKeyIndex);

    String getCloudDeviceId();

    void setCloudDeviceId(String cloudDeviceId);

    String getDeviceUdid();

    void setDeviceUdid(String deviceUdid);

    int getMaxBufferSize();

    void setMaxBufferSize(int maxBufferSize);

    void setErrCode(int errCode);

    int getErrCode();

    ISessionKey getSessionKey(long seq);

    ISessionKey getSessionKey(int index, long seq);

    int getPeerExistRootKeyIndex();

    void setPeerExistRootKeyIndex(int peerExistRootKeyIndex);

    default void setAuthResultType(int authPass) {
    }

    default void setTcpPort(int tcpPort) {
    }

    /**
     * Unless an implementation overrides both defaults, setTcpPort discards its argument and this
     * returns -1.
     */
    default int getTcpPort() {
        return -1;
    }

    byte[] decrypt(byte[] data, int offset, int len);

    byte[] encrypt(byte[] data, int offset, int len);

    int getEncryptOverhead();

    int getDeviceIdTypeVersion();

    void setDeviceIdTypeVersion(int deviceIdTypeVersion);
}
