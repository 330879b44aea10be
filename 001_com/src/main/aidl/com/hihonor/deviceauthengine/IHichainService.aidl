package com.hihonor.deviceauthengine;

import com.hihonor.deviceauthengine.ICallbackMethods;
import com.hihonor.deviceauthengine.SessionInfo;
import com.hihonor.deviceauthengine.UserInfo;

interface IHichainService {
    int authKeyAgree(String packageName, in SessionInfo sessionInfo, ICallbackMethods callback, String pin,
            int keyInfoSize);

    int authenticate(String packageName, in SessionInfo sessionInfo, ICallbackMethods callback, int keyInfoSize);

    int authenticateDirectional(String packageName, in SessionInfo sessionInfo, ICallbackMethods callback,
            int keyInfoSize);

    int bind(String packageName, in SessionInfo sessionInfo, ICallbackMethods callback, String pin,
            int keyInfoSize);

    int cancel(String packageName, String sessionId, IBinder binder);

    int deleteLocalAuthInfo(String packageName, in UserInfo inputPeerParam);

    boolean isRegistered(String packageName, in UserInfo inputPeerParam);

    boolean isTrustPeer(String packageName, in UserInfo inputPeerParam);

    List<String> listRegisteredApps(String packageName);

    List<String> listTrustPeers(String packageName, String authId);

    void processReceivedData(String packageName, in SessionInfo sessionInfo, ICallbackMethods callback,
            in byte[] data);

    int register(String packageName, in UserInfo inputPeerParam);

    int unBind(String packageName, in SessionInfo sessionInfo, ICallbackMethods callback);

    int unregister(String packageName, in UserInfo inputPeerParam);
}
