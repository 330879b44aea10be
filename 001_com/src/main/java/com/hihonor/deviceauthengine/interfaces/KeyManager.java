package com.hihonor.deviceauthengine.interfaces;

import android.content.Context;

import com.hihonor.deviceauthengine.structs.CallerInfo;
import com.hihonor.deviceauthengine.structs.KeyStructs;

import java.util.List;

/**
 * The device auth engine's key store: the caller's own long-term Ed25519 key pairs (type 0) and
 * the trusted peers' public keys (type 1), kept per caller package and service type.
 */
public interface KeyManager {
    int KEY_TYPE_SELF = 0;

    int KEY_TYPE_PEER = 1;

    void init(Context context);

    KeyStructs.OpResult register(CallerInfo caller, byte[] authId);

    boolean isKeyExist(CallerInfo caller, byte[] authId, int keyType);

    byte[] getPublicKey(CallerInfo caller, byte[] authId, int keyType);

    List<String> getKeyAndAttribute(CallerInfo caller, int maxCount, int keyType);

    byte[] sign(CallerInfo caller, byte[] selfId, byte[] data);

    KeyStructs.OpResult addAuthInfo(CallerInfo caller, byte[] selfId, byte[] peerId, byte[] peerPublicKey);

    KeyStructs.OpResult deleteAuthInfo(CallerInfo caller, byte[] peerId);

    KeyStructs.OpResult deleteAuthInfo(String packageName);

    KeyStructs.OpResult deleteAllAuthInfo(CallerInfo caller);

    List<String> listRegisteredApps(int keyType, String packageName);

    List<String> listTrustPeers(String packageName, int keyType, String authId);

    int computePsk(CallerInfo caller, byte[] selfId, byte[] peerId);
}
