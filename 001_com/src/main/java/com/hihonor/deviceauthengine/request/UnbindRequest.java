/*
 * Builds and drives the unbind operation for either side of a device-auth session. The constructor
 * first loads the caller's own key data through getLocalData, then queues tasks in order. That
 * order is an StsTask, then on the client a RemoveAuthInfoTask carrying the local self id followed
 * by an UnbindTask, and on the server only a RemoveAuthInfoTask. When the StsTask finishes,
 * onTaskSucceed copies the peer id it learned into every queued task so later tasks act on that
 * peer.
 */
package com.hihonor.deviceauthengine.request;

import android.os.Handler;

import com.hihonor.deviceauthengine.RequestBase;
import com.hihonor.deviceauthengine.TaskBase;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.status.RequestStatus;
import com.hihonor.deviceauthengine.structs.CallerInfo;
import com.hihonor.deviceauthengine.structs.OperationParams;
import com.hihonor.deviceauthengine.task.RemoveAuthInfoTask;
import com.hihonor.deviceauthengine.task.StsTask;
import com.hihonor.deviceauthengine.task.UnbindTask;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnbindRequest extends RequestBase {

    /**
     * unbind request
     *
     * @param opParams operation parameters
     * @param callerPkgName the original caller's name
     * @param handler message handler
     * @param isClient client or server
     */
    public UnbindRequest(OperationParams opParams, String callerPkgName, Handler handler, boolean isClient) {
        super(opParams, callerPkgName, handler, 60000L, isClient);
        this.mRequestOp = OperationCode.UNBIND;
        this.mRequestStatus = new RequestStatus(isClient);
        // Must run before the tasks are built, because the client RemoveAuthInfoTask takes
        // mSelfId, which getLocalData sets.
        getLocalData(opParams);
        // Each task gets the session info from its own packSessionInfo call.
        StsTask stsTask = new StsTask(this.packSessionInfo(), this, isClient, 0);
        this.mTaskList.add(stsTask);

        if (isClient) {
            RemoveAuthInfoTask removeAuthInfoTask = new RemoveAuthInfoTask(this.packSessionInfo(), this, this.mSelfId);
            this.mTaskList.add(removeAuthInfoTask);
            UnbindTask unbindTask = new UnbindTask(this.packSessionInfo(), this);
            this.mTaskList.add(unbindTask);
        } else {
            RemoveAuthInfoTask removeAuthInfoTask = new RemoveAuthInfoTask(this.packSessionInfo(), this);
            this.mTaskList.add(removeAuthInfoTask);
        }
    }

    @Override
    protected void getLocalData(OperationParams opParams) {
        LogUtils.debug("HichainDevAuthRequest", "get local data");
        // get selfId from keymanager
        CallerInfo callerInfo = new CallerInfo(this.mCallerPkgName, this.mServiceType);
        // The first entry of the returned list is parsed below as a JSON object holding authId,
        // alias and keyAttr.
        List<String> keyAndAttribute = this.mKeyManager.getKeyAndAttribute(callerInfo, 1, 0);
        this.mKeyInfoList = keyAndAttribute;
        // A null or empty list ends local setup: the error code is stored in mOpResult, then the
        // client halts its own tasks while the server notifies the peer and cancels.
        if (keyAndAttribute == null || keyAndAttribute.size() == 0) {
            LogUtils.error("HichainDevAuthRequest", "get key attribute failed");
            this.mOpResult = -268435452;
            if (this.isClient) {
                this.onTaskHalted(-268435452);
            } else {
                this.informPeerAndCancel();
            }
            return;
        }
        JSONObject keyInfoData;
        try {
            keyInfoData = new JSONObject(this.mKeyInfoList.get(0));
        } catch (JSONException e) {
            LogUtils.error("HichainDevAuthRequest", "can't genetate keyInfoData");
            return;
        }
        // Keys missing from the JSON come back as null rather than throwing, since optString is
        // given a null fallback.
        this.mSelfId = CommonUtils.toBytesFromHex(keyInfoData.optString("authId", null));
        this.mAlias = keyInfoData.optString("alias", null);
        this.mKeyAttribute = keyInfoData.optString("keyAttr", null);
    }

    @Override
    protected void onTaskSucceed() {
        TaskBase currentTask = this.mCurrentTask;
        // Only the StsTask result carries the peer id; other task successes change nothing here.
        if (currentTask instanceof StsTask) {
            this.mPeerId = currentTask.getPeerId();
            for (int i = 0; i < this.mTaskList.size(); i++) {
                this.mTaskList.get(i).setPeerId(this.mPeerId);
            }
        }
    }
}
