package com.hihonor.hwddmp.connection.bluetooth.auth;

import android.content.Context;

/**
 * Authenticates an MBB peer: starts with authDevice, then takes the peer's auth frames in
 * handleMessage. createAuthService picks the kind by the auth type the link parameters named.
 */
public abstract class MbbAuthService {
    /** Token auth from the random numbers of the link parameters. */
    public static final int AUTH_TYPE_TOKEN = 1;

    /** HiChain auth: pairing by a key agreement, then the trusted-device engine. */
    public static final int AUTH_TYPE_HI_CHAIN = 2;

    public abstract void authDevice(String deviceId, MbbAuthCallback callback);

    public abstract void handleMessage(String deviceId, byte[] message);

    /**
     * @throws IllegalArgumentException for an auth type with no service
     */
    public static MbbAuthService createAuthService(Context context, MbbAuthInfo authInfo) {
        switch (authInfo.getAuthType()) {
            case AUTH_TYPE_TOKEN:
                return new MbbTokenAuthManager(context, authInfo.getRandomA(), authInfo.getAuthVersion());
            case AUTH_TYPE_HI_CHAIN:
                return new MbbHiChainAuthManager(context, authInfo.getSessionId(), authInfo.getPeerAuthId());
            default:
                throw new IllegalArgumentException("unsupported auth type " + authInfo.getAuthType());
        }
    }
}
