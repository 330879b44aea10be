package com.hihonor.deviceauthengine;

/**
 * Whether a request has ended, by finishing or by being cancelled.
 */
public interface StatusBase {
    boolean isCancelled();

    boolean isFinished();
}
