package com.hihonor.hwddmp.deviceinfo;

import android.content.Context;

import com.hihonor.hwddmp.utils.LogUtil;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * The local node's network id: a random id that peers know this device by, and the 16-byte
 * broadcast key that goes with it. The id is renewed once the device has been told to go
 * offline (informOffline), but not while an auth session holds it (the hold counter), so a
 * running authentication keeps the id it started with.
 */
public final class NetworkId {
    private static final String TAG = "NetworkId";

    private static final int NETWORK_ID_BYTES = 32;

    private static final int BROADCAST_KEY_BYTES = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String networkId;

    private static boolean isRenewPending;

    private static int holdCounter;

    private NetworkId() {
    }

    /**
     * Returns the current id; a new one when there is none yet, or when a renewal is pending and no
     * auth session holds the id.
     */
    public static synchronized String getNetworkId(Context context) {
        if (networkId == null || (isRenewPending && holdCounter == 0)) {
            byte[] bytes = new byte[NETWORK_ID_BYTES];
            RANDOM.nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                builder.append(String.format(Locale.ENGLISH, "%02X", value));
            }
            networkId = builder.toString();
            isRenewPending = false;
            LogUtil.i(TAG, "new network id " + DeviceInfoUtils.toFrontHalfStrForPrint(networkId));
        }
        return networkId;
    }

    public static byte[] getRandomKey() {
        byte[] key = new byte[BROADCAST_KEY_BYTES];
        RANDOM.nextBytes(key);
        return key;
    }

    public static synchronized void increaseHoldCounter() {
        holdCounter++;
    }

    public static synchronized void decreaseHoldCounter() {
        if (holdCounter > 0) {
            holdCounter--;
        }
    }

    /**
     * The device went offline for its peers: the next getNetworkId gives a new id.
     */
    public static synchronized void informOffline() {
        isRenewPending = true;
    }
}
