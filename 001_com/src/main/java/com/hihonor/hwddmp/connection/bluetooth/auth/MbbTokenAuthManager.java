/*
 * Runs a token-based mutual check over an MBB link. authDevice validates the stored randomA, draws
 * a fresh randomB, derives a token from an application factor and both randoms, and sends it in an
 * authentic request. handleMessage takes the peer's reply and derives the expected token from the
 * device factor and the same randomA and randomB. It then reports success or failure through the
 * callback. The two calls share mRandomB and mAuthCallback, so handleMessage depends on an earlier
 * authDevice call that got as far as sending.
 */
package com.hihonor.hwddmp.connection.bluetooth.auth;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbCommand;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbHandShakeCmd;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SafetyUtils;

import java.security.NoSuchAlgorithmException;

public class MbbTokenAuthManager extends MbbAuthService {
    private static final int RANDOM_NUM_BYTE_STRING_LENGTH = 16;

    private static final int RANDOM_NUM_HEX_STRING_LENGTH = RANDOM_NUM_BYTE_STRING_LENGTH * 2;

    private static final String TAG = "MbbTokenAuthManager";

    private static final String APP_FACTOR_GCM = "0400";

    private static final String APP_FACTOR_CBC = "0100";

    private static final String DEVICE_FACTOR = "0110";

    private final String mRandomA;

    private MbbAuthCallback mAuthCallback;

    private String mRandomB;

    private final int mAuthVer;

    private final Context mContext;


    public MbbTokenAuthManager(Context context, String randomA, int authVer) {
        this.mContext = context;
        this.mRandomA = randomA;
        this.mAuthVer = authVer;
    }

    @Override
    public void authDevice(String uniqueId, MbbAuthCallback callback) {
        String appFactor;
        if (TextUtils.isEmpty(mRandomA)) {
            LogUtil.e(TAG, "authDevice: randomA is null");
            callback.onAuthFailed(uniqueId, 402335, "randomA is null");
            return;
        }
        // randomA must be the hex form of 16 bytes, exactly 32 characters; any other length fails
        // with code 402335 before a random is drawn.
        if (mRandomA.length() != RANDOM_NUM_HEX_STRING_LENGTH) {
            LogUtil.e(TAG, "authDevice: the length of randomA is illegal");
            callback.onAuthFailed(uniqueId, 402335,
                    "illegal length of randomA");
            return;
        }

        try {
            // randomB is regenerated on every call, so a reply is always checked against the
            // randomB of the most recent request.
            byte[] random = SafetyUtils.generateRandomBytes(RANDOM_NUM_BYTE_STRING_LENGTH);
            mRandomB = HexUtils.byteToHex(random);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "authDevice: exception: " + e.getLocalizedMessage());
            callback.onAuthFailed(uniqueId, 402336, e.getLocalizedMessage());
            return;
        }

        // Auth version 4 selects the GCM application factor; every other value, including unknown
        // ones, falls back to the CBC factor. The version is also passed on to token derivation
        // and to packing.
        if (this.mAuthVer == 4) {
            appFactor = APP_FACTOR_GCM;
        } else {
            appFactor = APP_FACTOR_CBC;
        }
        String tokenValue = SafetyUtils.getAuthenticTokenValue(appFactor,
                mRandomA, mRandomB, mContext, this.mAuthVer);
        if (tokenValue == null) {
            LogUtil.e(TAG, "authDevice: get auth token value is null");
            callback.onAuthFailed(uniqueId, 402336, "get token fail");
            return;
        }
        // The callback is stored only once a token exists, so the early failure paths leave any
        // earlier stored callback in place.
        this.mAuthCallback = callback;
        LogUtil.i(TAG, new String[]{"send: 0113"});
        MbbCommand command = MbbHandShakeCmd.packAuthenticRequest(mAuthVer, tokenValue, mRandomB);
        this.mAuthCallback.onDataTransmit(uniqueId, command.getMbbData());
        return;
    }

    @Override
    public void handleMessage(String uniqueId, byte[] message) {
        MbbCommand command = MbbCommand.decode(message);
        if (command == null) {
            return;
        }
        // Messages with any opcode other than 275 are ignored without a callback.
        switch (command.getOpCode()) {
            case 275:
                LogUtil.i(TAG, new String[]{"handleMessage: start deal MSG_AUTH_REQ"});
                String headDeviceToken = MbbHandShakeCmd.resolveAuthenticResponse(command);
                String tokenVales = SafetyUtils
                        .getAuthenticTokenValue(DEVICE_FACTOR, mRandomA, mRandomB, mContext, this.mAuthVer);
                // A null expected token counts as a failure; the comparison ignores case, so
                // upper- and lower-case hex from the peer both match.
                if (tokenVales == null || !tokenVales.equalsIgnoreCase(headDeviceToken)) {
                    LogUtil.e(TAG, new StringBuilder().append("handleMessage: device auth failed: ")
                            .append(uniqueId).toString());
                    this.mAuthCallback.onAuthFailed(uniqueId, 402318, "");
                } else {
                    this.mAuthCallback.onAuthSuccess(uniqueId, null);
                }
                return;
        }
    }
}
