package com.hihonor.hwddmp.control.api;

/**
 * Result of a controller kit's initialisation.
 */
public interface InitCallback {
    void onInitSuccess();

    void onInitFail(String errorMessage);
}
