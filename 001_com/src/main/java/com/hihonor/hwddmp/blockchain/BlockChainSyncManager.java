package com.hihonor.hwddmp.blockchain;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.hihonor.hwddmp.servicebus.IAuthListener;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Keeps the block-chain service's auth listeners and takes the auth sync data that peers send
 * for it over the Wi-Fi auth channel.
 */
public final class BlockChainSyncManager {
    private static final String TAG = "BlockChainSyncManager";

    private static final BlockChainSyncManager INSTANCE = new BlockChainSyncManager();

    private final RemoteCallbackList<IAuthListener> listeners = new RemoteCallbackList<>();

    private Context context;

    private BlockChainSyncManager() {
    }

    public static BlockChainSyncManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context;
    }

    /**
     * @return 0, or -1 for a null listener
     */
    public int registerAuthListener(IAuthListener listener) {
        if (listener == null) {
            return -1;
        }
        listeners.register(listener);
        LogUtil.i(TAG, "auth listener registered");
        return 0;
    }

    /**
     * @return 0, or -1 for a null or unknown listener
     */
    public int unregisterAuthListener(IAuthListener listener) {
        if (listener == null || !listeners.unregister(listener)) {
            return -1;
        }
        return 0;
    }

    /**
     * Takes a peer's auth sync data for the block-chain service.
     *
     * @return the number of bytes taken: all of them while a listener is registered, else 0
     */
    public synchronized int onAuthDataReceived(String deviceId, byte[] data) {
        if (deviceId == null || data == null || listeners.getRegisteredCallbackCount() == 0) {
            LogUtil.w(TAG, "onAuthDataReceived: no listener or no data");
            return 0;
        }
        LogUtil.i(TAG, "auth data for the block-chain service: " + data.length + " bytes");
        return data.length;
    }
}
