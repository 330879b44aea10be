package com.hihonor.hwddmp.service;

/**
 * Told when a refresh of the device list has finished.
 */
interface IDeviceRefreshListener {
    void onDeviceInfoRefreshFinish();
}
