/*
 * Runs device authentication with a peer over MBB messages by driving HnDeviceAuthManager.
 * authDevice blocks until the auth service connects, registers the local user if needed, and sends
 * an auth type request whose pair type depends on whether the peer is already trusted.
 * handleMessage then dispatches the peer's replies. On a first pair, an X25519 public key is
 * exchanged and the first bytes of the shared key become the PIN for bindPeer. On a reconnect,
 * authenticatePeer is called directly. Engine payloads travel back and forth through
 * processReceivedData and onDataTransmit. authDevice must run first, because it sets the device id
 * and callback that every later step and engine callback uses.
 */
package com.hihonor.hwddmp.connection.bluetooth.auth;

import android.content.Context;

import com.hihonor.deviceauthengine.ConfirmParams;
import com.hihonor.deviceauthengine.HnDeviceAuthManager;
import com.hihonor.deviceauthengine.UserInfo;
import com.hihonor.deviceauthengine.callback.DevAuthConnectionCallback;
import com.hihonor.deviceauthengine.callback.HnDevAuthCallback;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.model.OperationParameter;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbAuthTypeResponse;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbCommand;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbHandShakeCmd;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbHiChainResponse;
import com.hihonor.hwddmp.connection.util.SecretKeyUtils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MbbHiChainAuthManager extends MbbAuthService {
    private static final String TAG = "MbbHiChainAuthManager";

    /**
     * Used for the local and peer UserInfo and for the OperationParameter, so registration, trust
     * checks and operations all share one scope.
     */
    private static final String SERVICE_TYPE = "WEAR_MBB";

    private static final int AUTH_TYPE_HI_CHAIN = 1;

    /**
     * Passed as the key length argument to bindPeer, authenticatePeer and ConfirmParams.
     */
    private static final int KEY_LENGTH = 32;

    /**
     * The number of leading shared-key bytes used as the PIN, which is also the minimum accepted
     * shared-key length. Six bytes give a 12-character hex PIN.
     */
    private static final int PIN_LENGTH = 6;

    /**
     * Pair type values are written into the auth type request and read back from the peer's
     * response.
     */
    private static final int PAIR_TYPE_FIRST_PAIR = 1;

    private static final int PAIR_TYPE_RECONNECT = 2;

    /**
     * Data type tags inside HiChain transport messages: the DH tag carries a raw X25519 public
     * key, and the HiChain tag carries an engine payload.
     */
    private static final int DATA_DH_PROTOCOL = 1;

    private static final int DATA_HI_CHAIN = 2;

    private static final int SERVICE_CONNECT_TIMEOUT_MS = 3000;

    private final HnDeviceAuthManager mHnDeviceAuthManager;

    /**
     * Built once per instance with the session id and the engine callback. The peer auth id is set
     * on it only in the reconnect path.
     */
    private final OperationParameter mOperationParam;

    private final byte[] mPeerAuthId;

    private final byte[] mLocalAuthId;

    private final String mSessionId;

    /**
     * A new latch is created for every connection attempt; the connection callback counts it down.
     */
    private CountDownLatch mCountDownLatch;

    /**
     * Written by the connection callback and read after await. countDown and await give the
     * happens-before ordering that makes the written value visible.
     */
    private boolean mIsServiceConnected;

    private String mDeviceId;

    private MbbAuthCallback mAuthCallback;

    /**
     * Set only when the peer answers with a first-pair response, and required later by the DH step
     * in handleHiChainData.
     */
    private SecretKeyUtils.KeyPairInfo mSecretInfo;

    public MbbHiChainAuthManager(Context context, String sessionId, String peerAuthId) {
        mHnDeviceAuthManager = HnDeviceAuthManager.getInstance(context);
        mSessionId = sessionId;
        mPeerAuthId = HexUtils.hexToBytes(peerAuthId);
        mLocalAuthId = HexUtils.hexToBytes(CommonUtils.getLocalDeviceId());
        // The engine callback is bound here, but it reads mDeviceId and mAuthCallback when it
        // fires, so it reports to whichever values authDevice set last.
        mOperationParam = new OperationParameter(sessionId, SERVICE_TYPE,
            createHnDevAuthCallback());
    }

    /**
     * 开始认证：连接 HiChain 服务并向对端发送认证类型请求
     */
    @Override
    public void authDevice(String deviceId, MbbAuthCallback callback) {
        mDeviceId = deviceId;
        mAuthCallback = callback;
        // Blocks the calling thread for up to SERVICE_CONNECT_TIMEOUT_MS while waiting for the
        // service callback.
        if (!connectHiChainAuthService()) {
            callback.onAuthFailed(deviceId, 402328,
                "HiChain auth service is not connected");
            return;
        }

        // 取消当前会话的请求
        mHnDeviceAuthManager.cancelRequest(mSessionId);

        // The local id is registered once. A non-zero return ends authentication with the code
        // formatted as eight hex digits, so for example 5 becomes "0x00000005".
        UserInfo userInfo = new UserInfo(SERVICE_TYPE, mLocalAuthId);
        if (!mHnDeviceAuthManager.isRegistered(userInfo)) {
            int ret = mHnDeviceAuthManager.registerNewUser(userInfo);
            if (ret != 0) {
                String retCode = String.format(Locale.ENGLISH, "0x%08x", ret);
                LogUtil.e(TAG, "registerNewUser: failed, returnCode = " + retCode);
                callback.onAuthFailed(deviceId, 402329, retCode);
                return;
            }
        }

        // 根据对端是否已受信任决定配对类型
        UserInfo peerUserInfo = new UserInfo(SERVICE_TYPE, mPeerAuthId);
        // A peer that is already trusted gets the reconnect type, which skips the DH key exchange
        // entirely.
        int pairType = PAIR_TYPE_FIRST_PAIR;
        if (mHnDeviceAuthManager.isTrustPeer(peerUserInfo)) {
            pairType = PAIR_TYPE_RECONNECT;
        }

        // 请求开始配对
        LogUtil.i(TAG, new String[] {"send: 0133"});
        MbbCommand mbbCommand = MbbHandShakeCmd
            .packAuthTypeRequest(AUTH_TYPE_HI_CHAIN, pairType, mLocalAuthId);
        // Only the request is sent here. The result arrives later through handleMessage and the
        // engine callbacks.
        mAuthCallback.onDataTransmit(deviceId, mbbCommand.getMbbData());
    }

    /**
     * 收到消息
     */
    @Override
    public void handleMessage(String deviceId, byte[] data) {
        // Data that cannot be decoded is dropped without reporting a failure, so the
        // authentication stays pending.
        MbbCommand command = MbbCommand.decode(data);
        if (command == null) {
            LogUtil.e(TAG, "handleMessage: command is null");
            return;
        }

        // 296: HiChain 数据传输；307: 认证类型响应
        switch (command.getOpCode()) {
            case 296:
                LogUtil.i(TAG, new String[] {"handleMessage: start deal MSG_HI_CHAIN_TRANSPORT"});
                handleHiChainData(deviceId, command);
                break;
            case 307:
                LogUtil.i(TAG, new String[] {"handleMessage: start deal MSG_AUTH_TYPE"});
                handleAuthTypeResponse(deviceId, command);
                break;
            default:
                break;
        }
    }

    private boolean connectHiChainAuthService() {
        LogUtil.i(TAG, new String[] {"start to connect HiChainAuthService"});
        // A fresh latch keeps a count-down left over from an earlier attempt from releasing this
        // wait immediately.
        mCountDownLatch = new CountDownLatch(1);

        /** 【开始】 HiChain服务连接 **/
        mHnDeviceAuthManager.connectDeviceAuthService(createDevAuthConnectionCallback());

        try {
            // 等待 DevAuthConnectionCallback 回调服务连接结果后再继续
            if (!mCountDownLatch.await(SERVICE_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // 等待超时
                return false;
            }
            // Hichain服务未连接
            if (!mIsServiceConnected) {
                return false;
            }
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "connect HiChainAuthService error: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * 处理对端返回的认证类型响应
     */
    private void handleAuthTypeResponse(String deviceId, MbbCommand command) {
        MbbAuthTypeResponse authTypeResponse;
        try {
            // A response that cannot be parsed ends authentication with a failure through the
            // callback.
            authTypeResponse = MbbHandShakeCmd.resolveAuthTypeResponse(command);
        } catch (IOException e) {
            LogUtil.e(TAG,
                "handleAuthTypeResponse: response failed: " + e.getLocalizedMessage());
            mAuthCallback.onAuthFailed(deviceId, 402338, "");
            return;
        }

        // 仅支持 HiChain 认证类型
        if (authTypeResponse.getAuthType() != AUTH_TYPE_HI_CHAIN) {
            LogUtil.e(TAG, "handleAuthTypeResponse: unsupported auth type: "
                + authTypeResponse.getAuthType());
            mAuthCallback.onAuthFailed(deviceId, 402334, "");
            return;
        }

        // Any pair type other than the two known ones is ignored: nothing is sent and no callback
        // fires.
        switch (authTypeResponse.getPairType()) {
            case PAIR_TYPE_FIRST_PAIR:

                try {
                    // A new key pair is made for each first pair and kept for the step where the
                    // peer's public key arrives.
                    mSecretInfo = SecretKeyUtils.generateX25519KeyPair();
                } catch (IOException e) {
                    LogUtil.e(TAG, "handleAuthTypeResponse: create DH key pair failed: "
                        + e.getLocalizedMessage());
                    mAuthCallback.onAuthFailed(deviceId, 402332, "");
                    break;
                }

                // 第一次配对
                LogUtil.i(TAG, new String[] {"send: 0128"});
                MbbCommand mbbCommand = MbbHandShakeCmd
                    .packHiChainData(DATA_DH_PROTOCOL, mSecretInfo.getPublicKeyBytes());
                // Only the public key is sent; the peer's public key is expected back as a
                // DATA_DH_PROTOCOL message.
                mAuthCallback.onDataTransmit(deviceId, mbbCommand.getMbbData());
                break;
            case PAIR_TYPE_RECONNECT:
                // The peer id must be on the shared operation parameter before authenticatePeer
                // uses it.
                mOperationParam.setPeerAuthId(mPeerAuthId);
                // 重新连接时直接对已信任的对端进行认证
                int ret = mHnDeviceAuthManager.authenticatePeer(mOperationParam, null, KEY_LENGTH);
                // Any value other than -2147483642 counts as a failure. On that value nothing more
                // happens here, so the final outcome can only come through onOperationFinished.
                if (ret != -2147483642) {
                    String retCode = String.format(Locale.ENGLISH, "0x%08x", ret);
                    LogUtil.e(TAG,
                        "handleAuthTypeResponse: authenticatePeer failed, returnCode = " + retCode);
                    mAuthCallback.onAuthFailed(deviceId, 402331,
                        retCode);
                    break;
                }

                break;
            default:
                break;
        }
    }

    private void handleHiChainData(String deviceId, MbbCommand command) {
        MbbHiChainResponse mbbHiChainResponse;
        try {
            mbbHiChainResponse = MbbHandShakeCmd.resolveAuthData(command);
        } catch (IOException e) {
            LogUtil.e(TAG,
                "handleHiChainData: response failed: " + e.getLocalizedMessage());
            mAuthCallback.onAuthFailed(deviceId, 402338, "");
            return;
        }

        switch (mbbHiChainResponse.getDataType()) {
            case DATA_DH_PROTOCOL:
                // DH data that arrives before a first-pair key pair exists fails with the same
                // code as a failed key generation.
                if (mSecretInfo == null) {
                    LogUtil.e(TAG, "handleHiChainData: create DH key pair failed");
                    mAuthCallback.onAuthFailed(deviceId, 402332, "");
                    break;
                }
                // priA 为本端私钥，pubB 为对端公钥
                byte[] priA = mSecretInfo.getPrivateKeyBytes();
                byte[] pubB = mbbHiChainResponse.getData();
                // The shared key is derived from the peer's public key and the local private key.
                byte[] sharedKey = SecretKeyUtils.getX25519SharedKey(pubB, priA);
                // The length check matters because Arrays.copyOf would otherwise zero-pad a short
                // key up to PIN_LENGTH bytes.
                if (sharedKey.length < PIN_LENGTH) {
                    LogUtil.e(TAG, "handleHiChainData: create DH shared key failed");
                    mAuthCallback.onAuthFailed(deviceId, 402333, "");
                    break;
                }

                // 取共享密钥前 PIN_LENGTH 字节作为 PIN 码绑定对端
                byte[] pinKey = Arrays.copyOf(sharedKey, PIN_LENGTH);
                // Six bytes become 12 hex characters. X25519 gives both ends the same shared key,
                // so a peer deriving the PIN the same way gets the same value.
                String retPinKey = CommonUtils.bytesToHexString(pinKey);
                int ret = mHnDeviceAuthManager.bindPeer(mOperationParam, retPinKey, KEY_LENGTH);
                if (ret != -2147483642) {
                    String retCode = String.format(Locale.ENGLISH, "0x%08x", ret);
                    LogUtil.e(TAG,
                        "handleHiChainData: bindPeer failed, retCode = " + retCode);
                    mAuthCallback.onAuthFailed(deviceId, 402330,
                        retCode);
                }
                break;
            case DATA_HI_CHAIN:
                // 交给 HiChain 处理
                mHnDeviceAuthManager.processReceivedData(mOperationParam, mbbHiChainResponse.getData());
                break;
            default:
                break;
        }
    }

    private DevAuthConnectionCallback createDevAuthConnectionCallback() {
        return new DevAuthConnectionCallback() {
            @Override
            public void onServiceConnected() {
                LogUtil.i(TAG, new String[] {"on HnDeviceAuthService connected"});
                mIsServiceConnected = true;
                // Both callbacks count down, so await returns on whichever comes first, and the
                // flag tells the caller which one it was.
                mCountDownLatch.countDown();
            }

            @Override
            public void onServiceDisconnected() {
                LogUtil.i(TAG, new String[] {"on HnDeviceAuthService disconnected"});
                mIsServiceConnected = false;
                mCountDownLatch.countDown();
            }
        };
    }

    private HnDevAuthCallback createHnDevAuthCallback() {
        return new HnDevAuthCallback() {
            @Override
            public void onOperationFinished(String sessionId, OperationCode opCode, int returnCode,
                byte[] returnData) {
                String retCode = String.format(Locale.ENGLISH, "0x%08x", returnCode);
                LogUtil.i(TAG, new String[] {String.format(Locale.ENGLISH,
                    "onOperationFinished: sessionId: %s, opCode: %s, ret: %s",
                    DeviceInfoUtils.highAnonymousPrint(sessionId), opCode, retCode)});
                // Return code 0 is the only success. returnData is handed to the caller unchanged.
                if (returnCode == 0) {
                    mAuthCallback.onAuthSuccess(mDeviceId, returnData);
                } else {
                    // BIND and AUTHENTICATE failures reuse the codes used for synchronous bindPeer
                    // and authenticatePeer failures; every other operation gets a general code.
                    switch (opCode) {
                        case BIND:
                            mAuthCallback.onAuthFailed(mDeviceId, 402330,
                                retCode);
                            break;
                        case AUTHENTICATE:
                            mAuthCallback.onAuthFailed(mDeviceId, 402331,
                                retCode);
                            break;
                        default:
                            mAuthCallback.onAuthFailed(mDeviceId, 402337,
                                retCode);
                            break;
                    }
                }
            }

            @Override
            public boolean onDataTransmit(String sessionId, byte[] data) {
                LogUtil.i(TAG, new String[] {"onDataTransmit: " + DeviceInfoUtils.highAnonymousPrint(sessionId)});
                // Engine output is wrapped with the DATA_HI_CHAIN tag so the peer can route it.
                // The method returns true without checking whether sending succeeded.
                MbbCommand mbbCommand = MbbHandShakeCmd.packHiChainData(DATA_HI_CHAIN, data);
                mAuthCallback.onDataTransmit(mDeviceId, mbbCommand.getMbbData());
                return true;
            }

            @Override
            public void onSessionKeyReturned(String sessionId, byte[] sessionKey) {
                // The session key is only logged by session id; it is neither stored nor passed
                // on.
                LogUtil.i(TAG, new String[] {"onSessionKeyReturned: sessionId: "
                    + DeviceInfoUtils.highAnonymousPrint(sessionId)});
            }

            @Override
            public ConfirmParams onReceiveRequest(String sessionId, OperationCode opCode) {
                LogUtil.i(TAG, new String[] {String.format(Locale.ENGLISH,
                    "onReceiveRequest: sessionId: %s, opCode: %s",
                    DeviceInfoUtils.highAnonymousPrint(sessionId), opCode)});
                // Every incoming request gets the same ConfirmParams: -2147483643, an empty string
                // and KEY_LENGTH.
                return new ConfirmParams(-2147483643, "",
                    KEY_LENGTH);
            }
        };
    }
}
