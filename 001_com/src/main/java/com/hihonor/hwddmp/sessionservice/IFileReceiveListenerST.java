package com.hihonor.hwddmp.sessionservice;

/**
 * Told when the files a peer sent over an ST session have arrived.
 */
public interface IFileReceiveListenerST {
    void onReceiveFileFinished(SessionST session, String[] fileList);
}
