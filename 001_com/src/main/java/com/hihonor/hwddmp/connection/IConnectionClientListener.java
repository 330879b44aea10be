package com.hihonor.hwddmp.connection;

/**
 * The opener's callback: the connection it asked for is up, or could not be opened.
 */
public interface IConnectionClientListener {
    void onConnectionEnabled(IConnection connection);

    void onOpenFailed(ConnectionInfo info, int errorCode);
}
