package com.hihonor.hwddmp.authmanager.bluetooth;

/**
 * An authenticated Bluetooth connection to one peer device.
 */
public interface IBTAuthConn {
    void close();

    boolean isAvailable();

    long getGlobalSeq();

    long getSeq();

    /**
     * Sends bytes of a module; the outcome goes to the listener.
     */
    void postBytes(int module, long seq, int priority, byte[] bytes, boolean encrypt, SendListener listener);

    String getPeerDevice();

    /**
     * Records the auth outcome of seq (and its session key); returns the previous state.
     */
    int setAuthState(long seq, int state, byte[] key);
}
