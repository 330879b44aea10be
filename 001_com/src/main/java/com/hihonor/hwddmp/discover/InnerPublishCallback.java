package com.hihonor.hwddmp.discover;

/**
 * In-process publish callback of the discovery managers; DiscoverService relays it to the
 * caller's IPublishCallback.
 */
public interface InnerPublishCallback {
    /**
     * @param publishId id of the publish that failed
     * @param reason reason of the failure
     */
    void onPublishFail(int publishId, String reason);

    /**
     * @param publishId id of the publish that started
     */
    void onPublishSuccess(int publishId);
}
