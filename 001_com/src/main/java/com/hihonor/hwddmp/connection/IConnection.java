package com.hihonor.hwddmp.connection;

import java.util.Map;

/**
 * One link to a peer (BR, BLE, TCP, CoAP, MQTT, ...): its identity and the way to send bytes on it.
 */
public interface IConnection {
    boolean getAuth();

    int getFd();

    long getGlobalSeqNum();

    String getPeerDeviceID();

    String getPeerIP();

    String getPeerMac();

    String getPeerSsid();

    long getSeqNum();

    int getType();

    boolean isAvailable();

    boolean isServer();

    void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener listener);

    void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener listener, Map<String, Object> extra);

    default int getPeerPort() {
        return 0;
    }

    default void setPeerPort(int port) {
    }

    default int getTransProto() {
        return 0;
    }

    default void setTransProto(int transProto) {
    }
}
