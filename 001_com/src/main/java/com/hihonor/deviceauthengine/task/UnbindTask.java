package com.hihonor.deviceauthengine.task;

import com.hihonor.deviceauthengine.TaskBase;
import com.hihonor.deviceauthengine.interfaces.TaskFeedback;
import com.hihonor.deviceauthengine.structs.ProcessedSessionInfo;

import org.json.JSONObject;

/**
 * The client's last unbind step: the peer is removed from the own trusted peers, whatever the
 * peer answered; the peer's result stays the request's result when the local removal succeeds.
 */
public class UnbindTask extends TaskBase {
    public UnbindTask(ProcessedSessionInfo sessionInfo, TaskFeedback feedback) {
        super(sessionInfo, feedback, true);
        mExpectedMessage = MSG_MISMATCH;
    }

    @Override
    public void doStart() {
        int result = mKeyManager.deleteAuthInfo(callerInfo(), mPeerId).getResult();
        mFeedback.onTaskFinished(result != 0 ? result : mResult, null);
    }

    @Override
    protected void handleMessage(int messageCode, JSONObject payload) {
    }
}
