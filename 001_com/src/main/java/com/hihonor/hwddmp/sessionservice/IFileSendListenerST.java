package com.hihonor.hwddmp.sessionservice;

/**
 * Progress, end and errors of files sent over an ST session.
 */
public interface IFileSendListenerST {
    void onFileTransError(SessionST session, int errorCode);

    void onSendFileFinished(SessionST session, int errorCode, String localPath);

    void onSendFileProgress(SessionST session, long sent, long total);
}
