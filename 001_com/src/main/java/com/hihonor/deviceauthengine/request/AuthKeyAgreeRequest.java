package com.hihonor.deviceauthengine.request;

import android.os.Handler;

import com.hihonor.deviceauthengine.RequestBase;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.status.RequestStatus;
import com.hihonor.deviceauthengine.structs.OperationParams;
import com.hihonor.deviceauthengine.task.PakeTask;

/**
 * Key agreement from a PIN alone, without registered keys: the agreed session key of keyInfoSize
 * bytes goes to the caller and nothing is stored.
 */
public final class AuthKeyAgreeRequest extends RequestBase {
    public AuthKeyAgreeRequest(OperationParams opParams, String callerPkgName, Handler handler, boolean isClient,
            int keyInfoSize) {
        super(opParams, callerPkgName, handler, 60000L, isClient);
        mRequestOp = OperationCode.AUTH_KEY_AGREEMENT;
        mRequestStatus = new RequestStatus(isClient);
        mKeyInfoSize = keyInfoSize;
        mTaskList.add(new PakeTask(packSessionInfo(), this, isClient, opParams.getPin(), keyInfoSize));
    }

    @Override
    protected void onTaskError() {
        halt();
    }
}
