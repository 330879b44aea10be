/*
 * Holds the one KeyDataController of the process, which key operations such as AssetEd25519 read
 * on every call. Until setKeyStoreDataHelper runs, getKeyStoreDataHelper returns null, and those
 * callers treat that as a failure.
 */
package com.hihonor.securityengine.keymanager.service;

import com.hihonor.securityengine.keymanager.database.KeyDataController;

/**
 * Process-wide holder of the key store's data controller, shared by every key store client.
 */
public class KeyStoreClientManager {
    private static final KeyStoreClientManager INSTANCE = new KeyStoreClientManager();

    /**
     * Volatile, so a controller set on one thread is seen by the key operations running on others.
     */
    private volatile KeyDataController mKeyStoreDataHelper;

    private KeyStoreClientManager() {}

    public static KeyStoreClientManager getInstance() {
        return INSTANCE;
    }

    public KeyDataController getKeyStoreDataHelper() {
        return mKeyStoreDataHelper;
    }

    public void setKeyStoreDataHelper(KeyDataController keyStoreDataHelper) {
        mKeyStoreDataHelper = keyStoreDataHelper;
    }
}
