package com.hihonor.hwddmp.cloudlink;

import org.json.JSONObject;

/**
 * Cloud notifications (device registered, deleted, online, ...) as CloudMessageNotify delivers
 * them: message id, notify type, notify id, payload and the whole message.
 */
public interface CloudNotifyCallback {
    void connectionComplete();

    void messageArrived(String msgId, String notifyType, String notifyId, String payload, JSONObject message);
}
