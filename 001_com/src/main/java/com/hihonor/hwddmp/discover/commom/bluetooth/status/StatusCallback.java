package com.hihonor.hwddmp.discover.commom.bluetooth.status;

import com.hihonor.hwddmp.discover.commom.bluetooth.status.constants.SwitchStatusConstants;

/**
 * Receives changes of the Bluetooth switch from StatusManager.
 */
public interface StatusCallback {
    /**
     * @param switchStatus the new state of the switch
     */
    void onBluetoothSwitchChanged(SwitchStatusConstants switchStatus);
}
