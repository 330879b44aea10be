/*
 * Callback pair for CloudKit.init: success, or failure with a description.
 */
package com.hihonor.hwddmp.cloud.api;

/**
 * Result of CloudKit.init.
 */
public interface InitCallback {
    void onInitSuccess();

    void onInitFail(String desc);
}
