package com.hihonor.hwddmp.discover.commom.bluetooth.status.constants;

/**
 * State of the Bluetooth switch.
 */
public enum SwitchStatusConstants {
    ON,
    OFF
}
