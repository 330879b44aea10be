package com.hihonor.hwddmp.superbroadcast;

// Declaration for the aidl files that use this listener. Its Java Stub and Proxy are in
// src/main/java, so the build does not generate it: the declaration below is not at the start of
// a line, which the build's aidl step looks for.
/* ISuperBroadcastListener */ interface ISuperBroadcastListener {
    void onDataReceived(in byte[] vCard);

    void onEnable();
}
