package com.hihonor.hwddmp.printer.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Device-name lists that change how Mopria printers are handled.
 */
public enum MopriaDeviceConfig {
    /**
     * Printers (by device name) whose plain "uscan" service is tried before "uscans". No printer
     * is known to need it, so the list is empty.
     */
    PREFER_USCAN_DEVICES();

    private final Set<String> deviceNames;

    MopriaDeviceConfig(String... deviceNames) {
        this.deviceNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(deviceNames)));
    }

    /**
     * Whether the device name is on this list.
     *
     * @param deviceName the device name
     * @return true when listed
     */
    public boolean contains(String deviceName) {
        return deviceName != null && deviceNames.contains(deviceName);
    }
}
