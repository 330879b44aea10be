package com.hihonor.hwddmp.cloudlink;

/** Events of the cloud MQTT link for one client module. */
interface CloudLinkCallback {
    void connectComplete(boolean reconnect);

    void connectionLost(String reason, int reasonCode);

    void messageArrived(String topic, in byte[] payload);

    void onServiceConnected();

    void onServiceDisconnected();
}
