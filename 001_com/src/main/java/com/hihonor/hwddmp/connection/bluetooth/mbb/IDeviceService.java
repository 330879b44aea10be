package com.hihonor.hwddmp.connection.bluetooth.mbb;

import android.bluetooth.BluetoothDevice;

import com.hihonor.hwddmp.connection.ConnectionInfo;

/**
 * A Bluetooth device link of the MBB and MagicLink protocols: connect, pair, send raw frames, and
 * the link parameters and encryption state agreed in the handshake.
 */
public interface IDeviceService {
    int connect();

    void disconnect();

    int send(byte[] data);

    boolean pair();

    boolean unpair();

    BluetoothDevice getDevice();

    int getProtoVersion();

    ConnectionInfo getConnectionInfo();

    void setConnectionInfo(ConnectionInfo info);

    void setEncryptCounter(long counter);

    void setEncryptEnable(boolean isEnable);

    void setHandshakeOkState(boolean isOk);

    void updateLinkParam(int protoVersion, int mtu, int interval, int frameSize);

    void updateSendInterval(int interval);

    /**
     * Only the MBB links track the handshake; the others never report it done.
     */
    default boolean getHandshakeOkState() {
        return false;
    }

    default void setLinkParamReceived(boolean isReceived) {
    }

    default boolean isReceivedLinkParam() {
        return false;
    }
}
