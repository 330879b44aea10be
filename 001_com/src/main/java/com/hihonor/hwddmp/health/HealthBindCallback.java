package com.hihonor.hwddmp.health;

/**
 * Told when HealthManager's connection to the health service comes up or goes down.
 */
public interface HealthBindCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
