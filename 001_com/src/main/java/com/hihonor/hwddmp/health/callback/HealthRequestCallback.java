package com.hihonor.hwddmp.health.callback;

/**
 * The answer to a request such as deleting a device.
 */
public interface HealthRequestCallback {
    void onRequestResult(String result);
}
