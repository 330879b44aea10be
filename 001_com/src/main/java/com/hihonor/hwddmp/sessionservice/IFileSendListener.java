package com.hihonor.hwddmp.sessionservice;

/**
 * Told when one file sent over a session has finished.
 */
public interface IFileSendListener {
    void onSendFileFinished(Session session, int errorCode, String localPath);
}
