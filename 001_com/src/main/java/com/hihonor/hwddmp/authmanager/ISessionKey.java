package com.hihonor.hwddmp.authmanager;

/**
 * A session key agreed with a peer: its index and its bytes.
 */
public interface ISessionKey {
    int getIndex();

    byte[] getKey();
}
