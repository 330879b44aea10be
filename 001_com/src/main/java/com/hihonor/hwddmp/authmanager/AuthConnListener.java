package com.hihonor.hwddmp.authmanager;

/**
 * Outcome of opening an authenticated connection to a peer.
 */
public interface AuthConnListener {
    void onAuthConnOpened(IAuthConnection authConn);

    void onOpenFailed();
}
