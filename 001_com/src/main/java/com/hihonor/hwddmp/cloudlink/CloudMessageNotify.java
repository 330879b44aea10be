/*
 * Subscribes this device to its cloud notify topic over a CloudLink bound under the caller's
 * module name, and turns each arriving payload into a parsed JSON message for the
 * CloudNotifyCallback. notifyInit only binds the link. Subscription happens from the link
 * callbacks: once the service is connected, and again on each connect completion. notifyDeinit
 * unsubscribes the remembered topic first, then unbinds.
 */
package com.hihonor.hwddmp.cloudlink;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Receives the cloud's notifications for this device over the cloud link: binds CloudLink under
 * its own module name, subscribes to the device's notify topic once the link is connected and
 * hands each JSON message {"msgId","notifyType","notifyId","payload"} to the callback.
 */
public class CloudMessageNotify {
    /**
     * The notify topic of a device is this prefix followed by its cloud device id.
     */
    public static final String NOTIFY_TOPIC_PREFIX = "/magiclink/dev/notify/";

    private static final String TAG = "CloudMessageNotify";

    private final CloudLink cloudLink;

    private final CloudNotifyCallback callback;

    /**
     * The subscribed topic, or null when there is none; subscribe sets it, and notifyDeinit clears
     * it after unsubscribing.
     */
    private String topic;

    public CloudMessageNotify(Context context, String moduleName, CloudNotifyCallback callback) {
        this.callback = callback;
        this.cloudLink = new CloudLink(context, moduleName, new NotifyLinkCallback());
    }

    public boolean notifyInit() {
        LogUtil.i(TAG, "notifyInit");
        return cloudLink.bindCloudLink();
    }

    public void notifyDeinit() {
        LogUtil.i(TAG, "notifyDeinit");
        String subscribed = topic;
        if (subscribed != null) {
            cloudLink.unsubscribe(subscribed, null);
            topic = null;
        }
        cloudLink.unbindCloudLink();
    }

    private void subscribe() {
        // Runs from both onServiceConnected and connectComplete; before the link is connected it
        // returns quietly, and the later connectComplete subscribes.
        if (!cloudLink.isConnected()) {
            return;
        }
        String devId = cloudLink.getLocalDevId();
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "subscribe: no device id");
            return;
        }
        // A device id of abc gives the topic /magiclink/dev/notify/abc.
        topic = NOTIFY_TOPIC_PREFIX + devId;
        cloudLink.subscribe(topic, 1, null);
    }

    private void onMessage(byte[] payload) {
        if (callback == null || payload == null) {
            return;
        }
        try {
            // optString yields an empty string for a missing key, so the callback never gets null
            // fields; a payload that is not JSON is logged and dropped.
            JSONObject message = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            callback.messageArrived(message.optString("msgId"), message.optString("notifyType"),
                    message.optString("notifyId"), message.optString("payload"), message);
        } catch (JSONException e) {
            LogUtil.e(TAG, "notify message is no JSON");
        }
    }

    private final class NotifyLinkCallback extends CloudLinkCallback.Stub {
        @Override
        public void onServiceConnected() {
            subscribe();
        }

        @Override
        public void onServiceDisconnected() {
            LogUtil.i(TAG, "cloud link service disconnected");
        }

        @Override
        public void connectComplete(boolean reconnect) {
            subscribe();
            if (callback != null) {
                callback.connectionComplete();
            }
        }

        @Override
        public void connectionLost(String reason, int reasonCode) {
            LogUtil.w(TAG, "connection lost: " + reason + ", " + reasonCode);
        }

        @Override
        public void messageArrived(String topic, byte[] payload) {
            // The topic is not checked; every message goes through the same parsing.
            onMessage(payload);
        }
    }
}
