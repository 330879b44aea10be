package com.hihonor.hwddmp.service;

import android.net.Network;
import com.hihonor.hwddmp.deviceinfo.ConnectResult;
import com.hihonor.hwddmp.discover.ConnectInfo;

/**
 * Outcome of a connect request, by request id.
 */
interface IConnectCallback {
    void onConnected(int requestId, in ConnectInfo connectInfo);

    void onConnectFailed(int requestId, String reason);

    void onConnectResults(int requestId, in List<ConnectResult> results);

    void onDisconnected(int requestId, String reason);

    void onNetworkBinded(in Network network);
}
