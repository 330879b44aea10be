package com.hihonor.deviceauthengine.interfaces;

import org.json.JSONObject;

/**
 * What a task of a request reports to the request: a message to send to the peer, a key update,
 * the session key, and its end (finished with a result, or halted).
 */
public interface TaskFeedback {
    boolean onDataSent(int msgType, JSONObject data);

    void onRequestKeyUpdate();

    void onSessionKeyReturned(byte[] returnData);

    void onTaskFinished(int result, byte[] returnData);

    void onTaskHalted(int result);
}
