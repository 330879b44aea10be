package com.hihonor.deviceauthengine;

import com.hihonor.deviceauthengine.interfaces.KeyManager;

/**
 * Hands out the one key manager of the process.
 */
public final class KeyManagerFactory {
    private static final KeyManager INSTANCE = new LocalKeyManager();

    private KeyManagerFactory() {
    }

    public static KeyManager getKeyManagerSingleInstance() {
        return INSTANCE;
    }
}
