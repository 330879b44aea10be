package com.hihonor.hwddmp.powerkit;

/**
 * A component that asks DeviceMonitorPowerKit to keep the process alive and to be told of the
 * maintenance window. DeviceMonitorService is one.
 */
public interface PowerKitRequester {
}
