package com.hihonor.hwddmp.discover;

/**
 * Outcome of a publish started through IDiscoverService.
 */
oneway interface IPublishCallback {
    void onPublishFail(int publishId, String reason);

    void onPublishSuccess(int publishId);
}
