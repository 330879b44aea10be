/*
 * Names the network-configuration stages; getStep gives the string reported as the step, and
 * SEARCH blanks printer details.
 */
package com.hihonor.print.report;

/**
 * netting stage type
 *
 */
public enum NetworkConfigStepType {
    SEARCH("search"),
    WIFI_LINK("wifi_link"),
    BLE_LINK("ble_link"),
    CONFIG("config"),
    DISCOVERY("discovery");

    String step;

    NetworkConfigStepType(String info) {
        this.step = info;
    }

    public String getStep() {
        return step;
    }
}
