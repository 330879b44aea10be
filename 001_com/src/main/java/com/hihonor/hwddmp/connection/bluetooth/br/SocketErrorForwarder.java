/*
 * Keeps a connection, an exception and an error type and, when socketErrorChange is called, passes
 * them with the given reason to BrMbbConnection.notifyConnectFail.
 */
package com.hihonor.hwddmp.connection.bluetooth.br;

/**
 * Error callback class.
 */
public final class SocketErrorForwarder implements BrMbbConnection.SocketErrorCallback {
    public final BrMbbConnection connection;
    public final int errorType;
    public final Exception error;

    public SocketErrorForwarder(BrMbbConnection connection, final Exception error, final int errorType) {
        this.connection = connection;
        this.errorType = errorType;
        this.error = error;
    }

    @Override
    public void socketErrorChange(int reason) {
        BrMbbConnection.notifyConnectFail(this.connection, errorType, error, reason);
    }
}
