package com.hihonor.hwddmp.sessionservice;

/**
 * A session opened with session names (the ST form of the session API).
 */
public interface SessionST {
    long getChannelId();

    String getMySessionName();

    String getPeerDeviceId();

    String getPeerSessionName();
}
