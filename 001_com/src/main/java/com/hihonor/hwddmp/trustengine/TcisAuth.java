/*
 * Builds the same-id authentication request and interprets the service's replies for an
 * authentication identified by a sequence number. Both the result and the error paths parse a JSON
 * reply and compare its userId with the freshly refreshed local id. They adjust TcisSameIdGroup
 * membership and finish by posting to TransHandler. A reply that fails to parse returns without
 * posting anything. A holder class supplies the shared instance, which takes the AuthSessionMap
 * instance at construction.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.Context;
import android.os.BaseBundle;
import android.util.Log;

import com.hihonor.hwddmp.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

class TcisAuth {
    private static final String TAG = "TcisAuth";

    /**
     * Set once in the constructor; handleTcisError uses it to map a sequence number back to the
     * peer device.
     */
    private AuthSessionMap myAuthSessionMap = null;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * guarantees a single construction even under concurrent calls.
     */
    private static class TcisAuthInnerClass {
        private static final TcisAuth instance = new TcisAuth();
    }

    public TcisAuth() {
        myAuthSessionMap = AuthSessionMap.getInstance();
    }

    public static TcisAuth getInstance() {
        return TcisAuthInnerClass.instance;
    }

    private String getPackageName() {
        String packageName;

        Context myContext = TrustUtils.getMyContext();
        packageName = myContext.getPackageName();

        Log.i(TAG, "getPackageName: get Package Name = " + packageName);
        return packageName;
    }

    private long getUserId() {
        BaseBundle bundle = SystemUtils.getTcisInfo();
        if (bundle == null) {
            Log.e(TAG, "getUserId: get bundle return null");
            return -1;
        }

        String userId = bundle.getString("hwUserId");
        if (userId == null) {
            Log.e(TAG, "getUserId: get hwUserId return null");
            return -1;
        }

        Log.i(TAG, "getUserId: get hwUserId ok");
        return Long.valueOf(userId).longValue();
    }

    /**
     * Returns JSON with servicePkgName, authForm 1 and the local deviceId. Failure returns an
     * empty string, not null, both when the device id is missing or empty and when a put throws,
     * so callers must check the length.
     */
    public String genTcisSameIdRequestParam() {
        Log.i(TAG, "genTcisSameIdRequestParam");

        JSONObject retJsonObject = null;

        try {
            retJsonObject = new JSONObject();
            retJsonObject.put("servicePkgName", getPackageName());
            retJsonObject.put("authForm", 1);

            String deviceId = TrustUtils.getMyDeviceId();
            if (deviceId == null || deviceId.length() == 0) {
                Log.e(TAG, "genTcisSameIdRequestParam: getMyDeviceId fail");
                return new String();
            }

            retJsonObject.put("deviceId", deviceId);
        } catch (JSONException e) {
            Log.e(TAG, "genTcisSameIdRequestParam: json put fail: " + e.getMessage());
            return new String();
        }

        return retJsonObject.toString();
    }

    /**
     * The error JSON must carry userId, and a matching AuthSession must exist for seqNum, or the
     * method returns without posting an error result. Here the same-id check only logs; membership
     * changes depend on errCode alone.
     */
    public void handleTcisError(long seqNum, int errCode, String errorReturn) {
        Log.i(TAG, "handleTcisError");

        if (errorReturn == null) {
            Log.e(TAG, "handleTcisError: errorReturn is null");
            return;
        }

        long userId;
        try {
            JSONObject jsonObject = new JSONObject(errorReturn);
            userId = jsonObject.getLong("userId");
        } catch (JSONException e) {
            Log.e(TAG, "handleTcisError: json get fail: " + e.getMessage());
            return;
        }

        AuthSession authSession = myAuthSessionMap.getAuthSession(seqNum);
        if (authSession == null) {
            Log.e(TAG, "handleTcisError: no match authSession found!");
            return;
        }

        if (isSameIdAuth(userId)) {
            Log.i(TAG, "handleTcisError: same id auth");
        } else {
            Log.i(TAG, "handleTcisError: cross id auth");
        }

        // A missing or empty peer id skips membership cleanup but still reaches the error post
        // below.
        String deviceId = authSession.getPeerId();
        if (deviceId == null || deviceId.length() < 1) {
            Log.e(TAG, "handleTcisError: get peerId fail!");
        } else {
            // 2046820388: trust circle service timeout error code
            if (errCode != 2046820388) {
                Log.e(TAG, "handleTcisError: error is not caused by service timeout");
                // Any non-timeout failure removes the peer from the same-id group, which posts a
                // member exit if it was listed. A timeout keeps the peer, so a slow service does
                // not evict a member.
                TcisSameIdGroup.getInstance().removeTcisSameIdMember(deviceId);
            } else {
                Log.e(TAG, "handleTcisError: error is caused by service timeout");
            }
        }

        TransHandler.postErrorResult(seqNum);
    }

    /**
     * sessionKey arrives as hex text and is decoded to bytes. deviceId is upper-cased, so group
     * membership and the posted result share the same form. Any missing field aborts before
     * anything is posted. Only a userId equal to the local account's adds the device to the group;
     * cross-id results are still posted with their key.
     */
    public void handleTcisResult(long seqNum, String authReturn) {
        Log.i(TAG, "handleTcisResult");

        if (authReturn == null) {
            Log.e(TAG, "handleTcisResult: authReturn is null");
            return;
        }

        byte[] sessionKey;
        String deviceId;
        long userId;

        try {
            JSONObject jsonObject = new JSONObject(authReturn);
            sessionKey = TrustUtils.hexStrToByteArray(jsonObject.getString("sessionKey"));
            deviceId = jsonObject.getString("deviceId").toUpperCase();
            userId = jsonObject.getLong("userId");
        } catch (JSONException e) {
            Log.e(TAG, "handleTcisResult: json get fail: " + e.getMessage());
            return;
        }

        if (isSameIdAuth(userId)) {
            Log.i(TAG, "handleTcisResult: same id auth");
            TcisSameIdGroup.getInstance().addTcisSameIdMember(deviceId);
        } else {
            Log.i(TAG, "handleTcisResult: cross id auth");
        }

        TransHandler.postSuccessResult(seqNum, deviceId, sessionKey);
    }

    /**
     * Refreshes the local id on every call. With no account logged in (local id 0), the answer is
     * false even if the peer also reports 0, so two logged-out devices never count as same-id.
     * Example: local 42 and peer 42 give true; local 42 and peer 7 give false.
     */
    public boolean isSameIdAuth(long userId) {
        Log.i(TAG, "isSameIdAuth");

        long myUserId = HwIdHandler.getCurUserId(true);
        if (HwIdHandler.isDefaultId(myUserId)) {
            Log.e(TAG, "isSameIdAuth: return default user id");
            return false;
        }

        if (myUserId != userId) {
            return false;
        } else {
            return true;
        }
    }
}
