/*
 * Stand-in for the vendor soft-network framework's ConnectionCallback. onConnectionInit's reason is
 * JSON {"state": 0 connected, -1 failed, -2 disconnected; "side": 1 server, 0 client}.
 */
package com.hihonor.android.softnet.connect;

public interface ConnectionCallback {
    void onConnectionInit(String deviceId, String moduleName, String reason);

    void onConnectionStateUpdate(String deviceId, String moduleName, int state, String reason);
}
