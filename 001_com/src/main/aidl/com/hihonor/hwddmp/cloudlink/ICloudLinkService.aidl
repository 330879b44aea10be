package com.hihonor.hwddmp.cloudlink;

import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.cloudlink.CloudLinkCallback;

/** The cloud MQTT link service (CloudLinkService), bound by CloudLink clients per module. */
interface ICloudLinkService {
    void addCallback(String module, CloudLinkCallback callback);

    void connect(String module, String devId, String secret, ActionCallback callback);

    void disconnect(String module, ActionCallback callback);

    String getLocalDevId();

    boolean isConnected();

    void publish(String topic, in byte[] payload, int qos, ActionCallback callback);

    void removeModule(String module);

    void setDevSecret(String devSecret);

    boolean setServerUri(String serverUri);

    boolean setTestValue(int value);

    void subscribe(String module, String topic, int qos, ActionCallback callback);

    void subscribeArray(String module, in String[] topics, in int[] qos, ActionCallback callback);

    void unsubscribe(String module, String topic, ActionCallback callback);

    void unsubscribeArray(String module, in String[] topics, ActionCallback callback);
}
