/*
 * Parses the cloud reply to a PAA fetch, reports the certificate to the waiting Matter callback,
 * and then caches it by skid. Later requests for that skid in MatterRequestListener are then
 * served locally.
 */
package com.hihonor.clouddevicemanager.manager;

import com.hihonor.hwddmp.matter.callback.MatterPAACallback;
import com.hihonor.hwddmp.matter.cert.MatterCertDb;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogFormatter;
import unnamed.NocCallback;

/**
 * 本地通过skid查不到paa时，从云端拉取paa的结果回调
 */
public final class PaaRequestCallback implements NocCallback {
    /**
     * 发起paa请求的监听器
     */
    public final MatterRequestListener listener;
    /**
     * paa结果回调
     */
    public final MatterPAACallback callback;
    /**
     *  paa证书对应的skid
     */
    public final String skid;

    public PaaRequestCallback(MatterRequestListener listener, MatterPAACallback callback, String skid) {
        this.listener = listener;
        this.callback = callback;
        this.skid = skid;
    }

    /**
     * errorcode 0 means result holds the cloud JSON; a certificate entry that cannot be read gives
     * the caller -1. Any other code is passed to the caller with an empty cert.
     */
    @Override
    public final void onRequestCompleted(int errorcode, String result) {
        LogUtil.i("DeviceConfig", new String[]{"getDevicePaa onRequestCompleted errorcode: " + errorcode + ", result:" + result});
        if (errorcode == 0) {
            try {
                // optJSONObject gives null when "data" is missing or is not an object. In that
                // case nothing is reported or saved.
                JSONObject data = new JSONObject(result).optJSONObject("data");
                if (data != null) {
                    // Only the first array entry is used. For example,
                    // {"data":{"certificates":[{"cert":"X"}]}} yields "X". An empty array or a
                    // missing "cert" key throws JSONException.
                    String paaCert = ((JSONObject) data.optJSONArray("certificates").get(0)).getString("cert");
                    // The caller is answered before the cert is written to the database.
                    this.callback.onPAAReady(0, paaCert);
                    MatterCertDb.getInstance(this.listener.deviceConfig.context).savePaaCertWithSkid(skid, paaCert);
                }
            } catch (JSONException e) {
                LogUtil.e("DeviceConfig", LogFormatter.appendException(e, new StringBuilder("getDevicePaa json: ")));
                // Malformed JSON or a missing entry reports -1 with an empty cert, and nothing is
                // saved.
                this.callback.onPAAReady(-1, "");
            }
        } else {
            this.callback.onPAAReady(errorcode, "");
        }
    }
}
