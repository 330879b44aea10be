package com.hihonor.hwddmp.resourcemanage;

/**
 * Told when ResourceInterface gains or loses its binding to the resource service.
 */
public interface IBindCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
