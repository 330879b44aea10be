package com.hihonor.hwddmp.sessionservice;

/**
 * Told when the files a peer sent over a session have arrived.
 */
public interface IFileReceiveListener {
    void onReceiveFileFinished(Session session, String[] fileList);
}
