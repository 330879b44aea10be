/*
 * Stand-in for the vendor framework's WifiManagerEx. The stand-in Wi-Fi chip has no wide-band (160 MHz)
 * P2P groups.
 */
package com.hihonor.android.net.wifi;

public class WifiManagerEx {
    private WifiManagerEx() {
    }

    public static boolean isWideBandwidthSupported(int band) {
        return false;
    }
}
