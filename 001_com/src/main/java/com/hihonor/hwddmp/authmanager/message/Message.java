package com.hihonor.hwddmp.authmanager.message;

import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the auth-channel messages. Every message carries its command in "CODE"; a reply that
 * failed carries "ERR_CODE" and a description in "ERR_DESC".
 */
public class Message {
    private static final String TAG = "Message";

    protected static final String KEY_CODE = "CODE";

    protected static final String KEY_ERR_CODE = "ERR_CODE";

    protected static final String KEY_ERR_DESC = "ERR_DESC";

    /**
     * An error reply to a message of the given command; null if it cannot be built.
     */
    public static JSONObject packError(int code, int errCode, String errDesc) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(KEY_CODE, code);
            msg.put(KEY_ERR_CODE, errCode);
            msg.put(KEY_ERR_DESC, errDesc);
        } catch (JSONException e) {
            LogUtil.e(TAG, "packError: " + e.getMessage());
            return null;
        }
        return msg;
    }

    /**
     * The error code of a reply; 0 when it has none.
     */
    protected static int getErrCode(JSONObject msg) {
        return msg == null ? -1 : msg.optInt(KEY_ERR_CODE, 0);
    }
}
