package com.hihonor.hwddmp.connection;

/**
 * Told when a connection comes up or goes down and when data arrives on it.
 */
public interface IConnectionListener {
    void onConnectionEnabled(IConnection connection);

    void onConnectionDisabled(IConnection connection);

    void onDataReceived(IConnection connection, int module, long seq, byte[] data);
}
