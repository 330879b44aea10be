/*
 * Builds an authentication request with one STS task, passing itself as that task's feedback. The
 * constructor reads the caller's own registered key through getLocalData before packSessionInfo is
 * called, so the auth id, alias and key attribute it sets are in place when the session info is
 * packed. Any task error halts the request.
 */
package com.hihonor.deviceauthengine.request;

import android.os.Handler;

import com.hihonor.deviceauthengine.RequestBase;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.status.RequestStatus;
import com.hihonor.deviceauthengine.structs.CallerInfo;
import com.hihonor.deviceauthengine.structs.OperationParams;
import com.hihonor.deviceauthengine.task.StsTask;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authentication of a bound peer by STS with the caller's registered key; the agreed session key
 * of keyInfoSize bytes goes to the caller.
 */
public final class AuthRequest extends RequestBase {
    /**
     * Only set and logged here; null unless setAgencyPkgName is called.
     */
    private String mAgencyPkgName;

    public AuthRequest(OperationParams opParams, String callerPkgName, Handler handler, boolean isClient,
            int keyInfoSize) {
        super(opParams, callerPkgName, handler, 60000L, isClient);
        mRequestOp = OperationCode.AUTHENTICATE;
        mRequestStatus = new RequestStatus(isClient);
        mKeyInfoSize = keyInfoSize;
        getLocalData(opParams);
        mTaskList.add(new StsTask(packSessionInfo(), this, isClient, keyInfoSize));
    }

    /**
     * The package that asked on behalf of the owner package.
     */
    public void setAgencyPkgName(String agencyPkgName) {
        mAgencyPkgName = agencyPkgName;
        LogUtils.debug(TAG, "request " + mRequestId + " asked by " + mAgencyPkgName);
    }

    /**
     * Takes the own auth id, alias and key attribute from the caller's registered key.
     */
    @Override
    protected void getLocalData(OperationParams opParams) {
        // Asks for at most one self key of this caller package and service type; only the first
        // entry is read below.
        List<String> keys = mKeyManager.getKeyAndAttribute(new CallerInfo(mCallerPkgName, mServiceType), 1,
                KeyManager.KEY_TYPE_SELF);
        if (keys == null || keys.isEmpty()) {
            LogUtils.error(TAG, "get key attribute failed");
            // With no key the request ends early: a client halts itself through onTaskHalted,
            // while a server informs the peer before cancelling.
            mOpResult = -268435452;
            if (isClient) {
                onTaskHalted(mOpResult);
            } else {
                informPeerAndCancel();
            }
            return;
        }
        try {
            // The entry is a JSON object holding hex "authId", "alias" and "keyAttr"; a missing
            // field gives null through optString's null default.
            JSONObject keyInfo = new JSONObject(keys.get(0));
            mSelfId = CommonUtils.toBytesFromHex(keyInfo.optString("authId", null));
            mAlias = keyInfo.optString("alias", null);
            mKeyAttribute = keyInfo.optString("keyAttr", null);
        } catch (JSONException e) {
            // A malformed entry is only logged; the fields keep their previous values.
            LogUtils.error(TAG, "can't read key info");
        }
    }

    @Override
    protected void onTaskError() {
        halt();
    }
}
