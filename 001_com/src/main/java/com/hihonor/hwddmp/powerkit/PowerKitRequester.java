package com.hihonor.hwddmp.powerkit;

/**
 * A component that asks DeviceMonitorPowerKit to keep the process alive and to register the
 * maintenance time. DeviceMonitorService is one.
 */
public interface PowerKitRequester {
}
